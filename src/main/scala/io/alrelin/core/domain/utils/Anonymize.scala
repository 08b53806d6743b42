package io.alrelin.core.domain.utils

object Anonymize {

  /** Keeps the first and last three characters, so logs tell hosts apart without showing them. */
  def anonymize(value: String): String =
    if (value.length <= 6) "*" * value.length else s"${value.take(3)}***${value.takeRight(3)}"
}
