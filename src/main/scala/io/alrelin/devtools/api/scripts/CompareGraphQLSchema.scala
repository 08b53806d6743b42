/*
 * Compares a reference GraphQL schema file, named by the first argument, with the schema of
 * Server.api, and fails the app on a breaking difference or a missing argument.
 */
package io.alrelin.devtools.api.scripts

import caliban.tools.{SchemaComparison, SchemaLoader}
import io.alrelin.devtools.api._
import zio._

object CompareGraphQLSchema extends ZIOAppDefault {

  override def run: ZIO[Any with ZIOAppArgs with Scope, Any, Any] =
    ZIOAppArgs.getArgs.flatMap(args =>
      args.headOption match {
        case Some(path) =>
          val referenceSchema = SchemaLoader.fromFile(path)
          val currentSchema   = SchemaLoader.fromCaliban(Server.api)
          // An empty diff and non-breaking differences both pass, while a single breaking entry
          // fails the run.
          SchemaComparison
            .compare(referenceSchema, currentSchema)
            .filterOrFail(diff => !diff.exists(_.breaking))(new RuntimeException("Current GraphQL API is breaking reference API"))

        case None =>
          ZIO.fail(new RuntimeException("Path to reference schema file is required as argument"))
      }
    )
}
