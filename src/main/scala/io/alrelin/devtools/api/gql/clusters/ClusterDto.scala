/*
 * Builds the GraphQL view of one Kafka cluster for a given user, where every field except the
 * definition is a deferred query or effect that runs only when that field is requested. `fromCore`
 * defines one topic-loading query, filtered to topics the user may describe, and derives every
 * count field from it. The minimal topic list loads names only and attaches tags in a separate
 * step. Single-topic lookup checks the user's permission before fetching anything.
 */
package io.alrelin.devtools.api.gql.clusters

import io.alrelin.admin.domain.models
import io.alrelin.core.domain.auth.ApiCaller.User
import io.alrelin.core.domain.cluster.KafkaCluster
import io.alrelin.core.service.platform.PlatformPermission.KafkaTopicsDescribe
import io.alrelin.core.service.platform.{Check, PlatformPermissionService, Resource}
import io.alrelin.devtools.api.Server.ApiRIO
import io.alrelin.devtools.api.common.LanguageExtensions.*
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.common.types.primitives.Natural
import io.alrelin.devtools.api.core.model
import io.alrelin.devtools.api.core.queries.{ClusterQueries, TopicQueries}
import io.alrelin.devtools.api.core.service.{ClusterService, TopicService}
import io.alrelin.devtools.api.gql.ErrorInfo.{ZIOErrInfoOpts, ZQueryErrInfoOpts}
import io.alrelin.devtools.api.gql.ErrorInfoEncoder.given
import io.alrelin.devtools.api.gql.acl.AclDto
import io.alrelin.devtools.api.gql.brokers.BrokersDto
import io.alrelin.devtools.api.gql.consumergroups.ConsumerGroupsDto
import io.alrelin.devtools.api.gql.schemaregistry.SchemaRegistryDto
import io.alrelin.devtools.api.gql.topics.{MinimalTopicDto, TopicDto}
import io.alrelin.devtools.api.gql.views.ViewDto
import io.alrelin.devtools.api.gql.{ApiSchema, ErrorInfo}
import zio.ZIO
import zio.query.ZQuery
import zio.prelude.*

final case class ClusterDto(
    definition: ClusterDefinitionDto,
    topicCount: ZQuery[TopicService & PlatformPermissionService, ErrorInfo, Int],
    partitionCount: ZQuery[TopicService & PlatformPermissionService, ErrorInfo, Int],
    underReplicatedPartitionCount: ZQuery[TopicService & PlatformPermissionService, ErrorInfo, Int],
    withoutLeaderPartitionCount: ZQuery[TopicService & PlatformPermissionService, ErrorInfo, Int],
    belowMinimumInSyncReplicasPartitionCount: ZQuery[TopicService & PlatformPermissionService, ErrorInfo, Int],
    minimalTopics: ZQuery[
      TopicService & ClusterService & PlatformPermissionService,
      ErrorInfo,
      List[MinimalTopicDto]
    ],
    topic: TopicName => ApiRIO[TopicService, Option[TopicDto]]
)

