package io.alrelin.devtools.api.core.adapters

import io.alrelin.devtools.api.common.LanguageExtensions._
import io.alrelin.devtools.api.common.types.cluster._
import io.alrelin.devtools.api.core.model._
import zio.prelude._
import io.alrelin.devtools.api.common.model.TopicPartition
import io.alrelin.devtools.api.common.types.{cluster => clustertypes}
import io.alrelin.devtools.api.core.adapters.apiversion.ApiVersionFinder
import io.alrelin.devtools.api.core.adapters.apiversion.KafkaVersionReference
import io.alrelin.devtools.api.core.model.acl.{AclBinding, AclPrincipal}
import org.apache.kafka.clients.admin.ConfigEntry
import org.apache.kafka.clients.admin.ConfigEntry.ConfigSource
import org.apache.kafka.clients.admin.RecordsToDelete
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException
import zio.kafka.admin.AdminClient
import zio.kafka.admin.AdminClient.{
  AlterConfigOp,
  AlterConfigOpType,
  AlterConfigsOptions,
  AlterConsumerGroupOffsetsOptions,
  ConfigResource,
  ConfigResourceType,
  DeleteConsumerGroupOptions,
  DescribeConfigsOptions,
  DescribeConsumerGroupsOptions,
  KafkaConfig,
  ListConsumerGroupOffsetsOptions,
  ListTopicsOptions,
  OffsetAndMetadata,
  OffsetSpec
}
import zio.{Cause, Task, ZIO}

/** Interface of the kafka client.
  */
trait KafkaAdminClient {

  /**
   * Earliest offset per requested partition; the live version is listOffsets with the earliest
   * spec, so partitions whose lookup fails or gives an offset Offset.make rejects are absent from
   * the map.
   */
  def beginningOffsets(topicPartitions: zio.prelude.NonEmptySet[TopicPartition]): Task[BeginningOffsets]

  /**
   * validateOnly is passed through to the create request, so a true value has Kafka check the
   * topic definition without creating it.
   */
  def createTopic(
      topicName: TopicName,
      partitionsCount: PartitionsCount,
      replicationFactor: ReplicationFactor,
      topicConfig: TopicConfigs,
      validateOnly: Boolean = false
  ): Task[Unit]

  def deleteTopics(topicNames: zio.prelude.NonEmptySet[TopicName]): Task[Unit]

  /**
   * Deletes every record below each partition's latest offset, for every partition of the named
   * topics, as read just before deletion.
   */
  def emptyTopics(names: zio.prelude.NonEmptySet[TopicName]): Task[Unit]

  /**
   * Same as emptyTopics but for the given partitions only; partitions with no usable end offset
   * are left untouched.
   */
  def emptyPartitions(topicPartitions: zio.prelude.NonEmptySet[TopicPartition]): Task[Unit]

  def describeClusterId: Task[Option[String]]

  def describeClusterNodes: Task[List[Node.AliveNode]]

  /**
   * None both when the reply has no controller and when the controller node lacks a host or port.
   */
  def describeClusterController: Task[Option[Node.AliveNode]]

  def describeConsumerGroups(
      consumers: NonEmptySet[ConsumerGroupName],
      options: Option[DescribeConsumerGroupsOptions] = None
  ): Task[Map[ConsumerGroupName, ConsumerGroup]]

  def describeLogDirs(
      nodesId: NonEmptySet[NodeId]
  ): Task[Map[NodeId, Map[LogDirPath, LogDirDescription]]]

  def describeTopicConfig(topicName: TopicName): Task[Option[TopicConfigs]]

  def describeTopics(topics: NonEmptySet[TopicName]): Task[Map[TopicName, Topic]]

  def listOffsets(
      topicPartitions: NonEmptySet[TopicPartition],
      offsetSpec: OffsetSpec
  ): Task[Map[TopicPartition, Offset]]

  def endOffsets(topicPartitions: NonEmptySet[TopicPartition]): Task[EndOffsets]

  /**
   * With partitions None no listing options are sent; otherwise the listing is limited to those
   * partitions.
   */
  def listConsumerGroupOffsets(
      consumer: ConsumerGroupName,
      partitions: Option[NonEmptySet[TopicPartition]]
  ): Task[Map[TopicPartition, Offset]]

  def listConsumerGroups: Task[List[ConsumerGroupName]]

  def alterConsumerGroupOffsets(
      consumerGroup: ConsumerGroupName,
      offsets: Map[TopicPartition, Offset],
      options: Option[AlterConsumerGroupOffsetsOptions] = None
  ): Task[Unit]

  def deleteConsumerGroups(
      consumerGroups: NonEmptySet[ConsumerGroupName],
      options: Option[DeleteConsumerGroupOptions] = None
  ): Task[Unit]

