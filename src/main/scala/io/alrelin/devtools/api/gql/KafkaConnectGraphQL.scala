/*
 * Builds a Caliban GraphQL API from KafkaConnectResolver's queries and mutations, over the
 * combined service environment in the type parameter.
 */
package io.alrelin.devtools.api.gql

import caliban.{GraphQL, graphQL}
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.devtools.api.core.service.{KafkaConnectAutoRestartService, KafkaConnectService}
import io.alrelin.devtools.api.gql.KafkaConnectResolver.{Mutations, Queries, resolver}

object KafkaConnectGraphQL extends GraphQlSchema[KafkaConnectService with KafkaConnectAutoRestartService with KafkaClusterService with CertificateRepository] {
  /**
   * graphQL(resolver) finds these given schemas implicitly to describe the root query and mutation
   * types.
   */
  given SchemaR[Queries]   = gen[R, Queries]
  given SchemaR[Mutations] = gen[R, Mutations]

  val api: GraphQL[R] = graphQL(resolver)
}
