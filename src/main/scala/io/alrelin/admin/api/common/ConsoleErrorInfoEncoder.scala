/*
 * Maps a ConsoleError to the REST ErrorInfo by its kind and keeps its title. Internal and external
 * errors both become a 500 ServerError.
 */
package io.alrelin.admin.api.common

import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}

object ConsoleErrorInfoEncoder {
  given consoleErrorInfoEncoder: ErrorInfoEncoder[ConsoleError] = error => {
    // An empty details string gives None, so the JSON carries msg null rather than an empty
    // message.
    val msg = Some(error.details).filter(_.nonEmpty)
    error.kind match {
      case ConsoleErrorKind.BadRequest     => ErrorInfo.BadRequest(error.title, msg)
      case ConsoleErrorKind.Unauthorized   => ErrorInfo.Unauthorized(error.title, msg)
      case ConsoleErrorKind.Forbidden      => ErrorInfo.Forbidden(error.title, msg)
      case ConsoleErrorKind.NotFound       => ErrorInfo.NotFound(error.title, msg)
      case ConsoleErrorKind.Conflict       => ErrorInfo.Conflict(error.title, msg)
      case ConsoleErrorKind.TooManyRequest => ErrorInfo.TooManyRequest(error.title, msg)
      case ConsoleErrorKind.InternalError  => ErrorInfo.ServerError(error.title, msg)
      case ConsoleErrorKind.ExternalError  => ErrorInfo.ServerError(error.title, msg)
    }
  }
}