object ClusterDto extends ApiSchema[
      ClusterService
        & TopicDto.Env
        & BrokersDto.Env
        & ConsumerGroupsDto.Env
        & AclDto.Env
        & SchemaRegistryDto.Env
        & ViewDto.Env
    ]:
  /**
   * Yields zero whenever the cluster has a Confluent placement constraint, without looking at the
   * topics. Otherwise it sums flagged partitions over all topics, so topics with 1 and 2
   * under-replicated partitions give 3.
   */
  private[api] def underReplicatedPartitionCount(
      cluster: KafkaCluster,
      allTopics: List[model.Topic]
  ): Natural =
    if cluster.hasConfluentPlacementConstraint then Natural.zero
    else Natural.unsafe(allTopics.sumBy(_.partitions.count(_.isUnderReplicated)))

  private[api] def withoutLeaderPartitionCount(
      allTopics: List[model.Topic]
  ): Natural =
    // Counts partitions whose leader is absent, summed over all topics; for example, three
    // leaderless partitions in one topic and none elsewhere give 3.
    Natural.unsafe(allTopics.sumBy(_.partitions.count(_.leader.isEmpty)))

  /**
   * Total partition count across all topics; two topics with 6 and 4 partitions give 10.
   */
  private[api] def partitionCount(
      allTopics: List[model.Topic]
  ): Natural = Natural.unsafe(allTopics.sumBy(_.partitions.size))

  def fromCore(user: User, cluster: KafkaCluster, certificates: List[models.Certificate]): ClusterDto =
    // Loads full topic models from the brokers, then keeps only those on which the user holds
    // KafkaTopicsDescribe. Each topic is checked as a resource keyed by its name and the cluster
    // id rendered as a string. All five count fields are built on this one query value.
    val allTopics =
      for
        unfilteredTopics <- TopicQueries.allTopics(cluster.toBrokerConnectionParams(certificates))
        topics <- ZQuery.fromZIO(
          ZIO.serviceWithZIO[PlatformPermissionService](
            _.filterResourcesWithPermissions(
              cluster.organizationId,
              user.userEmail,
              unfilteredTopics,
              Set(KafkaTopicsDescribe),
              topic => Resource.Topic(topic.name, Some(cluster.id.toString))
            )
          )
        )
      yield topics

    // Works from topic names alone, so it does not need the full topic models that the count
    // fields use.
    val minimalTopics =
      for
        topicNames <- TopicQueries.allTopicNames(cluster.toBrokerConnectionParams(certificates))
        authorizedTopicNames <- ZQuery.fromZIO(
          ZIO.serviceWithZIO[PlatformPermissionService](
            _.filterResourcesWithPermissions(
              cluster.organizationId,
              user.userEmail,
              topicNames,
              Set(KafkaTopicsDescribe),
              topicName => Resource.Topic(topicName, Some(cluster.id.toString))
            )
          )
        )
        // The tag lookup needs a NonEmptySet, so it is skipped when no names are authorised and an
        // empty map stands in. Because tags is bound with `=`, it is a query value that each topic
        // maps over below, not a fetched result. Names are sorted before the DTOs are built, and a
        // topic with no tag entry gets an empty Vector.
        tags = NonEmptySet.fromIterableOption(authorizedTopicNames) match
          case Some(names) => ClusterQueries.allTopicsTags(user.organizationId, user.userEmail, cluster.id, names)
          case None        => ZQuery.succeed(Map.empty)
      yield authorizedTopicNames.sorted.map(topicName =>
        MinimalTopicDto.fromCore(
          cluster.id,
          topicName,
          tags.map(_.getOrElse(topicName, Vector.empty))
        )
      )

    // Each field's errors are converted to ErrorInfo through `.errorInfo`. The below-minimum-ISR
    // count passes the filtered topics on to TopicService instead of computing the number locally.
    ClusterDto(
      definition = ClusterDefinitionDto.fromCore(cluster),
      topicCount = allTopics.map(_.size).errorInfo,
      partitionCount = allTopics.map(ClusterDto.partitionCount).errorInfo,
      underReplicatedPartitionCount = allTopics.map(ClusterDto.underReplicatedPartitionCount(cluster, _)).errorInfo,
      withoutLeaderPartitionCount = allTopics.map(ClusterDto.withoutLeaderPartitionCount).errorInfo,
      belowMinimumInSyncReplicasPartitionCount = allTopics
        .flatMap(ts =>
          ZQuery.serviceWithZIO[TopicService](_.belowMinimumInSyncReplicasPartitionCount(cluster.toBrokerConnectionParams(certificates), ts))
        )
        .errorInfo,
      minimalTopics = minimalTopics.errorInfo,
      topic = (topicName: TopicName) =>
        for
          _ <- Check
            .that(User(user.userEmail, user.organizationId))
            .hasPermission(KafkaTopicsDescribe)
            .onResource(Resource.Topic(topicName, Some(cluster.id.toString)))
            .hasAllPermissionsOrFail
            .errorInfo
          topicDto <- ZIO
            .serviceWithZIO[TopicService](
              _.topic(cluster.toBrokerConnectionParams(certificates), topicName)
                .flatMap(_.forEach(TopicDto.fromCore(user.userEmail, cluster, certificates)(_)))
            )
            .errorInfo
        yield topicDto
    )

  /**
   * Derives the GraphQL schema from the case class; `lazy` defers the derivation until the given
   * is first used.
   */
  lazy given SchemaR[ClusterDto] = gen
