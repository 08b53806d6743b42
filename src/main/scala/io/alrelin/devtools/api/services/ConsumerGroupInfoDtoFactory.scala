package io.alrelin.devtools.api.services

import io.alrelin.core.domain.cluster.KafkaCluster
import io.alrelin.devtools.api.common.types.primitives.Natural
import io.alrelin.devtools.api.core.model.{ConsumerGroup, ConsumerGroupMember}
import io.alrelin.devtools.api.core.service.ConsumerGroupService
import io.alrelin.devtools.api.gql.consumergroups.ConsumerGroupInfoDto
import io.alrelin.metadata.api.models.ConsumerGroupCache
import zio.{UIO, URLayer, ZIO, ZLayer}
import io.alrelin.devtools.api.common.types.cluster.{ClientId, ConsumerGroupName, GroupInstanceId, HostName, MemberId}
import io.alrelin.devtools.api.common.types.primitives.LongNatural

/** Factory for [[ConsumerGroupInfoDto]] */
final class ConsumerGroupInfoDtoFactory(consumerGroupService: ConsumerGroupService) {

  /** Get a [[ConsumerGroupInfoDto]] for a [[ConsumerGroup]].
   *
   * @param cluster the cluster the consumer group belongs to
   * @param consumerGroup the consumer group
   * @return the [[ConsumerGroupInfoDto]]
   */
  def forConsumerGroup(cluster: KafkaCluster, consumerGroup: ConsumerGroup): UIO[ConsumerGroupInfoDto] = {
    // memoize only builds a cached effect: no service call runs here. Each one runs the first time
    // a DTO field needs it, and at most once across all fields that share it.
    for {
      // We use a lot ZIO memoize to avoid calling the same effect multiple times
      committedOffset <-
        consumerGroupService.getConsumerGroupCommittedOffset(consumerGroup.name, cluster).memoize

      // Find listened partitions from the committed offset and the consumer group assignments
      consumerGroupListenedPartitions <-
        committedOffset
          .flatMap(committedOffset =>
            consumerGroupService.getConsumerGroupListenedPartitions(consumerGroup, committedOffset.keySet)
          )
          .memoize

      // Find consumer group offset info (for instance per topic per partition)
      offsetInfo <-
        committedOffset
          .flatMap(committedOffset =>
            consumerGroupService.getConsumerGroupOffsetInfo(consumerGroup, committedOffset, cluster)
          )
          .memoize
      // Bound with = and not memoized, so every evaluation reruns the per-member computation; only
      // the offsetInfo it reads is cached.
      offsetInfoPerMember = offsetInfo
                              .flatMap(offsetInfo =>
                                consumerGroupService.getConsumerGroupOffsetInfoPerMember(offsetInfo, consumerGroup)
                              )
    } yield ConsumerGroupInfoDto.fromConsumerGroupAndAssignment(
      cluster.id,
      consumerGroup,
      consumerGroupListenedPartitions,
      offsetInfo,
      offsetInfoPerMember
    )
  }

  /** Get a [[ConsumerGroupInfoDto]] from a cached consumer group; coordinator, partition assignor and
   * per-partition offsets are not available from the cache.
   */
  def forConsumerGroupCache(cluster: KafkaCluster, consumerGroup: ConsumerGroupCache): ConsumerGroupInfoDto = {
    // Members without a member id are skipped
    val members = consumerGroup.members
      .flatMap { member =>
        // The member list and membersSize both filter on memberId, so the two always agree.
        member.memberId.map(memberId =>
          ConsumerGroupMember(
            MemberId.unsafe(memberId),
            member.clientId.map(ClientId.unsafe),
            member.groupInstanceId.map(GroupInstanceId.unsafe),
            member.assignments.map(tp =>
              io.alrelin.devtools.api.common.model.TopicPartition(
                io.alrelin.devtools.api.common.types.cluster.TopicName.unsafe(tp.topic),
                io.alrelin.devtools.api.common.types.cluster.PartitionId.unsafe(tp.partition)
              )
            ),
            member.host.map(HostName.unsafe)
          )
        )
      }
    // This takes every member's assignments, including those of members skipped above. The set
    // removes a partition listed under more than one member.
    val listenedPartitions = consumerGroup.members
      .flatMap(m => m.assignments)
      .map(tp =>
        io.alrelin.devtools.api.common.model.TopicPartition(
          io.alrelin.devtools.api.common.types.cluster.TopicName.unsafe(tp.topic),
          io.alrelin.devtools.api.common.types.cluster.PartitionId.unsafe(tp.partition)
        )
      )
      .toSet
    // Topics come from the deduplicated partitions. For example, {(a,0),(a,1),(b,0)} gives [a, b].
    val listenedTopics = listenedPartitions
      .map(tp => tp.topic)
      .toList
      .sorted
    // Assignments without a lag add nothing, and a group with no assignments has a lag of 0.
    val overallLag = LongNatural.unsafe(consumerGroup.members.flatMap(m => m.assignments).flatMap(tp => tp.lag).sum)

    // The id joins the cluster id and the group name with a dot, e.g. "c1" and "g" give "c1.g".
    // Every listed field is already computed and wrapped with ZIO.succeed, so nothing is deferred
    // here.
    ConsumerGroupInfoDto(
      _id = cluster.id.toString + "." + consumerGroup.consumerGroup,
      name = ConsumerGroupName.unsafe(consumerGroup.consumerGroup),
      state = io.alrelin.devtools.api.core.model.ConsumerGroupState.withName(consumerGroup.state),
      coordinator = None,
      partitionAssignor = None,
      members = members,
      membersSize = Natural.unsafe(consumerGroup.members.count(_.memberId.isDefined)),
      listenedTopicPartitions = ZIO.succeed(
        listenedPartitions.toList
          .sortBy(tp => (tp.topic, tp.partition))
      ),
      listenedTopics = ZIO.succeed(listenedTopics),
      listenedTopicPartitionsSize = ZIO.succeed(Natural.unsafe(listenedPartitions.size)),
      listenedTopicsSize = ZIO.succeed(Natural.unsafe(listenedTopics.size)),
      offsetPerPartition = ZIO.succeed(List.empty),
      overallLag = ZIO.succeed(overallLag),
      numberOfPartitionWithoutCommittedOffset = ZIO.succeed(
        Natural.unsafe(
          consumerGroup.members
            .flatMap(m => m.assignments)
            .map(tp => tp.currentOffset)
            .count(offset => offset.isEmpty)
        )
      )
    )
  }
}

object ConsumerGroupInfoDtoFactory {

  /** ZLayer to provide a [[ConsumerGroupInfoDtoFactory]] from a [[ConsumerGroupService]] service.
    */
  val layer: URLayer[ConsumerGroupService, ConsumerGroupInfoDtoFactory] =
    ZLayer.fromFunction(new ConsumerGroupInfoDtoFactory(_))
}
