/*
 * Holds the GraphQL input for creating a schema in a schema registry, with Caliban input decoding
 * and schema derivation defined in the companion.
 */
package io.alrelin.devtools.api.gql.schemaregistry

import caliban.schema.Annotations.GQLDescription
import caliban.schema.Schema.auto.*
import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.*
import io.alrelin.devtools.api.core.model.producer.SubjectNameStrategy
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName
import io.alrelin.devtools.api.core.model.SchemaRegistryWithId.SchemaFormat
import io.alrelin.core.domain.cluster.SchemaRegistryWithId.SchemaRegistryId
import io.alrelin.libs.primitives.prelude.types.NonEmptyString

@GQLDescription("""
                  |Either 'strategy' or 'subjectName' must be defined, but not both at the same time.
                  |""".stripMargin)
/**
 * The either-strategy-or-subjectName rule exists only in the GraphQL description; nothing in this
 * class enforces it.
 */
final case class CreateConfluentLikeSchemaArgs(
    schemaRegistryId: SchemaRegistryId,
    format: SchemaFormat,
    strategy: Option[SubjectNameStrategy],
    subjectName: Option[SubjectName],
    topic: Option[TopicName],
    isKey: Boolean,
    schema: NonEmptyString
)

object CreateConfluentLikeSchemaArgs {
  /**
   * Derives input decoding field by field, so every field type needs an ArgBuilder in scope from
   * the imports.
   */
  implicit lazy val argBuilder: ArgBuilder[CreateConfluentLikeSchemaArgs] = ArgBuilder.gen
  /**
   * Derived through the wildcard imports, which supply instances for types such as NonEmptyString.
   */
  implicit lazy val schema: Schema[Any, CreateConfluentLikeSchemaArgs]    = Schema.gen
}
