/*
 * Turns a core Kafka topic into a GraphQL-facing DTO whose cheap fields are filled in directly and
 * whose costly fields are left as effects or queries that run only when executed. fromCore first
 * sets up memoized broker lookups for beginning offsets, end offsets and partition sizes. It then
 * passes those shared handles both to the topic-level statistics and to every PartitionDto, so
 * they draw on one fetch. Each remaining field wraps one service or query call, with its failures
 * passed through errorInfo.
 */
package io.alrelin.devtools.api.gql.topics

import io.alrelin.admin.domain.models.Certificate
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.cluster.KafkaCluster
import io.alrelin.core.domain.values.Email
import io.alrelin.devtools.api.Server.ApiRIO
import io.alrelin.devtools.api.common.LanguageExtensions.mapC
import io.alrelin.devtools.api.common.types.cluster.{ConsumerGroupName, DiskUsage, ReplicationFactor, TopicName}
import io.alrelin.devtools.api.common.types.primitives.Natural
import io.alrelin.devtools.api.core.model.*
import io.alrelin.devtools.api.core.queries.TopicQueries
import io.alrelin.devtools.api.core.service.{ClusterService, ConsumerGroupService, TopicService, ViewService}
import io.alrelin.devtools.api.gql.ErrorInfo.{ZIOErrInfoOpts, ZQueryErrInfoOpts}
import io.alrelin.devtools.api.gql.views.ViewDto
import io.alrelin.devtools.api.gql.{ApiSchema, ErrorInfo}
import io.alrelin.devtools.api.gql.tags.TagDto
import zio.prelude.*
import zio.prelude.newtypes.Sum
import zio.query.ZQuery
import zio.{UIO, ZIO}

/**
 * The id, name, replication factor, partition count and partitions are plain values. Every other
 * field is an unexecuted ZIO or ZQuery that needs the service named in its type.
 */
final case class TopicDto(
    _id: String,
    name: TopicName,
    replicationFactor: ReplicationFactor,
    partitionCount: Natural,
    spread: ApiRIO[TopicService, Double],
    recordStats: ApiRIO[TopicService, TopicRecordStats],
    size: ApiRIO[TopicService, Option[DiskUsage]],
    consumersStats: ApiRIO[ConsumerGroupService, ConsumerGroupStats],
    consumerGroupsNames: ApiRIO[ConsumerGroupService, List[ConsumerGroupName]],
    config: ApiRIO[TopicService, Option[TopicConfigs]],
    partitions: List[PartitionDto],
    minInSync: ZQuery[TopicService, ErrorInfo, Option[Int]],
    isCompacted: ZQuery[TopicService, ErrorInfo, Option[Boolean]],
    tags: ApiRIO[ClusterService, Vector[TagDto]],
    views: TopicViewArgs => ApiRIO[ViewService, List[ViewDto]],
    subjects: ApiRIO[Any, Option[TopicSubjectsOrSchemasDto]]
)

/**
 * The environment is the union of every service the DTO's effect fields require, so the derived
 * schema can resolve any of them.
 */
