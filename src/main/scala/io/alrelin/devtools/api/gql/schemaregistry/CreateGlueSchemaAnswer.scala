/*
 * Models the outcome of creating a Glue schema for the GraphQL API: either the created schema's
 * name or an incompatibility message.
 */
package io.alrelin.devtools.api.gql.schemaregistry

import caliban.schema.Schema
import caliban.schema.Schema.auto.*
import io.alrelin.devtools.api.common.types.amazon.SchemaName

sealed trait CreateGlueSchemaAnswer

object CreateGlueSchemaAnswer {
  final case class CreatedGlueSchema(schemaName: SchemaName) extends CreateGlueSchemaAnswer

  final case class NewGlueSchemaIncompatible(message: String) extends CreateGlueSchemaAnswer

  /**
   * Caliban derives the sealed trait as a GraphQL union of its two case classes.
   */
  given Schema[Any, CreateGlueSchemaAnswer] = Schema.derived
}
