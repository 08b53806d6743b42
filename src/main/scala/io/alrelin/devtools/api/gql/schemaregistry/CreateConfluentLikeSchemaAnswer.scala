/*
 * Models the outcome of creating a schema as a GraphQL union of two cases: a created schema with
 * its numeric id, subject and non-empty schema text, or an incompatibility carrying only a
 * message. Caliban derives an output schema and an argument builder for each case and for the
 * parent.
 */
package io.alrelin.devtools.api.gql.schemaregistry

import caliban.schema.{ArgBuilder, Schema}
import caliban.schema.Schema.auto.*
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.given
import io.alrelin.devtools.api.common.types.primitives.Natural
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName.given
import io.alrelin.libs.primitives.prelude.types.NonEmptyString

/**
 * Sealed, so derivation sees exactly the two cases below; adding a case adds a union member.
 */
sealed trait CreateConfluentLikeSchemaAnswer

object CreateConfluentLikeSchemaAnswer {

  final case class CreatedConfluentLikeSchema(id: Natural, subject: SubjectName, schema: NonEmptyString)
      extends CreateConfluentLikeSchemaAnswer

  object CreatedConfluentLikeSchema {
    implicit lazy val argBuilder: ArgBuilder[CreatedConfluentLikeSchema] = ArgBuilder.gen
    implicit lazy val schema: Schema[Any, CreatedConfluentLikeSchema]    = Schema.gen
  }

  /**
   * The message is a plain String, so unlike the created case it may be empty.
   */
  final case class NewConfluentLikeSchemaIncompatible(message: String) extends CreateConfluentLikeSchemaAnswer

  object NewConfluentLikeSchemaIncompatible {
    implicit lazy val argBuilder: ArgBuilder[NewConfluentLikeSchemaIncompatible] = ArgBuilder.gen
    implicit lazy val schema: Schema[Any, NewConfluentLikeSchemaIncompatible]    = Schema.gen
  }

  /**
   * Derived over the sealed hierarchy, covering both cases declared above.
   */
  implicit lazy val argBuilder: ArgBuilder[CreateConfluentLikeSchemaAnswer] = ArgBuilder.gen
  implicit lazy val schema: Schema[Any, CreateConfluentLikeSchemaAnswer]    = Schema.gen
}
