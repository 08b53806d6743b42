/*
 * Derives Caliban schemas for the cluster query, mutation and subscription types and builds the
 * GraphQL API from their combined resolver.
 */
package io.alrelin.devtools.api.gql

import caliban.graphQL
import io.alrelin.devtools.api.common.types.CommonCalibanSchema

object ClustersGraphQL
    extends GraphQlSchema[
      ClustersResolver.Mutations.Env & ClustersResolver.Subscriptions.Env & ClustersResolver.Queries.Env
    ] {

  import CommonCalibanSchema._

  /**
   * graphQL below finds these given schemas implicitly, so each root type's schema must be in
   * scope when api is built.
   */
  given SchemaR[ClustersResolver.Queries]       = gen[R, ClustersResolver.Queries]
  given SchemaR[ClustersResolver.Mutations]     = gen[R, ClustersResolver.Mutations]
  given SchemaR[ClustersResolver.Subscriptions] = gen[R, ClustersResolver.Subscriptions]

  val api: caliban.GraphQL[R] = graphQL(ClustersResolver.resolver)
}
