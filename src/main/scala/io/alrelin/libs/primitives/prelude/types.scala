/*
 * A string subtype whose assertion rejects the empty string, so only non-empty strings are
 * accepted as values.
 */
package io.alrelin.libs.primitives.prelude

import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.{Assertion, Subtype}

object types {
  object NonEmptyString extends Subtype[String] with ExtendedSub[String] {
    override inline def assertion: Assertion[String] = !Assertion.isEmptyString
  }
  type NonEmptyString = NonEmptyString.Type
}