  def listTopics: Task[List[TopicName]]

  def brokerKafkaVersion(brokerId: NodeId): Task[Option[KafkaVersion]]

  def allAcl: Task[Set[AclBinding]]
  def aclForTopic(topicName: TopicName): Task[List[AclBinding]]
  def createAcls(acls: NonEmptySet[AclBinding]): Task[Unit]
  /**
   * For each binding matched by the deletion filters, the optional error Kafka reported for it.
   */
  def deleteAcls(acls: NonEmptySet[AclBinding]): Task[Map[AclBinding, Option[Throwable]]]

  /**
   * Result is keyed by the broker id parsed back from each config resource name.
   */
  private[core] def brokersConfig(brokerIds: List[NodeId]): Task[Map[NodeId, BrokerConfigs]]

  /**
   * Raw Kafka config of one topic; an empty config when the reply holds no entry.
   */
  private[core] def fetchTopicConfig(topicName: TopicName): Task[KafkaConfig]

  def alterTopicConfig(
      topicName: TopicName,
      key: TopicConfigKey,
      value: Option[TopicConfigValue],
      validateOnly: Boolean = false
  ): Task[Unit]

  def createPartitions(topicName: TopicName, totalPartitionsCount: PartitionsCount): Task[Unit]

  /**
   * Counts partitions whose in-sync replicas are fewer than their topic's min.insync.replicas,
   * fetching the configs first.
   */
  def belowMinimumInSyncReplicasPartitionCount(topics: List[Topic]): Task[Int]

  def aclForPrincipal(aclPrincipal: AclPrincipal): Task[Set[AclBinding]]

  def rebalanceConsumerGroup(consumerGroup: ConsumerGroupName): Task[Unit]
}

/**
 * Pure helpers reading topic config given as key to optional value, where None stands for a null
 * value.
 */
object KafkaAdminClient {

  /**
   * Missing key, null value and non-integer text all give None; "2" gives Some(2), "two" gives
   * None.
   */
  def minInSyncReplicas(topicConfig: Map[String, Option[String]]): Option[Int] =
    topicConfig.get("min.insync.replicas").flatten.flatMap(_.toIntOption)

  /**
   * Substring test, so "compact" and "compact,delete" both count; a missing or null cleanup.policy
   * gives false.
   */
  def isCompacted(topicConfig: Map[String, Option[String]]): Boolean =
    topicConfig.get("cleanup.policy").flatten.exists(_.contains("compact"))

  // This describes the number of partitions below the
  // minimum in sync replicas (min.insync.replicas topic configuration)
  def belowMinimumInSyncReplicasPartitionCount(topics: Map[Topic, Map[String, Option[String]]]): Int = {

    // Counts replica entries tagged InSync; the node itself is ignored.
    def partitionInSyncReplicaCount(partition: Partition): Int =
      partition.replicas.count { case (_, syncStatus) => syncStatus == SyncStatus.InSync }

    // A topic without a usable min.insync.replicas never counts any partition as under the
    // minimum.
    def isUnderMinISR(minInSyncReplicasValue: Option[Int], partition: Partition) =
      minInSyncReplicasValue.exists(min => partitionInSyncReplicaCount(partition) < min)

    // Mapping over the Map yields one count per topic, then sums. Example: min 2 and partitions
    // with 1, 2 and 3 in-sync replicas gives 1 for that topic.
    topics
      .map { case (topic, config) =>
        val minInSyncReplicasValue = minInSyncReplicas(config)
        topic.partitions.count(isUnderMinISR(minInSyncReplicasValue, _))
      }
      .sum
  }

}

/**
 * Every operation goes through adminClient; kafkaVersionReference is used only to turn a broker's
 * API versions into a Kafka version.
 */
