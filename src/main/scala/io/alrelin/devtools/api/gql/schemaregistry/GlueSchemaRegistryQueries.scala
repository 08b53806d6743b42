/*
 * Defines the Glue schema registry query root for a Caliban GraphQL API: argument records, a
 * record of resolver functions, and the schema derived for it. Each field maps its arguments to a
 * SecureRequest whose environment needs both GlueSchemaRegistryService and KafkaClusterService, so
 * whoever builds the record supplies the resolvers and the server supplies those services.
 */
package io.alrelin.devtools.api.gql.schemaregistry

import caliban.schema.ArgBuilder.auto.given
import caliban.schema.Schema.auto.given
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.core.domain.cluster.SchemaRegistryWithId.SchemaRegistryId
import io.alrelin.devtools.api.Server.SecureRequest
import io.alrelin.devtools.api.common.types.amazon.SchemaName
import io.alrelin.devtools.api.common.types.schemaregistry.SchemaVersion
import io.alrelin.devtools.api.core.service.{GlueSchemaRegistryService, SchemaNameWithFormat}
import io.alrelin.devtools.api.gql.SecureSchema
import io.alrelin.devtools.api.gql.subjects.{GlueSchemaDto, SchemaDefinitionDto}

/**
 * Deriving both Schema and ArgBuilder lets Caliban expose these arguments as an input type and
 * decode them from a query.
 */
final case class GlueSchemaQueryArgs(schemaRegistryId: SchemaRegistryId, schemaName: SchemaName) derives caliban.schema.Schema.SemiAuto, caliban.schema.ArgBuilder
/**
 * Adds a version so a single definition of the named schema can be selected.
 */
final case class SchemaDefinitionQueryArgs(schemaRegistryId: SchemaRegistryId, schemaName: SchemaName, schemaVersion: SchemaVersion)
    derives caliban.schema.Schema.SemiAuto, caliban.schema.ArgBuilder

/**
 * Each field becomes a query field of the same name; Caliban exposes the Option results as
 * nullable fields.
 */
final case class GlueSchemaRegistryQueries(
    schemaRegistry: SchemaRegistryIdArgs => SecureRequest[GlueSchemaRegistryService & KafkaClusterService, GlueSchemaRegistryDto],
    schemaNames: SchemaRegistryIdArgs => SecureRequest[GlueSchemaRegistryService & KafkaClusterService, List[SchemaName]],
    schemaNamesWithFormat: SchemaRegistryIdArgs => SecureRequest[GlueSchemaRegistryService & KafkaClusterService, List[SchemaNameWithFormat]],
    schema: GlueSchemaQueryArgs => SecureRequest[GlueSchemaRegistryService & KafkaClusterService, Option[GlueSchemaDto]],
    schemaDefinition: SchemaDefinitionQueryArgs => SecureRequest[GlueSchemaRegistryService & KafkaClusterService, Option[SchemaDefinitionDto]]
)

object GlueSchemaRegistryQueries extends SecureSchema[GlueSchemaRegistryService & KafkaClusterService] {
  /**
   * The environment type given to SecureSchema is the same one used in every field's
   * SecureRequest, so the two must change together.
   */
  given SchemaR[GlueSchemaRegistryQueries] = customSchema.gen
}
