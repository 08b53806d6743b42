/*
 * Exposes a GraphQL API with one query field, appVersion, which answers the build version from
 * BuildInfo.
 */
package io.alrelin.devtools.api.gql

import caliban.graphQL
import caliban.schema.Schema.auto.*
import caliban.{GraphQL, RootResolver}
import io.alrelin.console.BuildInfo

object AppConfigurationResolver:

  final case class Queries(
      appVersion: String
  )

  /**
   * Built once, so every query returns the same value.
   */
  private val queries = Queries(
    appVersion = BuildInfo.version
  )

  val resolver = RootResolver(
    queries
  )

object AppConfigurationGraphQL:
  type Env = Any

  val api: GraphQL[Env] =
    graphQL(AppConfigurationResolver.resolver)
