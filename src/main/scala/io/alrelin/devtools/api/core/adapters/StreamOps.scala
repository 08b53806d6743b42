/*
 * Builds stream transformers for a producer: a time limit, timer spacing with optional jitter,
 * grouping into chunks, and caps on element count. Most return a ZStream => ZStream so callers can
 * chain them. takeChunked and lastPartialChunk together split maxCount into whole chunks plus one
 * element for the remainder.
 */
package io.alrelin.devtools.api.core.adapters

import io.alrelin.devtools.api.common.types.primitives.PosInt
import io.alrelin.devtools.api.common.types.producer.ChunkSize
import io.alrelin.devtools.api.core.model.producer.TimerOptions
import zio.stream.ZStream
import zio.{Chunk, Duration, Random, Schedule}

import scala.util.chaining.*

private[adapters] object StreamOps {

  extension [Env, In, Out](self: Schedule[Env, In, Out]) {

    // Shortens each delay of the schedule by a random part of `max`
    def jitter(max: Duration): Schedule[Env, In, Out] =
      // Example: a 1s delay with max 200ms and a random draw of 0.5 becomes 900ms. A new draw is
      // taken for each delay.
      self.delayedZIO(duration =>
        for {
          random <- Random.nextDouble
        } yield Duration.fromNanos((duration.toNanos - random * max.toNanos).toLong)
      )

  }

  final implicit class OptionOps[+A](private val self: Option[A]) extends AnyVal {
    /**
     * Works like Option.fold with its argument lists swapped, so the mapping function comes first;
     * the by-name empty value is evaluated only for None.
     */
    def foldR[B](f: A => B)(ifEmpty: => B): B = self.fold(ifEmpty)(f)
  }

  def haltAfter[R, E, A](timeout: Option[Duration]): ZStream[R, E, A] => ZStream[R, E, A] =
    stream => timeout.foldR(stream.haltAfter(_))(stream)

  def spaced[R, E, A](timerOptions: Option[TimerOptions]): ZStream[R, E, A] => ZStream[R, E, A] = {

    // Without timer options, Schedule.forever repeats with no delay, so the stream is not slowed.
    // With options, one immediate recurrence comes before the spaced, possibly jittered part.
    val scheduler: Schedule[Any, Any, Any] =
      timerOptions
        .map { options =>
          {
            val schedule = Schedule.once
            schedule ++ Schedule
              .spaced(options.interval)
              .pipe(schedule => options.jitter.foldR(schedule.jitter(_))(schedule))
          }
        }
        .getOrElse(Schedule.forever)

    // first element right away, then one per interval
    stream => stream.schedule(scheduler)
  }

  def chunk[R, E, A](chunkSize: ChunkSize)(stream: ZStream[R, E, A]): ZStream[R, E, Chunk[A]] =
    stream.grouped(chunkSize)

  def take[R, E, A](maxCount: Option[PosInt]): ZStream[R, E, A] => ZStream[R, E, A] =
    stream => maxCount.fold(stream)(count => stream.take(count.toLong))

  def takeChunked[R, E, A](chunkSize: ChunkSize, maxCount: Option[PosInt]): ZStream[R, E, A] => ZStream[R, E, A] =
    // Counts whole chunks: maxCount 25 with chunkSize 10 keeps 2 elements, and a maxCount below
    // chunkSize keeps none.
    stream => maxCount.fold(stream)(count => stream.take(Math.floorDiv(count.toLong, chunkSize)))

  def lastPartialChunk[R, E, A](
                                 chunkSize: ChunkSize,
                                 maxCount: Option[PosInt],
                                 timerOptions: Option[TimerOptions],
                                 generatedStream: Int => ZStream[R, E, A]
                               ): ZStream[R, E, A] => ZStream[R, E, A] = {

    val generatedStreamForLastChunk = for {
      count          <- maxCount
      // With maxCount 25 and chunkSize 10 this is 5, so generatedStream is called with 5. A count
      // of 20 gives 0, and nothing is appended.
      lastChunkSize   = Math.floorMod(count, chunkSize)
      stream         <- Option.when(lastChunkSize > 0)(
        generatedStream(lastChunkSize)
          .take(1) // only 1 element
          .viaFunction(haltAfter[R, E, A](timerOptions.map(_.interval)))
      )
    } yield stream

    // With no maxCount or no remainder, the stream passes through unchanged.
    stream => generatedStreamForLastChunk.foldR(stream ++ _)(stream)
  }
}
