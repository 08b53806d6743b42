/*
 * Turns a Kafka consumer group into a GraphQL-facing record. Fields read straight from the group
 * are filled in at once. Listened partitions and topics, per-partition offsets and lag metrics
 * stay as effects derived from the three tasks passed in, and each is wrapped with errorInfo. The
 * companion also offers an effect that hands construction to a ConsumerGroupInfoDtoFactory
 * service, and it derives the schema through ApiSchema.
 */
package io.alrelin.devtools.api.gql.consumergroups

import io.alrelin.core.domain.cluster.KafkaCluster
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.devtools.api.Server.ApiTask
import io.alrelin.devtools.api.common.model.TopicPartition
import io.alrelin.devtools.api.common.types.cluster.{ConsumerGroupName, PartitionAssignor, TopicName}
import io.alrelin.devtools.api.common.types.primitives.{LongNatural, Natural}
import io.alrelin.devtools.api.core.model.{ConsumerGroup, ConsumerGroupListenedPartitions, ConsumerGroupMember, ConsumerGroupOffsetsInfo, ConsumerGroupOffsetsInfoPerMember, ConsumerGroupState, Node}
import io.alrelin.devtools.api.gql.ApiSchema
import io.alrelin.devtools.api.gql.ErrorInfo.ZIOErrInfoOpts
import io.alrelin.devtools.api.services.ConsumerGroupInfoDtoFactory
import zio.{Task, ZIO}

/**
 * Each ApiTask field is a separate effect, so building this value runs none of the underlying
 * lookups.
 */
final case class ConsumerGroupInfoDto(
    _id: String,
    name: ConsumerGroupName,
    state: ConsumerGroupState,
    coordinator: Option[Node],
    partitionAssignor: Option[PartitionAssignor],
    // members
    members: List[ConsumerGroupMember],
    membersSize: Natural,
    listenedTopicPartitions: ApiTask[List[TopicPartition]],
    listenedTopics: ApiTask[List[TopicName]],
    listenedTopicPartitionsSize: ApiTask[Natural],
    listenedTopicsSize: ApiTask[Natural],
    // offsets
    offsetPerPartition: ApiTask[List[OffsetPerPartitionDto]],
    // offset metrics
    overallLag: ApiTask[LongNatural],
    numberOfPartitionWithoutCommittedOffset: ApiTask[Natural]
)

object ConsumerGroupInfoDto extends ApiSchema[Any] {
  /**
   * The result's _id joins cluster id and group name with a dot, so cluster c1 and group orders
   * give c1.orders.
   */
  def fromConsumerGroupAndAssignment(
      clusterId: ClusterId,
      consumerGroup: ConsumerGroup,
      listenedPartitions: Task[ConsumerGroupListenedPartitions],
      offsetsInfo: Task[ConsumerGroupOffsetsInfo],
      offsetsInfoPerMember: Task[ConsumerGroupOffsetsInfoPerMember]
  ): ConsumerGroupInfoDto = {
    // The same Task value feeds four fields, and under ZIO semantics each field that is run
    // re-runs listenedPartitions. Partitions are sorted by topic and then partition number, and
    // topics alphabetically, so list order never follows set iteration order.
    ConsumerGroupInfoDto(
      _id = s"$clusterId.${consumerGroup.name}",
      name = consumerGroup.name,
      state = consumerGroup.state,
      coordinator = consumerGroup.coordinator,
      partitionAssignor = consumerGroup.partitionAssignor,
      members = consumerGroup.members,
      membersSize = Natural.unsafe(consumerGroup.members.size),
      listenedTopicPartitions = listenedPartitions.map(_.listenedPartitions.toList.sortBy(tp => tp.topic -> tp.partition)).errorInfo,
      listenedTopics = listenedPartitions.map(_.listenedTopics.toList.sorted).errorInfo,
      listenedTopicPartitionsSize = Natural.unsafeAll(listenedPartitions.map(_.listenedPartitions.size)).errorInfo,
      listenedTopicsSize = Natural.unsafeAll(listenedPartitions.map(_.listenedTopics.size)).errorInfo,
      offsetPerPartition =
        offsetsInfoPerMember.map(OffsetPerPartitionDto.fromConsumerGroupOffsetsInfo).errorInfo,
      overallLag = LongNatural.unsafeAll(offsetsInfo.map(_.overallLag)).errorInfo,
      numberOfPartitionWithoutCommittedOffset = Natural.unsafeAll(offsetsInfo.map(_.numberOfPartitionWithoutCommittedOffset)).errorInfo
    )
  }

  /**
   * The error type is Nothing, so this can't fail, and it needs ConsumerGroupInfoDtoFactory in the
   * environment.
   */
  def fromConsumerGroup(cluster: KafkaCluster, consumerGroup: ConsumerGroup): ZIO[ConsumerGroupInfoDtoFactory, Nothing, ConsumerGroupInfoDto] =
    ZIO.serviceWithZIO[ConsumerGroupInfoDtoFactory](_.forConsumerGroup(cluster, consumerGroup))

  /**
   * The schema is derived with the R fixed by ApiSchema[Any].
   */
  given SchemaR[ConsumerGroupInfoDto] = gen[R, ConsumerGroupInfoDto]
}
