/*
 * Builds the API view of one topic partition from core topic metadata and shared effects that load
 * offsets and disk usage. fromCore is curried: the first argument list takes effects for the whole
 * topic, and the second picks out one partition, so one call can be mapped over many partitions.
 * The offset, size and record-count fields stay unrun ZIO effects, each filtering the shared
 * topic-wide result down to its own partition.
 */
package io.alrelin.devtools.api.gql.topics

import io.alrelin.devtools.api.Server
import io.alrelin.devtools.api.common.model.TopicPartition
import io.alrelin.devtools.api.common.types.cluster.*
import io.alrelin.devtools.api.core.model.Topic
import io.alrelin.devtools.api.core.service.TopicService
import io.alrelin.devtools.api.gql.ErrorInfo.*
import io.alrelin.devtools.api.gql.{ApiSchema, ErrorInfoEncoder}
import zio.ZIO
import zio.prelude.*

/**
 * A Partition inside a Topic
 */
case class PartitionDto(
    _id: String,
    id: PartitionId,
    recordsCount: Server.ApiRIO[TopicService, Option[Long]],
    size: Server.ApiRIO[TopicService, Option[DiskUsage]],
    beginningOffset: Server.ApiRIO[TopicService, Option[Offset]],
    endOffset: Server.ApiRIO[TopicService, Option[Offset]],
    replicas: Option[NonEmptyList[NodeId]],
    replicaLeader: Option[NodeId]
)

object PartitionDto extends ApiSchema[TopicService] {
  import io.alrelin.devtools.api.common.types.CommonCalibanSchema.given
  given SchemaR[PartitionDto] = customSchema.gen

  def fromCore(
      topic: Topic,
      topicId: String,
      beginningOffsets: ZIO[TopicService, Throwable, BeginningOffsets],
      endOffsets: ZIO[TopicService, Throwable, EndOffsets],
      partitionsSize: ZIO[TopicService, Throwable, Map[TopicPartition, DiskUsage]]
  )(
      topicPartition: TopicPartition
  ): PartitionDto = {
    // None when the topic metadata lacks this partition number, which leaves replicas and
    // replicaLeader empty.
    val partition = topic.partitions.find(_.partition == topicPartition.partition)

    // Map.get yields None for a partition missing from the loaded result rather than failing.
    def beginningOffset = beginningOffsets.map(_.get(topicPartition))
    def endOffset       = endOffsets.map(_.get(topicPartition))
    def size            = partitionsSize.map(_.get(topicPartition))

    // Both offsets run in parallel and mapN gives a count only when both exist, so an end of 120
    // and a beginning of 20 give Some(100). The _id for topic t1, partition 3, is t1.3.
    PartitionDto(
      s"$topicId.${topicPartition.partition}",
      topicPartition.partition,
      // records count is the distance between the end and the beginning offsets
      (endOffset <&> beginningOffset)
        .map(_.mapN(_ - _))
        .errorInfo(ErrorInfoEncoder.all),
      size.errorInfo(ErrorInfoEncoder.all),
      beginningOffset.errorInfo(ErrorInfoEncoder.all),
      endOffset.errorInfo(ErrorInfoEncoder.all),
      partition.map(_.replicas.map(_._1.id)),
      partition.flatMap(_.leader).map(_.id)
    )
  }
}
