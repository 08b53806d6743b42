/*
 * Holds a consumer group's committed offsets for each topic partition and derives totals from
 * them, with Caliban schemas derived through `gen`.
 */
package io.alrelin.devtools.api.core.model

import caliban.schema.Schema.gen
import io.alrelin.devtools.api.common.model.TopicPartition
import io.alrelin.devtools.api.common.types.cluster.{MemberId, Offset}
import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import io.alrelin.devtools.api.core.model.ConsumerGroupOffsetsInfo.PartitionOffsetsInfo
import zio.prelude.Subtype

final case class ConsumerGroupOffsetsInfo(offsetsPerPartition: Map[TopicPartition, PartitionOffsetsInfo]) {
  /**
   * Only partitions with a committed offset add lag, so lags of 5 and None give 5.
   */
  val overallLag: Long                             = offsetsPerPartition.flatMap { case (_, b) => b.lag }.sum
  /**
   * Counts partitions whose `lastCommittedOffset` is None, which are the ones `overallLag` leaves
   * out.
   */
  val numberOfPartitionWithoutCommittedOffset: Int = offsetsPerPartition.count { case (_, b) => b.lastCommittedOffset.isEmpty }
}

object ConsumerGroupOffsetsInfo {

  val empty: ConsumerGroupOffsetsInfo = ConsumerGroupOffsetsInfo(Map.empty)

  implicit lazy val schema: caliban.schema.Schema[Any, ConsumerGroupOffsetsInfo] = gen

  final case class PartitionOffsetsInfo(
      lastCommittedOffset: Option[Offset],
      partitionBeginningOffset: Offset,
      partitionEndOffset: Offset
  ) {
    /**
     * The end offset minus the committed offset, so end 100 and committed 90 give 10; None when
     * nothing is committed.
     */
    def lag: Option[Long] = lastCommittedOffset.map(partitionEndOffset - _);
  }

  object PartitionOffsetsInfo {
    implicit lazy val schema: caliban.schema.Schema[Any, PartitionOffsetsInfo] = gen
  }
}

/**
 * Groups the same partition map under an optional member id.
 */
object ConsumerGroupOffsetsInfoPerMember
  extends Subtype[Map[Option[MemberId], Map[TopicPartition, PartitionOffsetsInfo]]]
  with ExtendedSub[Map[Option[MemberId], Map[TopicPartition, PartitionOffsetsInfo]]] {}
