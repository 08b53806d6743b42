package io.alrelin.errors

import java.io.{PrintWriter, StringWriter}

/** Base of the errors shown to API callers: a kind that fixes the response class, a title and details. */
abstract class ConsoleError(
    val kind: ConsoleErrorKind,
    val title: String,
    val details: String,
    val cause: Option[Throwable] = None
) extends Throwable(details, cause.orNull) {
  def message: String = details

  def prettyLogMessage: String =
    s"$title: $details" + cause.fold("")(c => s" (caused by ${c.getClass.getName}: ${c.getMessage})")
}

object ConsoleError {

  /** The stack trace as text, without the frames of the effect runtime; None when nothing is left. */
  def cleanStackTrace(throwable: Throwable): Option[String] = {
    val writer = new StringWriter()
    throwable.printStackTrace(new PrintWriter(writer))
    val lines = writer.toString.linesIterator.filterNot(_.trim.startsWith("at zio.")).toList
    Option.when(lines.nonEmpty)(lines.mkString(System.lineSeparator()))
  }
}

sealed trait ConsoleErrorKind

object ConsoleErrorKind {
  case object BadRequest     extends ConsoleErrorKind
  case object Unauthorized   extends ConsoleErrorKind
  case object Forbidden      extends ConsoleErrorKind
  case object NotFound       extends ConsoleErrorKind
  case object Conflict       extends ConsoleErrorKind
  case object TooManyRequest extends ConsoleErrorKind
  case object InternalError  extends ConsoleErrorKind
  case object ExternalError  extends ConsoleErrorKind
}
