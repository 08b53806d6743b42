/*
 * Turns a consumer group's per-member offset data into flat GraphQL rows, one per member and topic
 * partition. The companion apply copies the topic and partition from a TopicPartition and the
 * offset fields from PartitionOffsetsInfo, and fromConsumerGroupOffsetsInfo calls it for each
 * nested entry before sorting.
 */
package io.alrelin.devtools.api.gql.consumergroups

import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.devtools.api.common.model.TopicPartition
import io.alrelin.devtools.api.common.types.cluster.MemberId
import io.alrelin.devtools.api.common.types.cluster.Offset
import io.alrelin.devtools.api.common.types.cluster.PartitionId
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.core.model.ConsumerGroupOffsetsInfo.PartitionOffsetsInfo
import io.alrelin.devtools.api.core.model.ConsumerGroupOffsetsInfoPerMember

/**
 * Deriving Schema and ArgBuilder lets Caliban use this type as both query output and input
 * argument, so each field type needs its own instances.
 */
final case class OffsetPerPartitionDto(
    memberId: Option[MemberId],
    topicName: TopicName,
    partition: PartitionId,
    lastCommittedOffset: Option[Offset],
    partitionBeginningOffset: Offset,
    partitionEndOffset: Offset,
    lag: Option[Long]
) derives Schema.SemiAuto,
      ArgBuilder

object OffsetPerPartitionDto:
  def apply(
      memberId: Option[MemberId],
      topicPartition: TopicPartition,
      offsetsInfo: PartitionOffsetsInfo
  ): OffsetPerPartitionDto = {
    new OffsetPerPartitionDto(
      memberId = memberId,
      topicName = topicPartition.topic,
      partition = topicPartition.partition,
      lastCommittedOffset = offsetsInfo.lastCommittedOffset,
      partitionBeginningOffset = offsetsInfo.partitionBeginningOffset,
      partitionEndOffset = offsetsInfo.partitionEndOffset,
      lag = offsetsInfo.lag
    )
  }

  // Flattens the per-member offsets and orders them by topic, then partition
  def fromConsumerGroupOffsetsInfo(
      consumerGroupOffsetsInfo: ConsumerGroupOffsetsInfoPerMember
  ): List[OffsetPerPartitionDto] =
    consumerGroupOffsetsInfo
      .flatMap { case (memberId, offsetPerPartition) =>
        offsetPerPartition.map { case (topicPartition, offsetsPair) =>
          // memberId is passed through unchanged, so a None member yields None in every row built
          // from it.
          OffsetPerPartitionDto(memberId, topicPartition, offsetsPair)
        }
      }
      .toList
      .sortBy(o => (o.topicName, o.partition))
end OffsetPerPartitionDto
