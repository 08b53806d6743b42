/*
 * Wraps the schema-registry resolver's queries and mutations into a Caliban GraphQL API, deriving
 * their schemas against an environment with certificate and Kafka cluster access.
 */
package io.alrelin.devtools.api.gql

import caliban.graphQL
import caliban.GraphQL
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.devtools.api.gql.schemaregistry.SchemaRegistryDto

object SchemaRegistryGraphQL
    extends GraphQlSchema[SchemaRegistryDto.Env & CertificateRepository & KafkaClusterService] {

  import io.alrelin.devtools.api.gql.SchemaRegistryResolver.*

  // Nested registry schemas and argument builders come from the companions' givens
  given SchemaR[Queries] = gen[R, Queries]

  given SchemaR[Mutations] = gen[R, Mutations]

  /**
   * graphQL resolves the Queries and Mutations schemas from the givens above, so both must stay in
   * scope here.
   */
  val api: GraphQL[R] =
    graphQL(SchemaRegistryResolver.resolver)
}
