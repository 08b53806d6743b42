/*
 * Exposes Kafka topic operations as ZIO tasks, each taking the connection parameters of the
 * cluster to act on: listing, describing, creating, deleting and emptying topics, reading and
 * editing configs, growing partitions, reading offsets and measuring disk usage. The live
 * implementation holds no state beyond the injected KafkaClientFactory. Each call that reaches
 * Kafka gets a KafkaAdminClient from the layer that makeCachedAdminClient builds for those
 * parameters, supplied through provideLayer. Most methods only delegate to the admin client.
 * topic, spread, partitionsSize, configDefaultValues and increasePartitions add their own lookups,
 * arithmetic or error mapping on top.
 */
package io.alrelin.devtools.api.core.service

import io.alrelin.devtools.api.common.model.{BrokerConnectionParams, TopicPartition}
import io.alrelin.devtools.api.common.types.cluster._
import io.alrelin.devtools.api.core.adapters.{KafkaAdminClient, KafkaClientFactory}
import io.alrelin.devtools.api.core.model._
import org.apache.kafka.common.errors.{InvalidPartitionsException, UnknownTopicOrPartitionException}
import org.apache.kafka.storage.internals.log.LogConfig
import zio.{Task, URLayer, ZIO, ZLayer}

import scala.collection.immutable.SortedSet
import scala.jdk.OptionConverters.RichOptional
import zio.prelude._

// Abstraction over Kafka
trait TopicService {
  def allTopicNames(brokerConnectionParams: BrokerConnectionParams): Task[List[TopicName]]

  def allTopics(brokerConnectionParams: BrokerConnectionParams): Task[List[Topic]]

  /**
   * The live implementation answers None both when Kafka reports an unknown topic and when the
   * describe result lacks the name.
   */
  def topic(brokerConnectionParams: BrokerConnectionParams, name: TopicName): Task[Option[Topic]]

  def topics(brokerConnectionParams: BrokerConnectionParams, topicNames: NonEmptySet[TopicName]): Task[Map[TopicName, Topic]]

  /**
   * Yields the number of distinct nodes hosting alive replicas of the topic divided by the number
   * of nodes in the cluster.
   */
  def spread(brokerConnectionParams: BrokerConnectionParams, topic: Topic): Task[Double]

  def config(brokerConnectionParams: BrokerConnectionParams, topicName: TopicName): Task[Option[TopicConfigs]]

  def partitionsSize(brokerConnectionParams: BrokerConnectionParams, topic: Topic): Task[Map[TopicPartition, DiskUsage]]

  def createTopic(
    brokerConnectionParams: BrokerConnectionParams,
    topicName: TopicName,
    partitionsCount: PartitionsCount,
    replicationFactor: ReplicationFactor,
    config: TopicConfigs
  ): Task[Unit]

  def deleteTopics(brokerConnectionParams: BrokerConnectionParams, topicNames: NonEmptySet[TopicName]): Task[Unit]

  def emptyTopics(brokerConnectionParams: BrokerConnectionParams, names: NonEmptySet[TopicName]): Task[Unit]

  def emptyPartitions(brokerConnectionParams: BrokerConnectionParams, topicPartitions: NonEmptySet[TopicPartition]): Task[Unit]

  def configDefaultValues(brokerConnectionParams: BrokerConnectionParams): Task[SortedSet[TopicConfigDefaultValue]]

  def updateConfig(brokerConnectionParams: BrokerConnectionParams, topic: TopicName, key: TopicConfigKey, value: TopicConfigValue): Task[Unit]

  def deleteConfig(brokerConnectionParams: BrokerConnectionParams, topic: TopicName, key: TopicConfigKey): Task[Unit]

  /**
   * totalPartitionsCount is the partition count the topic should end up with, not the number of
   * partitions to add.
   */
  def increasePartitions(brokerConnectionParams: BrokerConnectionParams, topic: TopicName, totalPartitionsCount: PartitionsCount): Task[Unit]

  def beginningOffsets(brokerConnectionParams: BrokerConnectionParams, topicPartitions: NonEmptySet[TopicPartition]): Task[BeginningOffsets]

