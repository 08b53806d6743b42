package io.alrelin.datamasking.core

import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.{Assertion, Subtype}

/** The path of a field in a record value whose content a policy masks. */
object FieldName extends Subtype[String] with ExtendedSub[String] {
  override inline def assertion: Assertion[String] = !Assertion.isEmptyString
}
type FieldName = FieldName.Type

/** How a policy replaces the content of the fields it masks. */
sealed trait Rule
