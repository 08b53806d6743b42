/*
 * Renders the GraphQL schema of Server.api as text and writes it as UTF-8 to the file named by the
 * first argument, failing when none is given.
 */
package io.alrelin.devtools.api.scripts

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}

import io.alrelin.devtools.api._
import zio._

object GenerateGraphQLSchema extends ZIOAppDefault {
  override def run: ZIO[Any with ZIOAppArgs with Scope, Any, Any] =
    // the schema is rendered inside the effect, not when the object is loaded
    ZIOAppArgs.getArgs.flatMap(args => {
      val outputPath    = args.headOption.map(Paths.get(_))
      val graphQLSchema = Server.api.render

      outputPath match {
        case Some(path) =>
          // attemptBlocking runs the write on the blocking pool and turns I/O exceptions into
          // effect failures.
          ZIO.attemptBlocking(Files.write(path, graphQLSchema.getBytes(StandardCharsets.UTF_8)))

        case None => ZIO.fail(new RuntimeException("Path to output file is required as argument"))
      }
    })
}