  def endOffsets(brokerConnectionParams: BrokerConnectionParams, topicPartitions: NonEmptySet[TopicPartition]): Task[EndOffsets]

  def belowMinimumInSyncReplicasPartitionCount(brokerConnectionParams: BrokerConnectionParams, topics: List[Topic]): Task[Int]
}

/**
 * Builds the live service from a KafkaClientFactory found in the environment; construction itself
 * cannot fail.
 */
object TopicServiceLive {
  val layer: URLayer[KafkaClientFactory, TopicService] =
    ZLayer.fromFunction((kafkaClientFactory: KafkaClientFactory) => new TopicServiceLive(kafkaClientFactory))

  /**
   * Raised by configDefaultValues when the broker config lookup returns no entry for any cluster
   * node; it carries the node ids that were queried.
   */
  final case class EmptyBrokerConfigList(nodes: List[NodeId]) extends DevtoolsError(PublicErrorMessage("Empty broker config list", s"No broker config found for nodes $nodes"))

  /**
   * Public error for a rejected partition increase; it reuses the cause's message as the detail
   * text and keeps the cause attached.
   */
  final case class InvalidPartitionsCount(cause: Throwable)
    extends DevtoolsError(PublicErrorMessage("Invalid partitions count", cause.getMessage), cause)

}

final class TopicServiceLive(kafkaClientFactory: KafkaClientFactory) extends TopicService {

  override def allTopicNames(brokerConnectionParams: BrokerConnectionParams): Task[List[TopicName]] =
    ZIO
      .serviceWithZIO[KafkaAdminClient](_.listTopics)
      .provideLayer(kafkaClientFactory.makeCachedAdminClient(brokerConnectionParams))

  /**
   * Needs two admin calls in sequence, a listing and then a describe, both on the same admin
   * client instance. The order of the result follows the describe map's values, not the listing
   * order.
   */
  override def allTopics(brokerConnectionParams: BrokerConnectionParams): Task[List[Topic]] =
    (for {
      kafkaAdminClient <- ZIO.service[KafkaAdminClient]
      topicsNames <- kafkaAdminClient.listTopics
      // describeTopics takes a NonEmptySet, so a cluster with no topics skips the describe call
      // and yields an empty list.
      topics <- NonEmptySet
                  .fromIterableOption(topicsNames)
                  .forEach(names => kafkaAdminClient.describeTopics(names).map(_.values.toList))
                  .map(_.getOrElse(List.empty))
    } yield topics)
      .provideLayer(kafkaClientFactory.makeCachedAdminClient(brokerConnectionParams))

  /**
   * Only UnknownTopicOrPartitionException is turned into None; every other failure still fails the
   * task.
   */
  override def topic(brokerConnectionParams: BrokerConnectionParams, topicName: TopicName): Task[Option[Topic]] =
    ZIO
      .serviceWithZIO[KafkaAdminClient](_.describeTopics(NonEmptySet.single(topicName)))
      .map(_.get(topicName))
      .catchSome { case _: UnknownTopicOrPartitionException => ZIO.none }
      .provideLayer(kafkaClientFactory.makeCachedAdminClient(brokerConnectionParams))

  override def topics(brokerConnectionParams: BrokerConnectionParams, topicNames: NonEmptySet[TopicName]): Task[Map[TopicName, Topic]] =
    ZIO
      .serviceWithZIO[KafkaAdminClient](_.describeTopics(topicNames))
      .provideLayer(kafkaClientFactory.makeCachedAdminClient(brokerConnectionParams))

  /**
   * Example: alive replicas on nodes 1, 2, 2 and 3 give 3 distinct nodes; with 4 cluster nodes the
   * result is 3 / 4.0 = 0.75. Replicas that are not alive do not count.
   */
  override def spread(brokerConnectionParams: BrokerConnectionParams, topic: Topic): Task[Double] = {
    ZIO
      .serviceWithZIO[KafkaAdminClient](_.describeClusterNodes)
      .map { clusterNodes =>
        // Count how many nodes are used by the topic
        val numberOfTopicNodes = topic.partitions.toList
          .flatMap(_.aliveReplicas)
          .distinctBy(_.id)
          .length

        // Compute the share of cluster nodes used by the topic
        numberOfTopicNodes / clusterNodes.size.toDouble
      }
      .provideLayer(kafkaClientFactory.makeCachedAdminClient(brokerConnectionParams))
  }

