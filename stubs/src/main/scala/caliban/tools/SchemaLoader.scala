// Stand-in for caliban-tools' SchemaLoader: a GraphQL schema Document from an SDL file (caliban's parser) or from a caliban API.
package caliban.tools

import caliban.GraphQL
import caliban.parsing.Parser
import caliban.parsing.adt.Document
import zio.{Task, ZIO}

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}

trait SchemaLoader {
  def load: Task[Document]
}

object SchemaLoader {
  def fromFile(path: String): SchemaLoader = new SchemaLoader {
    override def load: Task[Document] =
      ZIO
        .attemptBlocking(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8))
        .flatMap(sdl => ZIO.fromEither(Parser.parseQuery(sdl)))
  }

  def fromCaliban[R](api: GraphQL[R]): SchemaLoader = new SchemaLoader {
    override def load: Task[Document] = ZIO.attempt(api.toDocument)
  }
}
