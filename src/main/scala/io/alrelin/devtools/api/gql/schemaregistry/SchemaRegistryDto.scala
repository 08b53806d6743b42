/*
 * Names the service dependencies that the schema-registry GraphQL layer needs.
 */
package io.alrelin.devtools.api.gql.schemaregistry

import io.alrelin.devtools.api.core.service.{
  ConfluentLikeSchemaRegistryListService,
  ConfluentLikeSchemaRegistryService,
  GlueSchemaRegistryService,
  SchemaRegistryService
}

object SchemaRegistryDto:
  /**
   * An environment satisfies this intersection only if it provides all four services at once.
   */
  type Env = ConfluentLikeSchemaRegistryListService
    & ConfluentLikeSchemaRegistryService
    & SchemaRegistryService
    & GlueSchemaRegistryService
