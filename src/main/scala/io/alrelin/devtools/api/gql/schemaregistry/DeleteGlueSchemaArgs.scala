/*
 * Bundles a schema registry id and a schema name into one Caliban GraphQL argument type.
 */
package io.alrelin.devtools.api.gql.schemaregistry

import caliban.schema.Schema.auto.given
import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.core.domain.cluster.SchemaRegistryWithId.SchemaRegistryId
import io.alrelin.devtools.api.common.types.amazon.SchemaName

/**
 * ArgBuilder lets Caliban decode both fields from incoming arguments, and Schema.SemiAuto exposes
 * them in the generated GraphQL schema.
 */
final case class DeleteGlueSchemaArgs(schemaRegistryId: SchemaRegistryId, schemaName: SchemaName) derives Schema.SemiAuto, ArgBuilder
