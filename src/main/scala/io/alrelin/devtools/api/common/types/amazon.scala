/*
 * Holds AWS Glue schema identifiers as zio-prelude subtypes. A schema name must be 1 to 255
 * characters from the listed set, while a version id wraps any UUID with no check.
 */
package io.alrelin.devtools.api.common.types

import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.{Assertion, Subtype}

object amazon {
  /** A Glue schema name. */
  object SchemaName extends Subtype[String] with ExtendedSub[String] {
    override inline def assertion: Assertion[String] = Assertion.matches("[a-zA-Z0-9_$#.-]{1,255}")
  }
  type SchemaName = SchemaName.Type

  object SchemaVersionId extends Subtype[memeid4s.UUID] with ExtendedSub[memeid4s.UUID]
  type SchemaVersionId = SchemaVersionId.Type
}
