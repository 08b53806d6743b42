/*
 * Adds ZIO.logThrowable: an error-level log with the throwable as its cause.
 */
package io.alrelin.admin.api.logging

import zio.{Cause, UIO, ZIO}

extension (z: ZIO.type) {
  def logThrowable(message: String, throwable: Throwable): UIO[Unit] = ZIO.logErrorCause(message, Cause.fail(throwable))
}
