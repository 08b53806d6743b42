/*
 * Carries the GraphQL input of a schema registry id and a set of subject names, with Caliban
 * deriving both its argument parser and its schema from the fields.
 */
package io.alrelin.devtools.api.gql.schemaregistry

import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.core.domain.cluster.SchemaRegistryWithId.SchemaRegistryId
import io.alrelin.devtools.api.common.types.CommonCalibanSchema._
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName
import zio.prelude.NonEmptySet
/**
 * NonEmptySet means input with no subjects cannot be represented, and repeated subject names
 * collapse into one entry.
 */
final case class PermanentDeleteSubjectsArgs(schemaRegistryId: SchemaRegistryId, subjects: NonEmptySet[SubjectName])
object PermanentDeleteSubjectsArgs {
  /**
   * Lazy so the derived instances resolve only on first use.
   */
  implicit lazy val argBuilder: ArgBuilder[PermanentDeleteSubjectsArgs] = ArgBuilder.gen
  implicit lazy val schema: Schema[Any, PermanentDeleteSubjectsArgs]    = Schema.gen
}