  /**
   * Queries log dirs only on the nodes that lead at least one partition of the topic. If the topic
   * has no leaders, no admin client is built and the result is an empty map.
   */
  override def partitionsSize(brokerConnectionParams: BrokerConnectionParams, topic: Topic): Task[Map[TopicPartition, DiskUsage]] =
    NonEmptySet
      .fromIterableOption(topic.leaders.map(_.id))
      .forEach { nodeIds =>
        ZIO
          .serviceWithZIO[KafkaAdminClient](_.describeLogDirs(nodeIds))
          .map { logDirDescriptionsPerBroker =>
            // The outer map is per broker and the inner map per log directory. Their replica infos
            // are flattened into one map keyed by partition and holding each replica's size. If
            // the same partition shows up on several brokers or directories, toMap keeps the entry
            // that comes last.
            logDirDescriptionsPerBroker.values
              .flatMap(_.values)
              .flatMap {
                _.replicaInfos.view // for memory, using a view so map on values don't create an intermediate Map
                  .filter(_._1.topic == topic.name)
                  .mapValues(_.size)
              }
              .toMap
          }
          .provideLayer(kafkaClientFactory.makeCachedAdminClient(brokerConnectionParams))
      }
      .map(_.getOrElse(Map.empty[TopicPartition, DiskUsage]))

  override def createTopic(
    brokerConnectionParams: BrokerConnectionParams,
    topicName: TopicName,
    partitionsCount: PartitionsCount,
    replicationFactor: ReplicationFactor,
    config: TopicConfigs
  ): Task[Unit] =
    ZIO
      .serviceWithZIO[KafkaAdminClient](_.createTopic(topicName, partitionsCount, replicationFactor, config))
      .provideLayer(kafkaClientFactory.makeCachedAdminClient(brokerConnectionParams))

  override def deleteTopics(brokerConnectionParams: BrokerConnectionParams, topicNames: NonEmptySet[TopicName]): Task[Unit] =
    ZIO
      .serviceWithZIO[KafkaAdminClient](_.deleteTopics(topicNames))
      .provideLayer(kafkaClientFactory.makeCachedAdminClient(brokerConnectionParams))

  override def config(brokerConnectionParams: BrokerConnectionParams, topicName: TopicName): Task[Option[TopicConfigs]] =
    ZIO
      .serviceWithZIO[KafkaAdminClient](_.describeTopicConfig(topicName))
      .provideLayer(kafkaClientFactory.makeCachedAdminClient(brokerConnectionParams))

  override def emptyTopics(brokerConnectionParams: BrokerConnectionParams, names: NonEmptySet[TopicName]): Task[Unit] =
    ZIO
      .serviceWithZIO[KafkaAdminClient](_.emptyTopics(names))
      .provideLayer(kafkaClientFactory.makeCachedAdminClient(brokerConnectionParams))

  override def emptyPartitions(brokerConnectionParams: BrokerConnectionParams, topicPartitions: NonEmptySet[TopicPartition]): Task[Unit] =
    ZIO
      .serviceWithZIO[KafkaAdminClient](_.emptyPartitions(topicPartitions))
      .provideLayer(kafkaClientFactory.makeCachedAdminClient(brokerConnectionParams))

