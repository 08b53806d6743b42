/*
 * Exposes the generated-data resolver as a Caliban GraphQL API.
 */
package io.alrelin.devtools.api.gql

import caliban.graphQL
import io.alrelin.devtools.api.services.GeneratedDataDtoFactory
import caliban.schema.Schema

object GeneratedDataGraphQL extends GraphQlSchema[GeneratedDataDtoFactory] {
  import GeneratedDataResolver.GeneratedDataArgs.given

  /**
   * Derived with gen, so the argument givens imported above must be in scope.
   */
  given Schema[R, GeneratedDataResolver.Queries] = gen

  val api = graphQL(GeneratedDataResolver.resolver)
}
