/*
 * Pairs a subject name with a schema version as one GraphQL value, deriving Caliban instances so
 * it can be read from arguments and returned.
 */
package io.alrelin.devtools.api.core.model.schemaregistry

import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.devtools.api.common.types.schemaregistry.{SchemaVersion, SubjectName}

final case class SubjectAndVersion(subjectName: SubjectName, version: SchemaVersion)
object SubjectAndVersion {
  implicit lazy val argBuilder: ArgBuilder[SubjectAndVersion] = ArgBuilder.gen[SubjectAndVersion]
  /**
   * Any means rendering this type needs no environment.
   */
  implicit lazy val schema: Schema[Any, SubjectAndVersion]    = Schema.gen[Any, SubjectAndVersion]
}
