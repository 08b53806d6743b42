/*
 * Holds the input for a GraphQL schema-creation operation: the target registry ID, schema format,
 * name, schema text and compatibility setting, with Caliban deriving both the argument decoder and
 * the GraphQL type.
 */
package io.alrelin.devtools.api.gql.schemaregistry

import caliban.schema.ArgBuilder
import caliban.schema.Schema
import io.alrelin.core.domain.cluster.SchemaRegistryWithId.SchemaRegistryId
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.{*, given}
import io.alrelin.devtools.api.common.types.amazon.SchemaName
import io.alrelin.devtools.api.core.model.SchemaRegistryWithId.GlueCompatibility
import io.alrelin.devtools.api.core.model.SchemaRegistryWithId.SchemaFormat
import io.alrelin.libs.primitives.prelude.types.NonEmptyString

/**
 * Semi-automatic derivation needs a Caliban Schema instance for each field type; the wildcard
 * given import from CommonCalibanSchema supplies those.
 */
final case class CreateGlueSchemaArgs(
    schemaRegistryId: SchemaRegistryId,
    format: SchemaFormat,
    schemaName: SchemaName,
    schema: NonEmptyString,
    compatibility: GlueCompatibility,
) derives ArgBuilder,
      Schema.SemiAuto
