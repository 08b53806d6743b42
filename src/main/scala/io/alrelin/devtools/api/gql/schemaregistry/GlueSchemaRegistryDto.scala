/*
 * Builds the GraphQL-facing view of a Glue schema registry, which exposes only the count of its
 * schema names through Caliban-derived schemas.
 */
package io.alrelin.devtools.api.gql.schemaregistry

import caliban.schema.Schema
import io.alrelin.devtools.api.common.types.amazon.SchemaName
import io.alrelin.devtools.api.common.types.primitives.Natural

final case class GlueSchemaRegistryDto(
    metadata: GlueSchemaRegistryMetadata
) derives Schema.SemiAuto

final case class GlueSchemaRegistryMetadata(
    schemaCount: Natural
) derives Schema.SemiAuto

object GlueSchemaRegistryDto:
  /**
   * A list's size is never negative, and duplicate names are each counted, so three names with one
   * repeated give a count of three.
   */
  def fromCore(schemaNames: List[SchemaName]): GlueSchemaRegistryDto = GlueSchemaRegistryDto(
    GlueSchemaRegistryMetadata(Natural.unsafe(schemaNames.size))
  )
