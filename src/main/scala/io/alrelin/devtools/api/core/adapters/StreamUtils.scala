package io.alrelin.devtools.api.core.adapters

import io.alrelin.devtools.api.common.types.primitives.PosInt
import io.alrelin.devtools.api.common.types.producer.ChunkSize
import io.alrelin.devtools.api.core.model.producer.TimerOptions
import zio.stream.ZStream
import zio.{Chunk, Duration}

import scala.util.Try

object StreamUtils {

  /** Produce a stream of Chunk[A]
    * options:
    * - timer : fixed delay + initial delay options to throttle messages
    * - haltAfterDuration: optional duration after which stream is force halted. Warning: this can cut a chunk in two pieces smaller than chunkSize
    * - maxCount: maximum number of elements to process after which stream is halted.
    */
  def limitAndChunk[R, E, A](
    chunkSize: ChunkSize,
    timerOptions: Option[TimerOptions]     = None,
    haltAfterDuration: Option[Duration]    = None,
    maxCount: Option[PosInt] = None
  )(stream: ZStream[R, E, A]): ZStream[R, E, Chunk[A]] = {
    import StreamOps._
    // Takes the tighter of the explicit maxCount and the timer-derived cap, or None when neither
    // is set.
    val globalMaxCount = minOfOptions(maxCount, maxCountFromTimer(timerOptions, haltAfterDuration, chunkSize))
    stream
      .viaFunction(take(globalMaxCount))
      .viaFunction(chunk(chunkSize))
      .viaFunction(haltAfter(haltAfterDuration))
      .viaFunction(spaced(timerOptions))
  }

  /** Produce a stream of Chunk[A] from a stream generator of chunk of A
    * options:
    * - timer : fixed delay + initial delay options to throttle messages
    * - haltAfterDuration: optional duration after which stream is force halted. Warning: this can cut a chunk in two
    *   pieces smaller than chunkSize
    * - maxCount: maximum number of elements to process after which stream is halted. Warning: this could limit the
    *   chunk size of the last chunk to maxCount % chunkSize (remaining number of elements)
    */
  def limitGenerator[R, E, A](
    chunkSize: ChunkSize,
    timerOptions: Option[TimerOptions]     = None,
    haltAfterDuration: Option[Duration]    = None,
    maxCount: Option[PosInt] = None
  )(generatorStream: Int => ZStream[R, E, Chunk[A]]): ZStream[R, E, Chunk[A]] = {
    import StreamOps._
    val globalMaxCount = minOfOptions(maxCount, maxCountFromTimer(timerOptions, haltAfterDuration, chunkSize))
    generatorStream(chunkSize)
      .viaFunction(takeChunked(chunkSize, globalMaxCount))
      .viaFunction(spaced(timerOptions))
      .viaFunction(haltAfter(haltAfterDuration))
      .viaFunction(lastPartialChunk(chunkSize, globalMaxCount, timerOptions, generatorStream))
  }

  /**
   * Returns a cap only when both a timer and a halt duration are given.
   */
  private[adapters] def maxCountFromTimer(
    timerOptions: Option[TimerOptions],
    haltAfterDuration: Option[Duration],
    chunkSize: ChunkSize
  ): Option[PosInt] = for {
    // if an interval is defined
    intervalMs <- timerOptions.map(_.interval.toMillis)
    // and a halt interval is defined
    haltAfterDurationMs <- haltAfterDuration.map(_.toMillis)
    // The cap is the number of whole intervals that fit in the halt duration, times chunkSize. For
    // example, interval 200 ms, halt 1000 ms and chunkSize 10 give 5 * 10 = 50. A halt shorter
    // than one interval still allows one chunk.
    maxCount = if (haltAfterDurationMs >= intervalMs)
      Math.floorDiv(haltAfterDurationMs, intervalMs) * chunkSize.toLong
    else chunkSize.toLong
    // avoid integer overflow
    n <- Try(Math.toIntExact(maxCount)).toOption
    // A count that overflows Int, or that PosInt.make rejects, yields None, which drops the
    // timer-derived cap.
    globalMaxCount <- PosInt.make(n).toOption
  } yield globalMaxCount

  private def minOfOptions(optA: Option[PosInt], optB: Option[PosInt]): Option[PosInt] = {
    (optA, optB) match {
      // The minimum of two positive values is positive, so unsafe cannot fail here.
      case (Some(a), Some(b)) => Some(PosInt.unsafe(Math.min(a, b)))
      case _                  => optA.orElse(optB)
    }
  }

}
