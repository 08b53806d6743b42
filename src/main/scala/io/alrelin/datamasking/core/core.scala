package io.alrelin.datamasking.core

import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.{Assertion, Subtype}

/** The path of a field in a record value whose content a policy masks. */
object FieldName extends Subtype[String] with ExtendedSub[String] {
  override inline def assertion: Assertion[String] = !Assertion.isEmptyString
}
type FieldName = FieldName.Type

/** How a policy replaces the content of the fields it masks; the content is read as text. */
sealed trait Rule {
  def mask(text: String): String = this match {
    case Rule.MaskAll          => "*" * text.length
    case Rule.ShowFirst(count) => text.take(count) + "*" * (text.length - count).max(0)
    case Rule.ShowLast(count)  => "*" * (text.length - count).max(0) + text.takeRight(count)
  }
}

object Rule {
  case object MaskAll                    extends Rule
  final case class ShowFirst(count: Int) extends Rule
  final case class ShowLast(count: Int)  extends Rule
}
