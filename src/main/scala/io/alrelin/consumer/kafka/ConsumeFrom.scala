/*
 * Describes where a consumption starts in each partition and when it stops, as two sealed types
 * used as the from and limit fields of Domain.ConsumeFlow. Count limits take PosInt values,
 * LatestMinusX takes a PosLong, and size limits take Domain.Size, which asserts a byte count of at
 * least 0. Every limit except Forever, UntilTheLatestOffset and NumberOfMessagesEvenlyConsumed has
 * a stopOnTheLastMessage flag, so each of them can also end at the end offsets seen at the start.
 */
package io.alrelin.consumer.kafka

import io.alrelin.devtools.api.common.types.cluster.{ConsumerGroupName, Offset}
import io.alrelin.devtools.api.common.types.primitives.PosLong

import java.time.Instant

/** Where consumption starts in each partition. */
sealed trait ConsumeFrom

object ConsumeFrom {
  case object Earliest                                                  extends ConsumeFrom
  case object Latest                                                    extends ConsumeFrom
  final case class Timestamp(timestamp: Instant)                        extends ConsumeFrom
  final case class FromOffset(offset: Offset)                           extends ConsumeFrom
  final case class LatestMinusX(offsets: PosLong)                       extends ConsumeFrom
  /**
   * Starts from the positions of a named consumer group rather than from a position given here.
   */
  final case class ExistingConsumerGroup(consumerGroupName: ConsumerGroupName) extends ConsumeFrom
}

/** When consumption stops; stopOnTheLastMessage also stops at the end offsets seen at the start. */
sealed trait ConsumeLimit

object ConsumeLimit {
  case object Forever              extends ConsumeLimit
  case object UntilTheLatestOffset extends ConsumeLimit

  /**
   * These vals are typed as ConsumeLimit, so code that uses them infers the trait type instead of
   * the singleton object type.
   */
  val forever: ConsumeLimit              = Forever
  val untilTheLatestOffset: ConsumeLimit = UntilTheLatestOffset

  /** The count is spread evenly over the partitions. */
  final case class NumberOfMessagesEvenlyConsumed(count: io.alrelin.devtools.api.common.types.primitives.PosInt) extends ConsumeLimit
  /**
   * One count for the whole consumption, as opposed to NumberOfMessagesPerPartition below, which
   * applies its count to each partition.
   */
  final case class NumberOfMessages(count: io.alrelin.devtools.api.common.types.primitives.PosInt, stopOnTheLastMessage: Boolean)
      extends ConsumeLimit
  final case class NumberOfMessagesPerPartition(count: io.alrelin.devtools.api.common.types.primitives.PosInt, stopOnTheLastMessage: Boolean)
      extends ConsumeLimit
  /**
   * The size is a Domain.Size in bytes; MaxSizePerPartition applies the same measure to each
   * partition.
   */
  final case class MaxSize(size: Domain.Size, stopOnTheLastMessage: Boolean)             extends ConsumeLimit
  final case class MaxSizePerPartition(size: Domain.Size, stopOnTheLastMessage: Boolean) extends ConsumeLimit
  /**
   * Stops at an instant; with stopOnTheLastMessage it may also stop earlier, at the end offsets
   * seen at the start.
   */
  final case class UntilTimestamp(timestamp: Instant, stopOnTheLastMessage: Boolean)     extends ConsumeLimit
}