final class KafkaAdminClientLive(
    adminClient: ZioAdminClientCentraliser,
    kafkaVersionReference: KafkaVersionReference
) extends KafkaAdminClient {

  import KafkaAdminClientLive.topicPartitionEqv

  /**
   * The shared listOffsets result is rewrapped as BeginningOffsets.
   */
  override def beginningOffsets(topicPartitions: NonEmptySet[TopicPartition]): Task[clustertypes.BeginningOffsets] =
    clustertypes.BeginningOffsets.wrapAll(listOffsets(topicPartitions, OffsetSpec.EarliestSpec))

  override def allAcl: Task[Set[AclBinding]] =
    // Each Java binding is converted with AclBinding.fromJava; ZIO.fromTry turns a failed
    // conversion into a failure of the whole call, and toSet drops duplicates.
    adminClient.allAcl.flatMap(kafkaAcls => ZIO.fromTry(kafkaAcls.forEach(AclBinding.fromJava))).map(_.toSet)

  override def aclForPrincipal(aclPrincipal: AclPrincipal): Task[Set[AclBinding]] = {
    adminClient
      .aclForPrincipal(aclPrincipal)
      .flatMap(kafkaAcls => ZIO.fromTry(kafkaAcls.forEach(AclBinding.fromJava)))
      .map(_.toSet)
  }

  /**
   * Kept as a List, so unlike allAcl duplicate bindings are not removed.
   */
  override def aclForTopic(topicName: TopicName): Task[List[AclBinding]] = {
    adminClient
      .aclForTopic(topicName)
      .flatMap(kafkaAcls => ZIO.fromTry(kafkaAcls.forEach(AclBinding.fromJava)))
  }

  override def createAcls(acls: NonEmptySet[AclBinding]): Task[Unit] = {
    // The NonEmptySet is converted to Kafka bindings and sent as one plain Set.
    adminClient.createAcls(acls.map(_.toKafka).toSet)
  }

  /**
   * Each binding becomes a deletion filter; the centraliser answers with one effect per filter,
   * all awaited in parallel. Every effect yields matched bindings with an optional error, and
   * flattening into a Map keeps the last entry when two filters match the same binding. The Kafka
   * bindings are then converted back in parallel, and any failed conversion fails the call.
   */
  override def deleteAcls(acls: NonEmptySet[AclBinding]): Task[Map[AclBinding, Option[Throwable]]] = {
    adminClient
      .deleteAclsAsync(acls.map(_.toFilter.toKafka).toSet)
      .flatMap(kafkaDeleteAclPerFilter => ZIO.collectAllPar(kafkaDeleteAclPerFilter.values.toList))
      .map(_.flatten.toMap)
      .flatMap(kafkaAcls =>
        ZIO.foreachPar(kafkaAcls) { case (kafkaAcl, error) =>
          ZIO.fromTry(AclBinding.fromKafka(kafkaAcl)).map(_ -> error)
        }
      )
  }

  override def createTopic(
      topicName: clustertypes.TopicName,
      partitionsCount: clustertypes.PartitionsCount,
      replicationFactor: clustertypes.ReplicationFactor,
      topicConfig: TopicConfigs,
      validateOnly: Boolean = false
  ): Task[Unit] =
    // The replication factor is narrowed to a short, configs go as a key to nullable-value map,
    // and failures are logged as warnings instead of errors before propagating.
    adminClient
      .createTopic(
        AdminClient.NewTopic(
          name = topicName,
          numPartitions = partitionsCount,
          replicationFactor = replicationFactor.shortNumber,
          topicConfig.asKeyValueNullMap
        ),
        validateOnly
      )
      .tapError(e => ZIO.logWarningCause("Call to ZioAdminClient::createTopic failed", Cause.fail(e)))

  override def deleteTopics(topicNames: zio.prelude.NonEmptySet[TopicName]): Task[Unit] =
    // An unknown topic or partition is only logged and ends as success; any other failure is
    // logged and propagated.
    adminClient
      .deleteTopics(topicNames.toSet)
      .catchSome { case kafkaException: UnknownTopicOrPartitionException =>
        ZIO.logInfo(s"Some topic(s) cannot be deleted because there do not exist: ${kafkaException.getMessage}. Skipping.")
      }
      .tapError(e => ZIO.logErrorCause("Call to ZioAdminClient::deleteTopic failed", Cause.fail(e)))

  override def emptyTopics(names: zio.prelude.NonEmptySet[TopicName]): Task[Unit] = {
    // Describes the topics and pairs every partition with the latest-offset spec, keyed by topic
    // name and partition number.
    val getTopicPartitionOffsets: Task[Map[AdminClient.TopicPartition, OffsetSpec]] = adminClient
      .describeTopics(names.toSet.toList)
      .map(topicsDescription => {
        // flatMap over the description Map builds one Map; keys cannot clash since each pairs a
        // topic with its own partition.
        topicsDescription.flatMap { case (topicName, topicDescription) =>
          topicDescription.partitions
            .map(p => (AdminClient.TopicPartition(topicName, p.partition), OffsetSpec.LatestSpec))
            .toMap
        }
      })

    def getLastOffsets(
        offsets: Map[AdminClient.TopicPartition, OffsetSpec]
    ): Task[Map[AdminClient.TopicPartition, RecordsToDelete]] = {
      // listOffsets accepts multiple topic in input
      adminClient
        .listOffsets(offsets)
        .map(topicPartitionToOffsets => {
          // beforeOffset(latest) deletes everything below the end offset; a partition ending at
          // 120 gets beforeOffset(120), leaving it empty as of the listing.
          topicPartitionToOffsets.map { case (partition, v) =>
            partition -> RecordsToDelete.beforeOffset(v.offset)
          }.toMap
        })
    }

    def deleteRecords(records: Map[AdminClient.TopicPartition, RecordsToDelete]) =
      adminClient.deleteRecords(records)

    // Describe, then list offsets, then delete, in that order; records produced after the offsets
    // were read are kept.
    getTopicPartitionOffsets
      .flatMap(getLastOffsets)
      .flatMap(deleteRecords)
      .unit
  }

  override def emptyPartitions(topicPartitions: zio.prelude.NonEmptySet[TopicPartition]): Task[Unit] = {
    // Relies on endOffsets, so partitions missing from its result are not in recordsToDelete.
    endOffsets(topicPartitions).flatMap(latestOffsets => {
      val recordsToDelete: Map[AdminClient.TopicPartition, RecordsToDelete] =
        latestOffsets.map { case (topicPartition, latestOffset) =>
          // Domain partition is rebuilt as the client's TopicPartition from its raw topic name and
          // partition number.
          AdminClient.TopicPartition(topicPartition.topic.value, topicPartition.partition.value) ->
            RecordsToDelete.beforeOffset(latestOffset)
        }
      adminClient.deleteRecords(recordsToDelete)
    })
  }

  override def describeClusterId: Task[Option[String]] = {
    // Option.apply maps a null id to None.
    adminClient
      .describeClusterId()
      .map(Option.apply)
      .tapError(e => ZIO.logErrorCause("Call to ZioAdminClient::describeClusterId failed", Cause.fail(e)))
  }

  override def describeClusterNodes: Task[List[Node.AliveNode]] = {
    adminClient
      .describeClusterNodes()
      .tapError(e => ZIO.logErrorCause("Call to ZioAdminClient::describeClusterNodes failed", Cause.fail(e)))
      .flatMap(
        _.map(KafkaAdminClientLive.toDomain).forEach {
          case an: Node.AliveNode => ZIO.succeed(an)
          case Node.Dead(_) =>
            ZIO.die(new RuntimeException("Should never happen: did not expect dead node inside cluster nodes"))
        }
      )
  }

  /**
   * A controller converted to a dead node becomes None, the same as no controller.
   */
  override def describeClusterController: Task[Option[Node.AliveNode]] = {
    adminClient
      .describeClusterController()
      .tapError(e => ZIO.logErrorCause("Call to ZioAdminClient::describeClusterNodes failed", Cause.fail(e)))
      .map(_.flatMap(node =>
        KafkaAdminClientLive.toDomain(node) match {
          case an: Node.AliveNode => Some(an)
          case Node.Dead(_)       => None
        }
      ))
  }

  override def describeConsumerGroups(
      consumers: NonEmptySet[ConsumerGroupName],
      options: Option[DescribeConsumerGroupsOptions]
  ): Task[Map[ConsumerGroupName, ConsumerGroup]] =
    // Group names in the reply are wrapped with unsafe, without validation.
    adminClient
      .describeConsumerGroups(consumers.toSet.toList, options)
      .tapError(e => ZIO.logErrorCause("Call to ZioAdminClient::describeConsumerGroups failed", Cause.fail(e)))
      .map(_.map { case (name, description) =>
        clustertypes.ConsumerGroupName.unsafe(name) -> KafkaAdminClientLive.toDomain(description)
      })

  override def describeLogDirs(
      nodesId: NonEmptySet[NodeId]
  ): Task[Map[NodeId, Map[LogDirPath, LogDirDescription]]] =
    // One effect per node, awaited in parallel; option turns a failed or empty node reply into an
    // empty map instead of failing the call.
    adminClient
      .describeLogDirsAsync(nodesId.toSet)
      .tapError(e => ZIO.logErrorCause("Call to ZioAdminClient::describeLogDirsAsync failed", Cause.fail(e)))
      .flatMap(descriptionAsync =>
        ZIO.foreachPar(descriptionAsync) { case (k, v) => v.option.map(vOpt => (k, vOpt.getOrElse(Map.empty))) }
      )
      .map(_.map { case (nodeId, logDirsByPath) =>
        // Paths are wrapped unchecked and each description goes through
        // LogDirDescription.fromKafka.
        val result = logDirsByPath.map { case (logDirPath, logDirDescription) =>
          clustertypes.LogDirPath.unsafe(logDirPath) -> LogDirDescription.fromKafka(logDirDescription)
        }
        clustertypes.NodeId.unsafe(nodeId) -> result
      })

  override def describeTopicConfig(topicName: TopicName): Task[Option[TopicConfigs]] = {
    // Synonyms are requested, documentation is not; the request names only this topic.
    adminClient
      .describeConfigsAsync(
        List(ConfigResource(ConfigResourceType.Topic, topicName)),
        Some(DescribeConfigsOptions(includeSynonyms = true, includeDocumentation = false, timeout = None))
      )
      .flatMap(configAsync => ZIO.foreachPar(configAsync) { case (k, v) => v.option.map((k, _)) })
      .tapError(e =>
        ZIO.logErrorCause(s"Call to ZioAdminClient::describeConfigsAsync(topic: $topicName) failed", Cause.fail(e))
      )
      .map(
        _.find { case (configResource, _) =>
          // Looks for this topic's entry; if it is absent or its per-resource effect failed, the
          // result is None.
          configResource.`type` == ConfigResourceType.Topic && configResource.name == topicName
        } // find the description of our topic
          .flatMap { case (_, cfg) => cfg.map(TopicConfigs.from) } // we transform the KafkaConfig to a TopicConfig
      )
  }

  override def describeTopics(
      topics: zio.prelude.NonEmptySet[TopicName]
  ): Task[Map[TopicName, Topic]] = {
    // Only the descriptions are kept; the map key is rebuilt from the converted topic name.
    def topicDescriptions(topics: NonEmptySet[TopicName]): Task[List[AdminClient.TopicDescription]] =
      adminClient
        .describeTopics(topics.toSet)
        .tapError(e => ZIO.logErrorCause("Call to ZioAdminClient::describeTopics failed", Cause.fail(e)))
        .map(_.values.toList)

    topicDescriptions(topics)
      .mapC(description => {
        val topic = KafkaAdminClientLive.toDomain(description)
        topic.name -> topic
      })
      .map(_.toMap)
  }

  override def endOffsets(topicPartitions: NonEmptySet[TopicPartition]): Task[EndOffsets] =
    clustertypes.EndOffsets.wrapAll(listOffsets(topicPartitions, OffsetSpec.LatestSpec))

  override def listConsumerGroupOffsets(
      consumer: clustertypes.ConsumerGroupName,
      partitions: Option[zio.prelude.NonEmptySet[TopicPartition]]
  ): Task[Map[TopicPartition, clustertypes.Offset]] = {

    // Domain partitions are converted with topicPartitionEqv into the Chunk the options type
    // takes.
    val options = partitions.map(partitions =>
      ListConsumerGroupOffsetsOptions(partitions.toSet.toList.invmap(topicPartitionEqv).toChunk)
    )
    adminClient
      .listConsumerGroupOffsets(consumer, options)
      .tapError(e => ZIO.logErrorCause("Call to ZioAdminClient::listConsumerGroupOffsets failed", Cause.fail(e)))
      .map(_.map { case (topicPartition, metadata) =>
        // Offsets here are wrapped with unsafe, while listOffsets drops values Offset.make
        // rejects.
        topicPartitionEqv.from(topicPartition) -> clustertypes.Offset.unsafe(metadata.offset)
      })
  }

  override def alterConsumerGroupOffsets(
      consumerGroup: ConsumerGroupName,
      offsets: Map[TopicPartition, clustertypes.Offset],
      options: Option[AlterConsumerGroupOffsetsOptions] = None
  ): Task[Unit] = {
    // Only the offset is set in the metadata sent to Kafka.
    val kafkaOffsets = offsets.map { case (topicPartition, offset) =>
      topicPartitionEqv.to(topicPartition) -> OffsetAndMetadata(offset.value)
    }
    adminClient.alterConsumerGroupOffsets(consumerGroup, kafkaOffsets, options)
  }

  override def deleteConsumerGroups(
      consumerGroups: NonEmptySet[ConsumerGroupName],
      options: Option[DeleteConsumerGroupOptions] = None
  ): Task[Unit] =
    adminClient.deleteConsumerGroups(consumerGroups.toSet, options)

  override def listConsumerGroups: Task[List[clustertypes.ConsumerGroupName]] =
    // Only group ids are kept, wrapped unchecked.
    adminClient
      .listConsumerGroups()
      .tapError(e => ZIO.logErrorCause("Call to ZioAdminClient::listConsumerGroups failed", Cause.fail(e)))
      .mapC(consumer => clustertypes.ConsumerGroupName.unsafe(consumer.groupId))

  override def listTopics: Task[List[clustertypes.TopicName]] = {
    // listInternal is true, so internal topics are included in the names.
    adminClient
      .listTopics(Some(ListTopicsOptions(listInternal = true, timeout = None)))
      .tapError(e => ZIO.logErrorCause("Call to ZioAdminClient::listTopics failed", Cause.fail(e)))
      .map(_.keys.toList.map(TopicName.unsafe))
  }

  override def listOffsets(
      topicPartitions: NonEmptySet[TopicPartition],
      offsetSpec: OffsetSpec
  ): Task[Map[TopicPartition, clustertypes.Offset]] = {
    // Every partition gets the same offset spec; the NonEmptySet goes through a Set to build the
    // Scala Map the call needs.
    adminClient
      .listOffsetsAsync(
        topicPartitions
          .map(topicPartition => topicPartitionEqv.to(topicPartition) -> offsetSpec)
          .toSet
          .toMap // listOffsetsAsync expect a scala Map
      )
      .flatMap(offsetsAsync => ZIO.foreachPar(offsetsAsync) { case (k, v) => v.option.map((k, _)) })
      .map(_.flatMap { case (k, v) => v.map((k, _)) })
      .tapError(e => ZIO.logErrorCause("Call to ZioAdminClient::listOffsetsAsync failed", Cause.fail(e)))
      .map(_.flatMap { case (topicPartition, info) =>
        // Offset.make validates the raw value; a rejected value drops that partition rather than
        // failing the call. Partitions whose effect failed were already dropped by the two steps
        // above.
        clustertypes.Offset.make(info.offset).toOption.map(offset => topicPartitionEqv.from(topicPartition) -> offset)
      })
  }

  /** Return the Kafka Version used by broker.
    *
    * This method call the given broker
    */
  override def brokerKafkaVersion(brokerId: NodeId): Task[Option[KafkaVersion]] =
    // The broker's API version reply is matched against kafkaVersionReference; the Option is None
    // when no version is found.
    adminClient
      .apiVersion(brokerId)
      .tapError(e => ZIO.logErrorCause("Call to ApiVersionCaller::apiVersion failed", Cause.fail(e)))
      .map(ApiVersionFinder.findVersion(_, kafkaVersionReference))

  /**
   * Each broker id goes in as the resource name string, and the reply's names are parsed back with
   * toInt.
   */
  override private[core] def brokersConfig(brokerIds: List[NodeId]): Task[Map[NodeId, BrokerConfigs]] = {
    adminClient
      .describeConfigs(
        brokerIds.map(nodeId => ConfigResource(ConfigResourceType.Broker, nodeId.value.toString))
      )
      .tapError(e =>
        ZIO.logErrorCause(s"Call to ZioAdminClient::describeConfigs(brokers: $brokerIds) failed", Cause.fail(e))
      )
      .map(_.map { case (configType, kafkaConfig) =>
        // Names were built from numeric node ids in this method, so toInt turns them back into
        // ids.
        clustertypes.NodeId.unsafe(configType.name.toInt) -> BrokerConfigs.from(kafkaConfig)
      })
  }

  /**
   * Only one resource is requested, so the first value is this topic's config.
   */
  override private[core] def fetchTopicConfig(topicName: TopicName): Task[KafkaConfig] =
    adminClient
      .describeConfigs(
        List(ConfigResource(ConfigResourceType.Topic, topicName))
      )
      .tapError(e =>
        ZIO.logErrorCause(s"Call to ZioAdminClient::describeConfigs(topicName: $topicName) failed", Cause.fail(e))
      )
      .map(_.values.headOption.getOrElse(AdminClient.KafkaConfig(Map.empty)))

  /** @param topicName name of the topic that should be changed
    * @param key configuration key
    * @param value configuration value, if value is None the configuration goes back to the default value
    * @param validateOnly If true the request is just validated but not actually performed
    */
  override def alterTopicConfig(
      topicName: TopicName,
      key: TopicConfigKey,
      value: Option[TopicConfigValue],
      validateOnly: Boolean = false
  ): Task[Unit] = {

    val configResource = ConfigResource(ConfigResourceType.Topic, topicName)

    // Asks every alive node for its API versions in parallel; one failed node fails the check and
    // so alterTopicConfig.
    def loadBrokersAPIs =
      describeClusterNodes.flatMap(nodes => ZIO.foreachPar(nodes)(node => adminClient.apiVersion(node.id).map(_.data.apiKeys)))

    def hasIncrementalAlterConfigApis: Task[Boolean] =
      // forall is true on an empty node list, so a cluster reporting no nodes takes the
      // incremental path.
      loadBrokersAPIs.map(_.forall(apis => ApiVersionFinder.hasAPI(ApiVersionFinder.INCREMENTAL_ALTER_CONFIG_REQUIRED_APIS, apis)))

    // The full-rewrite path replaces the topic's whole config, so only dynamic, writable topic
    // entries are kept, which stops defaults and static values being written back as overrides.
    def overrideGivenConfig(topicConfig: KafkaConfig): KafkaConfig = {
      val dynamicEntries = topicConfig.entries
        .filter { case (_, entry) => entry.source == ConfigSource.DYNAMIC_TOPIC_CONFIG && !entry.isReadOnly }
      // Some value adds or replaces the key; None removes it, so the rewritten config drops the
      // override and the key returns to its default.
      val updatedEntries = dynamicEntries.updatedWith(key) {
        case _ => value.map(new ConfigEntry(key, _)) // set the new value, or drop the entry when there is none
      }
      KafkaConfig(updatedEntries)
    }

    // incremental update when every broker supports it, otherwise the whole dynamic config is rewritten
    ZIO.ifZIO(hasIncrementalAlterConfigApis)(
      onTrue = {
        // Set writes the new value; Delete removes the override, and the value given with Delete
        // is not used as the config value.
        val alterConfigOp = value match {
          case Some(value) =>
            AlterConfigOp(new ConfigEntry(key, value), AlterConfigOpType.Set)
          case None =>
            // when no value is provided, the config is deleted so set back to default value
            AlterConfigOp(new ConfigEntry(key, "-1"), AlterConfigOpType.Delete)
        }
        // A single operation on a single resource, with validateOnly carried in the options.
        adminClient.incrementalAlterConfigs(Map(configResource -> List(alterConfigOp)), AlterConfigsOptions(validateOnly))
      },
      onFalse =
        fetchTopicConfig(topicName)
          .flatMap(topicConfig => {
            val updateKafkaConfig = overrideGivenConfig(topicConfig)
            adminClient.alterConfigs(Map(configResource -> updateKafkaConfig), AlterConfigsOptions(validateOnly))
          })
    )
  }

  override def createPartitions(topicName: TopicName, totalPartitionsCount: PartitionsCount): Task[Unit] =
    // The count is the new total for the topic, not the number to add.
    adminClient.createPartitions(Map(topicName -> AdminClient.NewPartitions(totalPartitionsCount)))

  // Fetch topic configs in a batch
  private def topicConfigs(topicNames: List[TopicName]): Task[Map[ConfigResource, Option[KafkaConfig]]] = {
    // One effect per topic awaited in parallel; a failed lookup becomes None for that topic
    // instead of failing the batch.
    adminClient
      .describeConfigsAsync(
        topicNames.map(topicName => ConfigResource(ConfigResourceType.Topic, topicName))
      )
      .flatMap(configAsync => ZIO.foreachPar(configAsync) { case (k, v) => v.option.map((k, _)) })
      .tapError(e => ZIO.logErrorCause(s"Call to ZioAdminClient::describeConfigsAsync($topicNames) failed", Cause.fail(e)))

  }

  /**
   * Outer None means the topic is absent from the map, inner None means its config fetch failed;
   * null entry values become None.
   */
  extension (config: Map[ConfigResource, Option[KafkaConfig]]) {
    def forTopic(topicName: TopicName): Option[Option[Map[String, Option[String]]]] =
      config
        .get(ConfigResource(ConfigResourceType.Topic, topicName))
        .map(_.map(kafkaConfig => kafkaConfig.entries.map { case (key, value) => key -> Option(value.value()) }))
  }

  override def belowMinimumInSyncReplicasPartitionCount(topics: List[Topic]): Task[Int] = {

    // Fetches every topic's config in one batch, then pairs each topic with its entry.
    topicConfigs(topics.map(_.name)).flatMap(configs => {
      def belowMinimumInSyncReplicasPartitionCountFor(
          topic: Topic
      ): ZIO[Any, Throwable, Option[(Topic, Map[String, Option[String]])]] =
        // A topic missing from the batch reply kills the fiber; a topic whose fetch failed gives
        // None and is dropped by the flatten below.
        ZIO
          .fromOption(configs.forTopic(topic.name))
          .orDieWith(_ => new RuntimeException("Could not found topic description"))
          .mapC(configMap => topic -> configMap)

      ZIO
        .foreach(topics)(belowMinimumInSyncReplicasPartitionCountFor)
        .map(topicAndConfigs => {
          // toMap is keyed by Topic, so equal topics in the input are counted once.
          KafkaAdminClient.belowMinimumInSyncReplicasPartitionCount(topicAndConfigs.flatten.toMap)
        })
    })
  }

  override def rebalanceConsumerGroup(consumerGroup: ConsumerGroupName): Task[Unit] = {
    // Removes members from the group through the centraliser; no conversion or logging is added.
    adminClient.removeMembersFromConsumerGroup(consumerGroup)
  }
}

