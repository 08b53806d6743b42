/*
 * Carries a registry id, schema name and schema version together as one set of GraphQL arguments.
 */
package io.alrelin.devtools.api.gql.schemaregistry
import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.core.domain.cluster.SchemaRegistryWithId.SchemaRegistryId
import io.alrelin.devtools.api.common.types.amazon.SchemaName
import io.alrelin.devtools.api.common.types.schemaregistry.SchemaVersion

/**
 * The derived ArgBuilder lets Caliban decode incoming arguments into these three fields, and
 * Schema.SemiAuto lets it publish their input type.
 */
final case class DeleteGlueSchemaVersionArgs(schemaRegistryId: SchemaRegistryId, schemaName: SchemaName, schemaVersion: SchemaVersion)
derives Schema.SemiAuto, ArgBuilder
