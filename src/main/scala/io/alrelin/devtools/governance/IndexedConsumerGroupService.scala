/*
 * Wraps another ConsumerGroupService and answers getConsumerGroups from an indexed snapshot held
 * by KafkaCacheService, while every other operation goes straight to the wrapped live service. A
 * getConsumerGroups call first passes through useGovernanceIfFresh, which loads the cluster's
 * snapshot and picks the live query or the snapshot path depending on its age. On the snapshot
 * path, cached entries for the requested names are converted with convertCacheToConsumerGroup.
 * Only names absent from the snapshot are then fetched live, and both parts are merged under the
 * snapshot's index time. The class holds no mutable state, so each call reads the snapshot afresh.
 */
package io.alrelin.devtools.governance

import io.alrelin.metadata.api.models.ConsumerGroupCacheResponse
import io.alrelin.core.domain.auth.ApiCaller.User
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.cluster.KafkaCluster
import io.alrelin.devtools.api.common.CacheData
import io.alrelin.devtools.api.common.types.cluster.{
  ClientId,
  ConsumerGroupName,
  GroupInstanceId,
  HostName,
  Offset,
  PartitionId,
  TopicName
}
import io.alrelin.devtools.api.common.model.TopicPartition
import io.alrelin.devtools.api.core.model
import io.alrelin.devtools.api.core.model.{
  ConsumerGroup,
  ConsumerGroupListenedPartitions,
  ConsumerGroupOffsetsInfo,
  ConsumerGroupOffsetsInfoPerMember,
  ConsumerGroupState,
  ConsumerGroupStats,
  Topic
}
import io.alrelin.devtools.api.core.model.consumergroup.{
  OffsetCreationSpecification,
  OffsetResetSpecification,
  TopicPartitionSelection
}
import io.alrelin.devtools.api.core.service.ConsumerGroupService
import io.alrelin.metadata.api.KafkaCacheService
import io.alrelin.metadata.api.models.ConsumerGroupCache
import zio.prelude.NonEmptySet
import zio.{Duration, Task, URLayer, ZIO, ZLayer, durationInt}

/**
 * maxStale is the oldest index age that is still served; the companion layer fixes it at five
 * minutes.
 */
