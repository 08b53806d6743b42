/*
 * Carries the GraphQL input for setting one compatibility level on a set of subjects in one schema
 * registry, with Caliban deriving both the argument decoder and its schema.
 */
package io.alrelin.devtools.api.gql.schemaregistry

import caliban.schema.{ArgBuilder, Schema}
import caliban.schema.Schema.auto._
import io.alrelin.core.domain.cluster.SchemaRegistryWithId.SchemaRegistryId
import io.alrelin.devtools.api.common.types.CommonCalibanSchema._
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName
import io.alrelin.devtools.api.core.model.SchemaRegistryWithId.Compatibility
import zio.prelude.NonEmptySet

final case class UpdateSubjectsCompatibilityArgs(
    schemaRegistryId: SchemaRegistryId,
    subjects: NonEmptySet[SubjectName],
    compatibility: Compatibility
)

object UpdateSubjectsCompatibilityArgs {
  implicit lazy val argBuilder: ArgBuilder[UpdateSubjectsCompatibilityArgs] = ArgBuilder.gen
  implicit lazy val schema: Schema[Any, UpdateSubjectsCompatibilityArgs]    = Schema.gen
}
