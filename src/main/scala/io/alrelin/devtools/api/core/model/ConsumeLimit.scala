/*
 * Defines the choices a user has for bounding how much a Kafka consumer reads, and translates each
 * one into the consumer library's own limit type. The translation uses the start position only for
 * a plain record count.
 */
package io.alrelin.devtools.api.core.model

import io.alrelin.consumer.kafka.Domain.Size
import io.alrelin.consumer.kafka.{ConsumeLimit => LibConsumeLimit}
import io.alrelin.devtools.api.common.types.primitives.PosInt

import java.time.Instant

/**
 * Sealed, so the match in toLibs must cover every case, and adding a case needs a new branch
 * there.
 */
sealed trait ConsumeLimit

/** The ways in which a user may choose to bound consumption.
  */

object ConsumeLimit {

  case object Forever                               extends ConsumeLimit
  case object UntilLatestOffset                     extends ConsumeLimit
  final case class Records(count: PosInt)           extends ConsumeLimit
  final case class RecordsPerPartition(count: PosInt) extends ConsumeLimit
  final case class MaxSize(size: PosInt)            extends ConsumeLimit
  final case class MaxSizePerPartition(size: PosInt) extends ConsumeLimit
  final case class UntilTimestamp(timestamp: Instant) extends ConsumeLimit

  /**
   * Maps each case to one library limit, and consumeFrom only matters for Records.
   */
  def toLibs(limit: ConsumeLimit, consumeFrom: ConsumeFrom): LibConsumeLimit = {
    limit match
      case ConsumeLimit.Forever =>
        LibConsumeLimit.forever
      case ConsumeLimit.UntilLatestOffset =>
        LibConsumeLimit.untilTheLatestOffset
      case ConsumeLimit.Records(count) =>
        // From Latest, Records(10) becomes NumberOfMessagesEvenlyConsumed(10), while any other
        // start gives NumberOfMessages(10) and stops on the last message.
        if (consumeFrom == ConsumeFrom.Latest)
          LibConsumeLimit.NumberOfMessagesEvenlyConsumed(count)
        else
          LibConsumeLimit.NumberOfMessages(count, stopOnTheLastMessage = true)
      case ConsumeLimit.RecordsPerPartition(count) =>
        LibConsumeLimit.NumberOfMessagesPerPartition(count, true)
      case ConsumeLimit.MaxSize(size) =>
        // The PosInt type keeps the size positive before it is wrapped as a library Size.
        LibConsumeLimit.MaxSize(Size.unsafe(size), true)
      case ConsumeLimit.MaxSizePerPartition(size) =>
        LibConsumeLimit.MaxSizePerPartition(Size.unsafe(size), true)
      case ConsumeLimit.UntilTimestamp(timestamp) =>
        LibConsumeLimit.UntilTimestamp(timestamp, true)

  }
}
