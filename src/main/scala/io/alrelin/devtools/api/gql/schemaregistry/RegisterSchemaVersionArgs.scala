/*
 * Holds the GraphQL arguments for registering a schema version: the target registry, the schema
 * name and a non-empty schema body.
 */
package io.alrelin.devtools.api.gql.schemaregistry

import caliban.schema.Schema.auto.*
import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.core.domain.cluster.SchemaRegistryWithId.SchemaRegistryId
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.{*, given}
import io.alrelin.devtools.api.common.types.amazon.SchemaName
import io.alrelin.libs.primitives.prelude.types.NonEmptyString

/**
 * Deriving ArgBuilder lets Caliban decode these arguments, which needs instances for each field
 * type in scope.
 */
final case class RegisterSchemaVersionArgs(
    schemaRegistryId: SchemaRegistryId,
    schemaName: SchemaName,
    schema: NonEmptyString
) derives Schema.SemiAuto,
      ArgBuilder