final class IndexedConsumerGroupService(
  consumerGroupService: ConsumerGroupService,
  kafkaCacheService: KafkaCacheService,
  maxStale: Duration
) extends ConsumerGroupService {

  // Runs the live query when no index exists or the index is older than maxStale, otherwise uses the index.
  private def useGovernanceIfFresh[T](
    organizationId: OrganizationId,
    clusterId: ClusterId,
    query: Task[T]
  )(
    f: ConsumerGroupCacheResponse => Task[T]
  ) = {
    // The snapshot is looked up on every call, and query is a lazy Task, so the live service is
    // only contacted on the branch that returns it.
    kafkaCacheService.getClusterGroups(organizationId, clusterId).flatMap {
      case None => query
      case Some(response) =>
        // With maxStale of five minutes, the check is whether now minus five minutes lies after
        // lastIndexTime. An index built six minutes ago makes that true and runs the live query;
        // one built four minutes ago makes it false and calls f. An index exactly five minutes old
        // is not "after", so it is still used.
        ZIO
          .ifZIO(
            ZIO
              .clockWith(_.instant)
              .map(instant => instant.minusMillis(maxStale.toMillis).isAfter(response.lastIndexTime))
          )(onFalse = f(response), onTrue = query)

    }
  }

  /**
   * Members whose memberId is None are dropped by the flatMap rather than failing the conversion.
   * The state string is looked up by name. coordinator and partitionAssignor are always None, so
   * groups served from the index carry neither.
   */
  private def convertCacheToConsumerGroup(consumerGroupCache: ConsumerGroupCache): ConsumerGroup =
    ConsumerGroup(
      name = consumerGroupCache.consumerGroup,
      state = ConsumerGroupState.withName(consumerGroupCache.state),
      members = consumerGroupCache.members.flatMap(member =>
        member.memberId.map(memberId =>
          model.ConsumerGroupMember(
            memberId = memberId,
            clientId = ClientId.unsafeAll(member.clientId),
            groupInstanceId = GroupInstanceId.unsafeAll(member.groupInstanceId),
            assignments = member.assignments.map(assignment =>
              TopicPartition(TopicName.unsafe(assignment.topic), PartitionId.unsafe(assignment.partition))
            ),
            host = HostName.unsafeAll(member.host)
          )
        )
      ),
      coordinator = None,
      partitionAssignor = None
    )

  /**
   * Delegates unchanged to the wrapped service; like every override except getConsumerGroups, it
   * never consults the index.
   */
  override def topicConsumersStats(cluster: KafkaCluster, topic: Topic): Task[ConsumerGroupStats] =
    consumerGroupService.topicConsumersStats(cluster, topic)

  override def topicConsumerGroupNames(cluster: KafkaCluster, topic: Topic): Task[List[ConsumerGroupName]] =
    consumerGroupService.topicConsumerGroupNames(cluster, topic)

  override def allConsumerGroupNames(cluster: KafkaCluster): Task[List[ConsumerGroupName]] =
    consumerGroupService.allConsumerGroupNames(cluster)

  override def allConsumerGroups(cluster: KafkaCluster): Task[List[ConsumerGroup]] =
    consumerGroupService.allConsumerGroups(cluster)

  override def doesConsumerGroupExist(
    consumerGroupName: ConsumerGroupName,
    cluster: KafkaCluster
  ): Task[Boolean] =
    consumerGroupService.doesConsumerGroupExist(consumerGroupName, cluster)

  override def getConsumerGroup(consumerGroupName: ConsumerGroupName, cluster: KafkaCluster): Task[Option[ConsumerGroup]] =
    consumerGroupService.getConsumerGroup(consumerGroupName, cluster)

  override def getConsumerGroups(
    consumerGroupNames: Set[ConsumerGroupName],
    cluster: KafkaCluster
  ): Task[CacheData[List[ConsumerGroup]]] =
    // The fallback query passed here asks the live service for the full requested set, not just
    // the missing names.
    useGovernanceIfFresh(cluster.organizationId, cluster.id, consumerGroupService.getConsumerGroups(consumerGroupNames, cluster)) {
      response =>
        {
          val indexedConsumerGroups =
            // Only snapshot entries whose name was requested survive, and they keep the snapshot's
            // order.
            response.groups.filter(groupCache => consumerGroupNames.contains(groupCache.consumerGroup)).map(convertCacheToConsumerGroup)
          // Example: requesting {a, b, c} against a snapshot holding a and c leaves {b} missing,
          // so only b is fetched live.
          val missingGroups = consumerGroupNames.filterNot(consumerGroupName =>
            indexedConsumerGroups.exists(_.name == consumerGroupName)
          )
          // An empty request also lands here, giving an empty list stamped with the index time and
          // no live call.
          if (missingGroups.isEmpty) {
            ZIO.succeed(CacheData(indexedConsumerGroups, response.lastIndexTime))
          } else {
            // Live results are prepended to the indexed ones, and the whole result is stamped with
            // lastIndexTime even though part of it is fresh. A failure of this live call fails the
            // entire request, with no partial result.
            consumerGroupService
              .getConsumerGroups(missingGroups, cluster)
              .map(liveConsumerGroups =>
                CacheData(liveConsumerGroups.data ::: indexedConsumerGroups, response.lastIndexTime)
              )
          }
        }
    }

  /**
   * The caller supplies the ConsumerGroup here, which may be one built from the index with no
   * coordinator or assignor.
   */
  override def getConsumerGroupListenedPartitions(
    consumerGroup: ConsumerGroup,
    committedOffsetsFor: Set[TopicPartition]
  ): Task[ConsumerGroupListenedPartitions] =
    consumerGroupService.getConsumerGroupListenedPartitions(consumerGroup, committedOffsetsFor)

  override def getConsumerGroupCommittedOffset(
    consumerGroupName: ConsumerGroupName,
    cluster: KafkaCluster
  ): Task[Map[TopicPartition, Offset]] =
    consumerGroupService.getConsumerGroupCommittedOffset(consumerGroupName, cluster)

  override def getConsumerGroupOffsetInfo(
    consumerGroup: ConsumerGroup,
    committedOffsets: Map[TopicPartition, Offset],
    cluster: KafkaCluster
  ): Task[ConsumerGroupOffsetsInfo] =
    consumerGroupService.getConsumerGroupOffsetInfo(consumerGroup, committedOffsets, cluster)

  override def getConsumerGroupOffsetInfoPerMember(
    offsetsInfo: ConsumerGroupOffsetsInfo,
    consumerGroup: ConsumerGroup
  ): Task[ConsumerGroupOffsetsInfoPerMember] = {
    consumerGroupService.getConsumerGroupOffsetInfoPerMember(offsetsInfo, consumerGroup)
  }
  /**
   * Writes go only to the live service and nothing here refreshes the index. After a reset,
   * delete, create or duplicate, getConsumerGroups can keep serving the older snapshot until it is
   * reindexed or exceeds maxStale.
   */
  override def resetOffsets(
    cluster: KafkaCluster,
    userIdentity: User,
    consumerGroupName: ConsumerGroupName,
    topicPartitionSelection: TopicPartitionSelection,
    resetSpecification: OffsetResetSpecification
  ): Task[Unit] = consumerGroupService.resetOffsets(
    cluster = cluster,
    userIdentity = userIdentity,
    consumerGroupName = consumerGroupName,
    topicPartitionSelection = topicPartitionSelection,
    resetSpecification = resetSpecification
  )

  override def resetOffsetsPreview(
    cluster: KafkaCluster,
    consumerGroupName: ConsumerGroupName,
    topicPartitionSelection: TopicPartitionSelection,
    resetSpecification: OffsetResetSpecification
  ): Task[Map[TopicPartition, Offset]] = consumerGroupService.resetOffsetsPreview(
    cluster = cluster,
    consumerGroupName = consumerGroupName,
    topicPartitionSelection = topicPartitionSelection,
    resetSpecification = resetSpecification
  )

  override def deleteConsumerGroups(
    cluster: KafkaCluster,
    userIdentity: User,
    consumerGroupNames: NonEmptySet[ConsumerGroupName]
  ): Task[Unit] = consumerGroupService.deleteConsumerGroups(
    cluster = cluster,
    userIdentity = userIdentity,
    consumerGroupNames = consumerGroupNames
  )

  override def createConsumerGroup(
    cluster: KafkaCluster,
    userIdentity: User,
    consumerGroupName: ConsumerGroupName,
    topics: NonEmptySet[TopicName],
    offsetCreationSpecification: OffsetCreationSpecification
  ): Task[Unit] = consumerGroupService.createConsumerGroup(
    cluster = cluster,
    userIdentity = userIdentity,
    consumerGroupName = consumerGroupName,
    topics = topics,
    offsetCreationSpecification = offsetCreationSpecification
  )

  /**
   * The returned group comes from the wrapped service, not from the index, so it reflects the
   * creation at once.
   */
  override def createAndGetConsumerGroup(
    cluster: KafkaCluster,
    userIdentity: User,
    consumerGroupName: ConsumerGroupName,
    topics: NonEmptySet[TopicName],
    offsetCreationSpecification: OffsetCreationSpecification
  ): Task[Option[ConsumerGroup]] = consumerGroupService.createAndGetConsumerGroup(
    cluster = cluster,
    userIdentity = userIdentity,
    consumerGroupName = consumerGroupName,
    topics = topics,
    offsetCreationSpecification = offsetCreationSpecification
  )

  override def duplicateConsumerGroup(
    cluster: KafkaCluster,
    userIdentity: User,
    consumerGroupToDuplicate: ConsumerGroupName,
    newName: ConsumerGroupName
  ): Task[Unit] = consumerGroupService.duplicateConsumerGroup(
    cluster = cluster,
    userIdentity = userIdentity,
    consumerGroupToDuplicate = consumerGroupToDuplicate,
    newName = newName
  )

  /**
   * As with creation, the duplicated group is read through the live service rather than the index.
   */
  override def duplicateAndGetConsumerGroup(
    cluster: KafkaCluster,
    userIdentity: User,
    consumerGroupToDuplicate: ConsumerGroupName,
    newName: ConsumerGroupName
  ): Task[Option[ConsumerGroup]] = consumerGroupService.duplicateAndGetConsumerGroup(
    cluster = cluster,
    userIdentity = userIdentity,
    consumerGroupToDuplicate = consumerGroupToDuplicate,
    newName = newName
  )

  override def rebalance(cluster: KafkaCluster, userIdentity: User, consumerGroupName: ConsumerGroupName): Task[Unit] =
    consumerGroupService.rebalance(
      cluster = cluster,
      userIdentity = userIdentity,
      consumerGroupName = consumerGroupName
    )
}

object IndexedConsumerGroupService {
  /**
   * The staleness threshold is fixed here, not taken from configuration. Construction cannot fail
   * because the layer only wires the two services together.
   */
  val layer: URLayer[ConsumerGroupService & KafkaCacheService, ConsumerGroupService] =
    ZLayer.fromFunction((consumerGroupService: ConsumerGroupService, kafkaCacheService: KafkaCacheService) =>
      new IndexedConsumerGroupService(consumerGroupService, kafkaCacheService, 5.minutes)
    )
}
