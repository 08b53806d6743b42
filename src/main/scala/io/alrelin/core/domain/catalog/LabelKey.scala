/*
 * A label key is any string except "", which the assertion rejects when a value is built.
 */
package io.alrelin.core.domain.catalog

import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.{Assertion, Subtype}

object LabelKey extends Subtype[String] with ExtendedSub[String] {
  override inline def assertion: Assertion[String] = !Assertion.isEmptyString
}
type LabelKey = LabelKey.Type
