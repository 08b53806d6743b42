/*
 * A single-field argument type that selects a schema registry.
 */
package io.alrelin.devtools.api.gql.schemaregistry

import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.core.domain.cluster.SchemaRegistryWithId.SchemaRegistryId

/**
 * Shared by the schemaRegistry and subjectsName query fields.
 */
final case class SchemaRegistryIdArgs(
    schemaRegistryId: SchemaRegistryId
) derives Schema.Auto,
      ArgBuilder.GenAuto
