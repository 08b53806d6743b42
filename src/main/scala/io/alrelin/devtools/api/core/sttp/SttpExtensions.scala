package io.alrelin.devtools.api.core.sttp

import zio.{durationInt, Schedule, Task, ZIO}

import java.io.IOException

object SttpExtensions {

  final implicit class RichSttpResponse[A](private val response: Task[A]) extends AnyVal {

    /** Retries while the failure is caused by a GOAWAY received on the connection: first immediately, then up to 4 more
      * times spaced by one second.
      */
    def retryOnceOnGoAway: Task[A] = response.retry(
      Schedule.recurWhileZIO[Any, Throwable] { error =>
        // Only the direct cause is checked; a null cause matches no type pattern and ends
        // retrying.
        error.getCause match {
          // Option guards against exceptions with a null message.
          case ioException: IOException if Option(ioException.getMessage).exists(_.contains("GOAWAY received")) =>
            ZIO
              .logInfo(s"GOAWAY received, retrying once")
              .as(true)
          case _ => ZIO.succeed(false)
        }
      } && (Schedule.once.unit ++ (Schedule.recurs(4) && Schedule.spaced(1.second)))
    )

  }

}
