/*
 * Builds the tag GraphQL API by deriving schemas for the query and mutation root types, then
 * wrapping TagResolver's root resolver.
 */
package io.alrelin.devtools.api.gql

import caliban.GraphQL
import caliban.graphQL
import io.alrelin.devtools.api.Server.SecureEnv
import io.alrelin.devtools.api.core.service.TagService
import io.alrelin.devtools.api.gql.TagResolver.{Mutations, Queries}

object TagGraphQL extends GraphQlSchema[TagService with SecureEnv] {
  given SchemaR[Queries]   = gen[R, Queries]
  given SchemaR[Mutations] = gen[R, Mutations]

  val api: GraphQL[R] = graphQL(TagResolver.resolver)
}
