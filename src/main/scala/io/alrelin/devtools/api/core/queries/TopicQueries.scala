/*
 * Wraps Kafka topic lookups as ZIO Query values so that equal requests within one query run are
 * served from the query cache. Each public query builds a case-class request from Requests and
 * resolves it through a named data source in Datasources. Most data sources call TopicService,
 * while the min-in-sync and compaction sources derive their answer from an already fetched topic
 * config through KafkaAdminClient. The broker counts chain allTopicNames, allTopics and replicas,
 * then filter the flattened replica list.
 */
package io.alrelin.devtools.api.core.queries

import io.alrelin.devtools.api.common.model.BrokerConnectionParams
import io.alrelin.devtools.api.common.types.cluster.{NodeId, TopicName}
import io.alrelin.devtools.api.common.types.primitives._
import io.alrelin.devtools.api.core.adapters.KafkaAdminClient
import io.alrelin.devtools.api.core.model.{Node, SyncStatus, Topic, TopicConfigs}
import io.alrelin.devtools.api.core.service.TopicService
import zio.prelude._
import zio.query._
import zio.ZIO

object TopicQueries {

  import Requests._

  /** Queries */
  def getMinInSync(brokerConnectionParams: BrokerConnectionParams, topicName: TopicName): ZQuery[TopicService, Throwable, Option[Int]] = for {
    config <- getConfig(brokerConnectionParams, topicName)
    // A topic without config yields None with no further request; otherwise the min in-sync value
    // is read from that config.
    minInSync <- config.fold[ZQuery[TopicService, Throwable, Option[Int]]](ZQuery.succeed(None))(c => ZQuery.fromRequest(GetMinInSync(c))(Datasources.minInSync))
  } yield minInSync

  def getIsCompacted(brokerConnectionParams: BrokerConnectionParams, topicName: TopicName): ZQuery[TopicService, Throwable, Option[Boolean]] = for {
    config <- getConfig(brokerConnectionParams, topicName)
    // GetIsCompacted returns a plain Boolean, so it is wrapped in Some to fit the Option result; a
    // missing config gives None.
    isCompacted <- config.fold[ZQuery[TopicService, Throwable, Option[Boolean]]](ZQuery.succeed(None))(c => ZQuery.fromRequest(GetIsCompacted(c))(Datasources.isCompacted).map(Some(_)))
  } yield isCompacted

  /** Get topic name of all topics of the cluster */
  def allTopicNames(brokerConnectionParams: BrokerConnectionParams): RQuery[TopicService, List[TopicName]] =
    ZQuery.fromRequest(TopicNames(brokerConnectionParams))(Datasources.topicNames)

  /** Get all the Topics of the cluster */
  def allTopics(brokerConnectionParams: BrokerConnectionParams): RQuery[TopicService, List[Topic]] = for {
    topicNames <- allTopicNames(brokerConnectionParams)
    // An empty name list makes fromIterableOption return None, so an empty cluster yields an empty
    // list and no DescribeTopics request is sent. The result list follows the order of the
    // returned map's values.
    topics <- NonEmptySet.fromIterableOption(topicNames).fold[RQuery[TopicService, List[Topic]]](ZQuery.succeed(List.empty))(topicsNameSet =>
      ZQuery.fromRequest(DescribeTopics(topicsNameSet, brokerConnectionParams))(Datasources.topicDescription).map(topics => topics.values.toList)
    )
  } yield topics

  /**
   * Yields one (node, status) pair per replica of every partition of every topic; for example, 2
   * topics with 3 partitions of 3 replicas each give 18 pairs.
   */
  def replicas(brokerConnectionParams: BrokerConnectionParams): RQuery[TopicService, List[(Node, SyncStatus)]] = for {
    topics <- allTopics(brokerConnectionParams)
  } yield topics.flatMap(_.partitions).flatMap(_.replicas)

  /** Get the number of replicas on the given broker */
  def replicasOfBroker(brokerId: NodeId, brokerConnectionParams: BrokerConnectionParams): RQuery[TopicService, Natural] = replicas(brokerConnectionParams)
    .map(replicas => Natural.unsafe(replicas.count(_._1.id == brokerId)))

  /** Get the number of under-replicated partitions (= partitions with at least one out-of-sync replica) on the given broker */
  def underReplicatedPartitions(brokerId: NodeId, brokerConnectionParams: BrokerConnectionParams): RQuery[TopicService, Natural] = replicas(brokerConnectionParams)
    .map(replicas => Natural.unsafe(replicas.count {
      // Counts pairs hosted on brokerId whose status is NotInSync; a count is never negative, so
      // Natural.unsafe is never given a negative value.
      case (node, syncStatus) => node.id == brokerId && syncStatus == SyncStatus.NotInSync
    }))

  /**
   * Shared by getMinInSync and getIsCompacted; both build an equal GetConfig, so a run asking for
   * both fetches the config once.
   */
  private def getConfig(brokerConnectionParams: BrokerConnectionParams, topicName: TopicName): ZQuery[TopicService, Throwable, Option[TopicConfigs]] =
    ZQuery.fromRequest(GetConfig(brokerConnectionParams, topicName))(Datasources.config)

  /**
   * Datasources are used to query data
   */
  private object Datasources {
    val config: DataSource[TopicService, GetConfig] =
      // The string names the data source, and each request is resolved by its own TopicService
      // call.
      DataSource.fromFunctionZIO("kafka-topic-config") { request =>
        ZIO.serviceWithZIO[TopicService](_.config(request.brokerConnectionParams, request.topicName))
      }

    /**
     * Needs no environment: the value is computed purely from the config's key-value option map.
     */
    val minInSync: DataSource[Any, GetMinInSync] =
      DataSource.fromFunction("kafka-min-in-sync") { request =>
        KafkaAdminClient.minInSyncReplicas(request.config.asKeyValueOptionMap)
      }

    val isCompacted: DataSource[Any, GetIsCompacted] =
      DataSource.fromFunction("kafka-is-compacted") { request =>
        KafkaAdminClient.isCompacted(request.config.asKeyValueOptionMap)
      }

    val topicDescription: DataSource[TopicService, DescribeTopics] =
      DataSource.fromFunctionZIO("topics-description") { request =>
        ZIO.serviceWithZIO[TopicService](_.topics(request.brokerConnectionParams, request.topicNames))
      }

    val topicNames: DataSource[TopicService, TopicNames] =
      DataSource.fromFunctionZIO("topics-names") { request =>
        ZIO.serviceWithZIO[TopicService](_.allTopicNames(request.brokerConnectionParams))
      }
  }

  /**
   * Requests represent the requests that we can make to the data sources defined above
   */
  private object Requests {
    /**
     * Case-class equality on these fields is what lets the query cache match repeated requests.
     */
    final case class GetConfig(brokerConnectionParams: BrokerConnectionParams, topicName: TopicName) extends Request[Throwable, Option[TopicConfigs]]

    final case class GetMinInSync(config: TopicConfigs) extends Request[Nothing, Option[Int]]

    /**
     * The error type Nothing marks this request as one that cannot fail.
     */
    final case class GetIsCompacted(config: TopicConfigs) extends Request[Nothing, Boolean]

    final case class TopicNames(brokerConnectionParams: BrokerConnectionParams) extends Request[Throwable, List[TopicName]]

    /**
     * NonEmptySet keeps a describe request from ever carrying zero topic names.
     */
    final case class DescribeTopics(topicNames: NonEmptySet[TopicName], brokerConnectionParams: BrokerConnectionParams) extends Request[Throwable, Map[TopicName, Topic]]
  }
}
