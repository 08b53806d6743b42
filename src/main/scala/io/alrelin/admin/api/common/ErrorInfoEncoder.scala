package io.alrelin.admin.api.common

import io.alrelin.admin.api.common.ConsoleErrorInfoEncoder.consoleErrorInfoEncoder
import io.alrelin.core.service.platform.PermissionError
import io.alrelin.errors.ConsoleError
import zio.ZIO

/** Turns an error of the services into the REST error. */
trait ErrorInfoEncoder[-E] {
  def encode(error: E): ErrorInfo
}

object ErrorInfoEncoder {
  given identityEncoder: ErrorInfoEncoder[ErrorInfo] = identity(_)

  /** Any other failure: a missing permission is Forbidden, the rest a server error. */
  given throwableEncoder: ErrorInfoEncoder[Throwable] = {
    case PermissionError.MissingPermission(missing) =>
      ErrorInfo.Forbidden("Missing permission", Some(missing.map(_.entryName).mkString(", ")))
    case error: ConsoleError => consoleErrorInfoEncoder.encode(error)
    case error               => ErrorInfo.ServerError("Unexpected error", Option(error.getMessage))
  }

  implicit final class ZIOErrInfoOps[R, E, A](private val zio: ZIO[R, E, A]) extends AnyVal {
    def errorInfo(using encoder: ErrorInfoEncoder[E]): ZIO[R, ErrorInfo, A] = zio.mapError(encoder.encode)
  }
}
