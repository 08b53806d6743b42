/*
 * Runs endpoint logic only after resolving the calling user from SessionService.currentUser, then
 * passes that user to a caller-supplied function. Effect and stream variants exist, and the
 * serviceWith/servicesWith builders also pull one or two typed services from the ZIO environment.
 * Each result's environment type grows by those services, so callers must provide them.
 */
package io.alrelin.devtools.api

import io.alrelin.core
import io.alrelin.devtools.api.Server._
import zio.stream.ZStream
import zio.{Tag, ZIO}

object Utils {

  object SecureTask {
    /**
     * flatMap sequences the steps, so a failing currentUser fails the whole task and f never runs.
     */
    @inline def apply[A](f: core.domain.auth.ApiCaller.User => ApiTask[A]): SecureTask[A] =
      ZIO.serviceWithZIO[SessionService](_.currentUser).flatMap(f(_))
  }

  object SecureRequest {
    @inline def apply[R, A](f: core.domain.auth.ApiCaller.User => ApiRIO[R, A]): SecureRequest[R, A] =
      ZIO.serviceWithZIO[SessionService](_.currentUser).flatMap(f(_))

    /**
     * Only Service is written explicitly, as in serviceWith[Repo] { user => repo => ... }; R and A
     * are inferred at the following apply.
     */
    @inline def serviceWith[Service]: SecureRequestWithPartiallyApplied[Service] =
      new SecureRequestWithPartiallyApplied[Service]()

    /**
     * The unused dummy field exists because a value class needs exactly one val parameter.
     */
    final class SecureRequestWithPartiallyApplied[Service](private val dummy: Boolean = true) extends AnyVal {
      def apply[R, A](
          f: core.domain.auth.ApiCaller.User => Service => ApiRIO[R, A]
      )(implicit tag: Tag[Service]): SecureRequest[R with Service, A] =
        for {
          // The user is resolved before any service is read, so an unauthenticated call never
          // touches the services.
          user    <- ZIO.serviceWithZIO[SessionService](_.currentUser)
          service <- ZIO.service[Service]
          result  <- f(user)(service)
        } yield result
    }

    @inline def servicesWith[S0, S1]: SecureRequestWithPartiallyApplied2[S0, S1] =
      new SecureRequestWithPartiallyApplied2[S0, S1]()

    final class SecureRequestWithPartiallyApplied2[S0, S1](private val dummy: Boolean = true) extends AnyVal {
      def apply[R, A](
          f: core.domain.auth.ApiCaller.User => S0 => S1 => ApiRIO[R, A]
      )(implicit tag0: Tag[S0], tag1: Tag[S1]): SecureRequest[R with S0 with S1, A] =
        for {
          user   <- ZIO.serviceWithZIO[SessionService](_.currentUser)
          // S0 and S1 are looked up in declaration order, matching the curried order
          // f(user)(s0)(s1).
          s0     <- ZIO.service[S0]
          s1     <- ZIO.service[S1]
          result <- f(user)(s0)(s1)
        } yield result
    }
  }

  object SecureStream {
    @inline def apply[R, A](f: core.domain.auth.ApiCaller.User => ApiStream[R, A]): SecureStream[R, A] =
      // serviceWithZIO emits a single user element, and flatMap replaces it with f's stream, so
      // that stream runs once.
      ZStream.serviceWithZIO[SessionService](_.currentUser).flatMap(f(_))

    @inline def serviceWith[Service]: SecureStreamWithStreamPartiallyApplied[Service] =
      new SecureStreamWithStreamPartiallyApplied[Service]()

    final class SecureStreamWithStreamPartiallyApplied[Service](private val dummy: Boolean = true) extends AnyVal {
      def apply[R, A](
          f: core.domain.auth.ApiCaller.User => Service => ApiStream[R, A]
      )(implicit tag: Tag[Service]): SecureStream[R with Service, A] =
        for {
          user    <- ZStream.serviceWithZIO[SessionService](_.currentUser)
          service <- ZStream.service[Service]
          result  <- f(user)(service)
        } yield result
    }
  }

}