object TopicDto extends ApiSchema[TopicService & ConsumerGroupService & ClusterService & ViewService & TopicSubjectsOrSchemasDto.Env]:

  given SchemaR[TopicDto] = customSchema.gen

  /**
   * A cluster "c1" and topic "orders" give "c1.orders".
   */
  def _id(clusterId: ClusterId, topicName: TopicName): String = s"$clusterId.$topicName"

  def fromCore(userEmail: Email, cluster: KafkaCluster, certificates: List[Certificate] )(topic: Topic): UIO[TopicDto] = {
    val topicId = _id(cluster.id, topic.name)
    // memoize yields an effect that, when run, returns a handle that performs the broker call at
    // most once and replays the cached result, including a cached failure. Converting the
    // partition list to a NonEmptySet drops any duplicate partitions before the request.
    val memoizedBeginningOffsets = ZIO
      .serviceWithZIO[TopicService](_.beginningOffsets(cluster.toBrokerConnectionParams(certificates), NonEmptySet.fromNonEmptyList(topic.topicPartitions)))
      .memoize
    val memoizedEndOffsets = ZIO
      .serviceWithZIO[TopicService](_.endOffsets(cluster.toBrokerConnectionParams(certificates), NonEmptySet.fromNonEmptyList(topic.topicPartitions)))
      .memoize
    val memoizedPartitionsSize = ZIO.serviceWithZIO[TopicService](_.partitionsSize(cluster.toBrokerConnectionParams(certificates), topic)).memoize

    (memoizedBeginningOffsets zip memoizedEndOffsets zip memoizedPartitionsSize).map { case (beginningOffsets, endOffsets, partitionsSize) =>
      val replicationFactor = topic.replicationFactor
      val numberOfPartitions = topic.numberOfPartitions
      val spreadEffect =
        ZIO.serviceWithZIO[TopicService](_.spread(cluster.toBrokerConnectionParams(certificates), topic)).errorInfo

      // Runs both offset handles in parallel. If another field has already run either handle, that
      // handle returns its cached result instead of calling the broker again.
      val recordStatsEffect = (beginningOffsets <&> endOffsets)
        .map { case (begins, ends) =>
          TopicRecordStats.from(topic.topicPartitions, begins, ends)
        }
        .errorInfo

      val sizeEffect =
        // Sums the per-partition sizes through the Sum newtype, so sizes 10 and 20 give Some(30).
        // An empty collection gives None.
        partitionsSize
          .map(_.reduceMapOption(Sum(_)))
          .errorInfo

      val consumersStatsEffect = ZIO.serviceWithZIO[ConsumerGroupService](_.topicConsumersStats(cluster, topic)).errorInfo
      val consumerGroupsNamesEffect =
        ZIO.serviceWithZIO[ConsumerGroupService](_.topicConsumerGroupNames(cluster, topic)).errorInfo
      val configEffect = ZIO.serviceWithZIO[TopicService](_.config(cluster.toBrokerConnectionParams(certificates), topic.name)).errorInfo

      // Each partition gets the same memoized handles, so per-partition offsets and sizes reuse
      // the topic-level fetch.
      val partitions = topic.topicPartitions.map(
        PartitionDto.fromCore(
          topic,
          topicId,
          beginningOffsets,
          endOffsets,
          partitionsSize
        )
      )

      val minInSync = TopicQueries.getMinInSync(cluster.toBrokerConnectionParams(certificates), topic.name).errorInfo
      val isCompacted = TopicQueries.getIsCompacted(cluster.toBrokerConnectionParams(certificates), topic.name).errorInfo

      val tags: ApiRIO[ClusterService, Vector[TagDto]] =
        ZIO.serviceWithZIO[ClusterService](_.topicTags(cluster.organizationId, userEmail, cluster.id, topic.name).mapC(TagDto.fromCore)).errorInfo

      // This is a function rather than an effect because the view kind comes from the caller's
      // arguments. Each call builds a new, unshared effect.
      val views = (args: TopicViewArgs) =>
        ZIO.serviceWithZIO[ViewService](_.list(userEmail, cluster.id, topic.name, args.kind).mapC(ViewDto.fromCore)).errorInfo

      // Traversing the Option means a cluster without a schema registry yields None, and one with
      // a registry yields Some of the built DTO.
      val subjects: ApiRIO[Any, Option[TopicSubjectsOrSchemasDto]] = cluster.schemaRegistry.forEach {
        schemaRegistryWithId =>
          ZIO.succeed(TopicSubjectsOrSchemasDto.fromCore(schemaRegistryWithId.schemaRegistry, topic.name, cluster.organizationId))
      }
      TopicDto(
        _id = topicId,
        name = topic.name,
        replicationFactor = replicationFactor,
        partitionCount = numberOfPartitions,
        spread = spreadEffect,
        recordStats = recordStatsEffect,
        size = sizeEffect,
        consumersStats = consumersStatsEffect,
        consumerGroupsNames = consumerGroupsNamesEffect,
        config = configEffect,
        partitions = partitions,
        minInSync = minInSync,
        isCompacted = isCompacted,
        tags = tags,
        views = views,
        subjects = subjects
      )
    }
  }
