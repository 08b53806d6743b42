/*
 * Declares the GraphQL arguments for soft-deleting schema registry subjects, with derived Caliban
 * instances to decode them and describe them in the schema.
 */
package io.alrelin.devtools.api.gql.schemaregistry

import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.core.domain.cluster.SchemaRegistryWithId
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.{*, given}
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName
import zio.prelude.NonEmptySet

/**
 * The subjects set holds each name once and cannot be empty.
 */
final case class SoftDeleteSubjectsArgs(
    schemaRegistryId: SchemaRegistryWithId.SchemaRegistryId,
    subjects: NonEmptySet[SubjectName]
)

object SoftDeleteSubjectsArgs:
  /**
   * Both instances are lazy, so derivation runs on first use rather than when the object
   * initializes.
   */
  implicit lazy val argBuilder: ArgBuilder[SoftDeleteSubjectsArgs] = ArgBuilder.gen
  implicit lazy val schema: Schema[Any, SoftDeleteSubjectsArgs] = Schema.gen
