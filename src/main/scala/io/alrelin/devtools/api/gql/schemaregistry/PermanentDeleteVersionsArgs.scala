/*
 * Carries GraphQL arguments that pair a schema registry id with a set of subject/version pairs,
 * and derives Caliban's input decoder and schema for them.
 */
package io.alrelin.devtools.api.gql.schemaregistry

import caliban.schema.Schema.auto._
import io.alrelin.core.domain.cluster.SchemaRegistryWithId.SchemaRegistryId
import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.devtools.api.core.model.schemaregistry.SubjectAndVersion
import io.alrelin.devtools.api.common.types.CommonCalibanSchema._
import zio.prelude.NonEmptySet

/**
 * NonEmptySet requires at least one pair, and duplicate pairs collapse into one.
 */
final case class PermanentDeleteVersionsArgs(
  schemaRegistryId: SchemaRegistryId,
  versions: NonEmptySet[SubjectAndVersion]
)

object PermanentDeleteVersionsArgs {
  /**
   * Derived from the case class fields, so it builds the value from GraphQL input.
   */
  implicit lazy val argBuilder: ArgBuilder[PermanentDeleteVersionsArgs] = ArgBuilder.gen
  implicit lazy val schema: Schema[Any, PermanentDeleteVersionsArgs]    = Schema.gen
}
