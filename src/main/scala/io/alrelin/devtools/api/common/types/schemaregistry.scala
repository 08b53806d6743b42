/*
 * Schema registry identifiers as zio-prelude subtypes. A subject must be non-empty, versions start
 * at 1 and ids start at 0.
 */
package io.alrelin.devtools.api.common.types

import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.{Assertion, Subtype}

object schemaregistry {
  object SubjectName extends Subtype[String] with ExtendedSub[String] {
    override inline def assertion: Assertion[String] = !Assertion.isEmptyString
  }
  type SubjectName = SubjectName.Type

  object SchemaVersion extends Subtype[Int] with ExtendedSub[Int] {
    override inline def assertion: Assertion[Int] = Assertion.greaterThanOrEqualTo(1)

    /**
     * Unboxes the Java Integer and checks it with `unsafe`, so 0 or any negative version throws
     * IllegalArgumentException instead of returning.
     */
    def fromJava(version: java.lang.Integer): SchemaVersion = unsafe(version.intValue)
  }
  type SchemaVersion = SchemaVersion.Type

  object SchemaId extends Subtype[Int] with ExtendedSub[Int] {
    override inline def assertion: Assertion[Int] = Assertion.greaterThanOrEqualTo(0)
  }
  type SchemaId = SchemaId.Type
}