  /**
   * For every key in TopicConfigs.availableKeysAndDoc, the default is the broker's value for that
   * key, else the static default, else None. Only one broker's config is consulted.
   */
  override def configDefaultValues(brokerConnectionParams: BrokerConnectionParams): Task[SortedSet[TopicConfigDefaultValue]] = {
    // Value set on the broker for the server-level name of the given topic config key
    def brokerOverride(brokerConfigs: SortedSet[BrokerConfigEntry])(key: String): Option[String] =
      brokerConfigs
        .find(brokerConfig => LogConfig.serverConfigName(key).toScala.contains(brokerConfig.key))
        .flatMap(_.value)

    // Static fallback used when the broker sets nothing for the key.
    def staticDefaultValue(key: TopicConfigKey): Option[String] = TopicConfigs.defaultValues.get(key)

    (for {
      kafkaAdminClient <- ZIO.service[KafkaAdminClient]
      clusterNodes <- kafkaAdminClient.describeClusterNodes
      // Returns one config set per node id; all cluster nodes are asked for.
      brokerConfigs <- kafkaAdminClient.brokersConfig(clusterNodes.map(_.id))
      // does it make sense to take the config of the first node?
      brokerConfig <- brokerConfigs.values.headOption match {
                        case Some(value) => ZIO.succeed(value)
                        case None        =>
                          // not supposed to happen, if cluster is reachable there should be one broker config per node
                          ZIO.fail(TopicServiceLive.EmptyBrokerConfigList(clusterNodes.map(_.id)))
                      }
    } yield SortedSet.from(TopicConfigs.availableKeysAndDoc.map { case (key, doc) =>
      TopicConfigDefaultValue(
        key = key,
        doc = doc,
        defaultValue = brokerOverride(brokerConfig)(key)
          .orElse(staticDefaultValue(key))
      )
    }))
      .provideLayer(kafkaClientFactory.makeCachedAdminClient(brokerConnectionParams))
  }

  /**
   * Sets the key on the topic by passing Some(value) to alterTopicConfig. deleteConfig calls the
   * same method with None.
   */
  override def updateConfig(brokerConnectionParams: BrokerConnectionParams, topic: TopicName, key: TopicConfigKey, value: TopicConfigValue): Task[Unit] =
    ZIO
      .serviceWithZIO[KafkaAdminClient](_.alterTopicConfig(topic, key, Some(value)))
      .provideLayer(kafkaClientFactory.makeCachedAdminClient(brokerConnectionParams))

  /**
   * Removes the topic-level value for the key; the broker-level or default value then applies
   * again.
   */
  override def deleteConfig(brokerConnectionParams: BrokerConnectionParams, topic: TopicName, key: TopicConfigKey): Task[Unit] =
    ZIO
      .serviceWithZIO[KafkaAdminClient](_.alterTopicConfig(topic, key, None))
      .provideLayer(kafkaClientFactory.makeCachedAdminClient(brokerConnectionParams))

  /**
   * Delegates to createPartitions with the new total. Only InvalidPartitionsException is
   * rewrapped, so callers can tell a rejected count from other failures.
   */
  override def increasePartitions(brokerConnectionParams: BrokerConnectionParams, topic: TopicName, totalPartitionsCount: PartitionsCount): Task[Unit] =
    ZIO
      .serviceWithZIO[KafkaAdminClient](_.createPartitions(topic, totalPartitionsCount))
      .mapError {
        // Kafka's invalid partitions error is turned into a public error, other errors pass through
        case invalidPartitionsException: InvalidPartitionsException => TopicServiceLive.InvalidPartitionsCount(invalidPartitionsException)
        // Any other error is returned unchanged.
        case other                                                  => other
      }
      .provideLayer(kafkaClientFactory.makeCachedAdminClient(brokerConnectionParams))

  override def beginningOffsets(brokerConnectionParams: BrokerConnectionParams, topicPartitions: NonEmptySet[TopicPartition]): Task[BeginningOffsets] =
    ZIO
      .serviceWithZIO[KafkaAdminClient](_.beginningOffsets(topicPartitions))
      .provideLayer(kafkaClientFactory.makeCachedAdminClient(brokerConnectionParams))

  override def endOffsets(brokerConnectionParams: BrokerConnectionParams, topicPartitions: NonEmptySet[TopicPartition]): Task[EndOffsets] =
    ZIO
      .serviceWithZIO[KafkaAdminClient](_.endOffsets(topicPartitions))
      .provideLayer(kafkaClientFactory.makeCachedAdminClient(brokerConnectionParams))

  /**
   * The count is computed inside the admin client from the given topics; this method only supplies
   * the client.
   */
  override def belowMinimumInSyncReplicasPartitionCount(brokerConnectionParams: BrokerConnectionParams, topics: List[Topic]): Task[Int] =
    ZIO
      .serviceWithZIO[KafkaAdminClient](_.belowMinimumInSyncReplicasPartitionCount(topics))
      .provideLayer(kafkaClientFactory.makeCachedAdminClient(brokerConnectionParams))
}
