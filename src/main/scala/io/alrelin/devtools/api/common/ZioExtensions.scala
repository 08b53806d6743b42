/*
 * Error-mapping helpers for streams and queries where computing the new error is itself an effect,
 * plus a wrapper that provides a layer while keeping the error types as a union.
 */
package io.alrelin.devtools.api.common

import zio.query.ZQuery
import zio.stream.ZStream
import zio.{UIO, ZIO, ZLayer}

object ZioExtensions {

  implicit final class ZStreamOps[R, E, A](private val self: ZStream[R, E, A]) extends AnyVal {
    def mapErrorM[E2](f: E => UIO[E2]): ZStream[R, E2, A] =
      // The effect `f` cannot fail. Its result is re-raised as the stream's failure.
      self.catchAll(e => ZStream.fromZIO(f(e).flatMap(ZIO.fail(_))))
  }

  implicit final class ZQueryOps[R, E, A](private val self: ZQuery[R, E, A]) extends AnyVal {
    def mapErrorM[E2](f: E => UIO[E2]): ZQuery[R, E2, A] =
      self.catchAll(e => ZQuery.fromZIO(f(e).flatMap(ZIO.fail(_))))
  }

  /** Keeps the effect's and the layer's error types apart as a union instead of their common supertype. */
  final class WidenedError[R, E, A](private val self: ZIO[R, E, A]) extends AnyVal {
    /**
     * An effect failing with `ParseError`, provided a layer failing with `Config.Error`, fails
     * with `ParseError | Config.Error`.
     */
    def provideLayer[R0, E1](layer: => ZLayer[R0, E1, R]): ZIO[R0, E | E1, A] =
      self.provideLayer[E | E1, R0](layer)
  }

  def widenError[R, E, A](self: ZIO[R, E, A]): WidenedError[R, E, A] = WidenedError(self)
}
