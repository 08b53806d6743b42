/*
 * Shared value types: an email address and paging numbers, each checked when built.
 */
package io.alrelin.core.domain

import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.{Assertion, Subtype}

object values {
  object Email extends Subtype[String] with ExtendedSub[String] {
    /**
     * Exactly one '@', with non-whitespace text on both sides: "a@b" passes, while "a@b@c" and "a
     * b@c" fail.
     */
    override inline def assertion: Assertion[String] = Assertion.matches("[^@\\s]+@[^@\\s]+")
  }
  type Email = Email.Type

  /** A page number, counted from 1. */
  object Page extends Subtype[Int] with ExtendedSub[Int] {
    override inline def assertion: Assertion[Int] = Assertion.greaterThanOrEqualTo(1)
  }
  type Page = Page.Type

  object ItemsPerPage extends Subtype[Int] with ExtendedSub[Int] {
    override inline def assertion: Assertion[Int] = Assertion.greaterThanOrEqualTo(1)
  }
  type ItemsPerPage = ItemsPerPage.Type
}