private[adapters] object KafkaAdminClientLive {

  /**
   * Both directions keep topic name and partition number; the reverse wraps them with unsafe,
   * without validation.
   */
  private final val topicPartitionEqv: TopicPartition <=> AdminClient.TopicPartition =
    Equivalence(
      (topicPartition: TopicPartition) => AdminClient.TopicPartition(topicPartition.topic.value, topicPartition.partition.value),
      (topicPartition: AdminClient.TopicPartition) =>
        TopicPartition(TopicName.unsafe(topicPartition.name), clustertypes.PartitionId.unsafe(topicPartition.partition))
    )

  /** A node without a known host and port is considered dead.
    */
  def toDomain(node: AdminClient.Node): Node = {
    // Both host and port must be present; either one missing gives Node.Dead with the same id.
    val nodeId = clustertypes.NodeId.unsafe(node.id)
    (node.host, node.port).tupleN.fold[Node](Node.Dead(nodeId)) { case (host, port) =>
      Node.AliveNode(
        nodeId,
        clustertypes.HostName.unsafe(host),
        io.alrelin.devtools.api.common.types.common.Port.unsafe(port),
        clustertypes.Rack.wrapAll(node.rack)
      )
    }
  }

  def toDomain(p: AdminClient.TopicPartitionInfo): Partition = {
    // Ids of in-sync replicas, compared with each replica's id below to tag its SyncStatus.
    val inSyncNodeId = p.isr.map(_.id)
    Partition(
      partition = clustertypes.PartitionId.unsafe(p.partition),
      leader = p.leader.map(KafkaAdminClientLive.toDomain).collect { case an: Node.AliveNode => an },
      replicas = NonEmptyList.unsafe(
        p.replicas
          .map { adminNode =>
            val node       = toDomain(adminNode)
            val syncStatus = if (inSyncNodeId.contains(node.id)) SyncStatus.InSync else SyncStatus.NotInSync
            (node, syncStatus)
          }
      )
    )
  }

  def toDomain(
      offsetsAndMetadataPerPartition: Map[AdminClient.TopicPartition, OffsetAndMetadata]
  ): Map[TopicPartition, clustertypes.Offset] =
    // Offsets are wrapped with unsafe, and keys go through the reverse of topicPartitionEqv.
    offsetsAndMetadataPerPartition.map { case (topicPartition, metadata) =>
      topicPartitionEqv.from(topicPartition) -> clustertypes.Offset.unsafe(metadata.offset)
    }

  def toDomain(description: AdminClient.ConsumerGroupDescription): ConsumerGroup =
    ConsumerGroup(
      name = clustertypes.ConsumerGroupName.unsafe(description.groupId),
      state = toDomain(description.state),
      members = description.members.map { member =>
        // Member id is wrapped directly; client id, instance id and host that fail their make
        // checks become None instead of failing the group.
        ConsumerGroupMember(
          memberId = clustertypes.MemberId(member.consumerId),
          clientId = clustertypes.ClientId.make(member.clientId).toOption,
          groupInstanceId = member.groupInstanceId.flatMap(clustertypes.GroupInstanceId.make(_).toOption),
          assignments = member.assignment.map(topicPartitionEqv.from),
          host = clustertypes.HostName.make(member.host).toOption
        )
      },
      coordinator = description.coordinator.map(KafkaAdminClientLive.toDomain),
      partitionAssignor = clustertypes.PartitionAssignor.make(description.partitionAssignor).toOption
    )

  def toDomain(state: AdminClient.ConsumerGroupState): ConsumerGroupState =
    // One-to-one mapping of six group states with matching names.
    state match {
      case AdminClient.ConsumerGroupState.Unknown             => ConsumerGroupState.Unknown
      case AdminClient.ConsumerGroupState.PreparingRebalance  => ConsumerGroupState.PreparingRebalance
      case AdminClient.ConsumerGroupState.CompletingRebalance => ConsumerGroupState.CompletingRebalance
      case AdminClient.ConsumerGroupState.Stable              => ConsumerGroupState.Stable
      case AdminClient.ConsumerGroupState.Dead                => ConsumerGroupState.Dead
      case AdminClient.ConsumerGroupState.Empty               => ConsumerGroupState.Empty
    }

  /**
   * The internal flag picks TopicKind; NonEmptyList.unsafe relies on the description listing at
   * least one partition.
   */
  def toDomain(topicDescription: AdminClient.TopicDescription): Topic = {
    Topic(
      name = TopicName.unsafe(topicDescription.name),
      kind = if (topicDescription.internal) TopicKind.Internal else TopicKind.User,
      partitions = NonEmptyList.unsafe(topicDescription.partitions.map(KafkaAdminClientLive.toDomain))
    )
  }

}
