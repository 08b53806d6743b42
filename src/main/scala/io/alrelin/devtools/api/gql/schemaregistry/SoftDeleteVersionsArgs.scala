/*
 * Holds GraphQL arguments naming one schema registry and some subject versions, with Caliban
 * derivations that decode them from a request and describe them in the schema.
 */
package io.alrelin.devtools.api.gql.schemaregistry

import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.core.domain.cluster.SchemaRegistryWithId.SchemaRegistryId
import io.alrelin.devtools.api.common.types.CommonCalibanSchema._
import io.alrelin.devtools.api.core.model.schemaregistry.SubjectAndVersion
import zio.prelude.NonEmptySet

/**
 * Because versions is a NonEmptySet, an empty selection cannot be held, and duplicate
 * subject-version pairs collapse into one entry.
 */
final case class SoftDeleteVersionsArgs(
    schemaRegistryId: SchemaRegistryId,
    versions: NonEmptySet[SubjectAndVersion]
)

object SoftDeleteVersionsArgs {
  implicit lazy val argBuilder: ArgBuilder[SoftDeleteVersionsArgs] = ArgBuilder.gen[SoftDeleteVersionsArgs]
  implicit lazy val schema: Schema[Any, SoftDeleteVersionsArgs]    = Schema.gen[Any, SoftDeleteVersionsArgs]
}
