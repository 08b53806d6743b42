// Stand-in for zio-kafka's AdminClient (zio-kafka not served for Scala 3 here): the admin API over kafka-clients' Admin.
package zio.kafka.admin

import org.apache.kafka.clients.admin.{
  Admin,
  AlterConfigOp as JAlterConfigOp,
  AlterConfigsOptions as JAlterConfigsOptions,
  AlterConsumerGroupOffsetsOptions as JAlterConsumerGroupOffsetsOptions,
  Config as JConfig,
  ConfigEntry,
  ConsumerGroupDescription as JConsumerGroupDescription,
  CreatePartitionsOptions as JCreatePartitionsOptions,
  CreateTopicsOptions as JCreateTopicsOptions,
  DeleteConsumerGroupsOptions as JDeleteConsumerGroupsOptions,
  DeleteRecordsOptions as JDeleteRecordsOptions,
  DeleteTopicsOptions as JDeleteTopicsOptions,
  DescribeClusterOptions as JDescribeClusterOptions,
  DescribeConfigsOptions as JDescribeConfigsOptions,
  DescribeConsumerGroupsOptions as JDescribeConsumerGroupsOptions,
  DescribeTopicsOptions as JDescribeTopicsOptions,
  ListConsumerGroupOffsetsOptions as JListConsumerGroupOffsetsOptions,
  ListConsumerGroupOffsetsSpec as JListConsumerGroupOffsetsSpec,
  ListConsumerGroupsOptions as JListConsumerGroupsOptions,
  ListOffsetsOptions as JListOffsetsOptions,
  ListOffsetsResult,
  ListTopicsOptions as JListTopicsOptions,
  LogDirDescription as JLogDirDescription,
  MemberToRemove,
  NewPartitions as JNewPartitions,
  NewTopic as JNewTopic,
  OffsetSpec as JOffsetSpec,
  RecordsToDelete,
  RemoveMembersFromConsumerGroupOptions,
  ReplicaInfo as JReplicaInfo,
  TopicDescription as JTopicDescription
}
import org.apache.kafka.clients.consumer.OffsetAndMetadata as JOffsetAndMetadata
import org.apache.kafka.common.{
  ConsumerGroupState as JConsumerGroupState,
  KafkaFuture,
  Node as JNode,
  TopicPartition as JTopicPartition,
  TopicPartitionInfo as JTopicPartitionInfo
}
import org.apache.kafka.common.config.ConfigResource as JConfigResource
import org.apache.kafka.common.errors.ApiException
import zio.{Chunk, Duration, Scope, Task, URIO, ZIO}
import zio.kafka.admin.acl.{AclBinding, AclBindingFilter, AclOperation, CreateAclOptions, DeleteAclsOptions, DescribeAclOptions}

import java.util.concurrent.{CompletionException, ExecutionException}
import scala.jdk.CollectionConverters.*
import scala.jdk.OptionConverters.*

trait AdminClient {
  import AdminClient.*

  def createTopics(newTopics: Iterable[NewTopic], options: Option[CreateTopicsOptions] = None): Task[Unit]
  def createTopic(newTopic: NewTopic, validateOnly: Boolean = false): Task[Unit]
  def deleteConsumerGroups(groupIds: Iterable[String], options: Option[DeleteConsumerGroupOptions] = None): Task[Unit]
  def deleteTopics(topics: Iterable[String], options: Option[DeleteTopicsOptions] = None): Task[Unit]
  def deleteTopic(topic: String): Task[Unit]
  def deleteRecords(
      recordsToDelete: Map[TopicPartition, RecordsToDelete],
      deleteRecordsOptions: Option[DeleteRecordsOptions] = None
  ): Task[Unit]
  def listTopics(listTopicsOptions: Option[ListTopicsOptions] = None): Task[Map[String, TopicListing]]
  def describeTopics(topicNames: Iterable[String], options: Option[DescribeTopicsOptions] = None): Task[Map[String, TopicDescription]]
  def describeConfigs(
      configResources: Iterable[ConfigResource],
      options: Option[DescribeConfigsOptions] = None
  ): Task[Map[ConfigResource, KafkaConfig]]
  def describeConfigsAsync(
      configResources: Iterable[ConfigResource],
      options: Option[DescribeConfigsOptions] = None
  ): Task[Map[ConfigResource, Task[KafkaConfig]]]
  def describeClusterNodes(options: Option[DescribeClusterOptions] = None): Task[List[Node]]
  def describeClusterController(options: Option[DescribeClusterOptions] = None): Task[Option[Node]]
  def describeClusterId(options: Option[DescribeClusterOptions] = None): Task[String]
  def describeClusterAuthorizedOperations(options: Option[DescribeClusterOptions] = None): Task[Set[AclOperation]]
  def createPartitions(newPartitions: Map[String, NewPartitions], options: Option[CreatePartitionsOptions] = None): Task[Unit]
  def listOffsets(
      topicPartitionOffsets: Map[TopicPartition, OffsetSpec],
      options: Option[ListOffsetsOptions] = None
  ): Task[Map[TopicPartition, ListOffsetsResultInfo]]
  def listOffsetsAsync(
      topicPartitionOffsets: Map[TopicPartition, OffsetSpec],
      options: Option[ListOffsetsOptions] = None
  ): Task[Map[TopicPartition, Task[ListOffsetsResultInfo]]]
  def listConsumerGroupOffsets(
      groupId: String,
      options: Option[ListConsumerGroupOffsetsOptions] = None
  ): Task[Map[TopicPartition, OffsetAndMetadata]]
  def listConsumerGroupOffsets(
      groupSpecs: Map[String, ListConsumerGroupOffsetsSpec]
  ): Task[Map[String, Map[TopicPartition, OffsetAndMetadata]]]
  def listConsumerGroupOffsets(
      groupSpecs: Map[String, ListConsumerGroupOffsetsSpec],
      options: ListConsumerGroupOffsetsOptions
  ): Task[Map[String, Map[TopicPartition, OffsetAndMetadata]]]
  def alterConsumerGroupOffsets(
      groupId: String,
      offsets: Map[TopicPartition, OffsetAndMetadata],
      options: Option[AlterConsumerGroupOffsetsOptions] = None
  ): Task[Unit]
  def metrics: Task[Map[MetricName, Metric]]
  def listConsumerGroups(options: Option[ListConsumerGroupsOptions] = None): Task[List[ConsumerGroupListing]]
  def describeConsumerGroups(groupIds: String*): Task[Map[String, ConsumerGroupDescription]]
  def describeConsumerGroups(
      groupIds: List[String],
      options: Option[DescribeConsumerGroupsOptions]
  ): Task[Map[String, ConsumerGroupDescription]]
  def removeMembersFromConsumerGroup(groupId: String, membersToRemove: Set[String]): Task[Unit]
  def describeLogDirs(brokersId: Iterable[Int]): Task[Map[Int, Map[String, LogDirDescription]]]
  def describeLogDirsAsync(brokersId: Iterable[Int]): Task[Map[Int, Task[Map[String, LogDirDescription]]]]
  def incrementalAlterConfigs(configs: Map[ConfigResource, Iterable[AlterConfigOp]], options: AlterConfigsOptions): Task[Unit]
  def incrementalAlterConfigsAsync(
      configs: Map[ConfigResource, Iterable[AlterConfigOp]],
      options: AlterConfigsOptions
  ): Task[Map[ConfigResource, Task[Unit]]]
  def alterConfigs(configs: Map[ConfigResource, KafkaConfig], options: AlterConfigsOptions): Task[Unit]
  def alterConfigsAsync(configs: Map[ConfigResource, KafkaConfig], options: AlterConfigsOptions): Task[Map[ConfigResource, Task[Unit]]]
  def describeAcls(filter: AclBindingFilter, options: Option[DescribeAclOptions] = None): Task[Set[AclBinding]]
  def createAcls(acls: Set[AclBinding], options: Option[CreateAclOptions] = None): Task[Unit]
  def createAclsAsync(acls: Set[AclBinding], options: Option[CreateAclOptions] = None): Task[Map[AclBinding, Task[Unit]]]
  def deleteAcls(filters: Set[AclBindingFilter], options: Option[DeleteAclsOptions] = None): Task[Set[AclBinding]]
  def deleteAclsAsync(
      filters: Set[AclBindingFilter],
      options: Option[DeleteAclsOptions] = None
  ): Task[Map[AclBindingFilter, Task[Map[AclBinding, Option[Throwable]]]]]
}

/**
 * Clients come only from javaClientFromSettings or fromJavaClient here. zio-kafka's AdminClient
 * object also has make, which builds the scoped client from settings in one step.
 */
object AdminClient {

  /** Waits for a Kafka future; interrupting the wait cancels the future. */
  def fromKafkaFuture[T](kfv: Task[KafkaFuture[T]]): Task[T] =
    kfv.flatMap { f =>
      ZIO
        .fromCompletionStage(f.toCompletionStage)
        .mapError {
          case e: CompletionException if e.getCause != null => e.getCause
          case e: ExecutionException if e.getCause != null  => e.getCause
          case e                                            => e
        }
        .onInterrupt(ZIO.succeed(f.cancel(true)))
    }

  private def fromKafkaFutureVoid(kfv: Task[KafkaFuture[Void]]): Task[Unit] = fromKafkaFuture(kfv).unit

  /**
   * The release step calls close() with no timeout, which kafka-clients treats as waiting without
   * bound for pending requests. zio-kafka closes with the close timeout from AdminClientSettings
   * instead.
   */
  def javaClientFromSettings(settings: AdminClientSettings): ZIO[Scope, Throwable, Admin] =
    ZIO.acquireRelease(ZIO.attempt(Admin.create(settings.driverSettings.asJava)))(admin => ZIO.attemptBlocking(admin.close()).orDie)

  def fromJavaClient(admin: Admin): URIO[Any, AdminClient] = ZIO.succeed(new Live(admin))

  implicit final class MapOps[K, V](private val m: scala.collection.Map[K, V]) extends AnyVal {
    def bimap[K2, V2](fk: K => K2, fv: V => V2): Map[K2, V2] = m.iterator.map { case (k, v) => fk(k) -> fv(v) }.toMap
  }

  private def withTimeout[O <: org.apache.kafka.clients.admin.AbstractOptions[O]](opts: O, timeout: Option[Duration]): O = {
    timeout.foreach(t => opts.timeoutMs(Int.box(t.toMillis.toInt)))
    opts
  }

  final case class TopicPartition(name: String, partition: Int) {
    def asJava: JTopicPartition = new JTopicPartition(name, partition)
  }

  object TopicPartition {
    def apply(tp: JTopicPartition): TopicPartition = TopicPartition(tp.topic(), tp.partition())
  }

  final case class OffsetAndMetadata(offset: Long, leaderEpoch: Option[Int] = None, metadata: Option[String] = None) {
    def asJava: JOffsetAndMetadata =
      new JOffsetAndMetadata(offset, leaderEpoch.map(Int.box).toJava, metadata.getOrElse(""))
  }

  object OffsetAndMetadata {
    def apply(om: JOffsetAndMetadata): OffsetAndMetadata =
      OffsetAndMetadata(om.offset(), om.leaderEpoch().toScala.map(_.intValue), Option(om.metadata()).filter(_.nonEmpty))
  }

  final case class NewTopic(name: String, numPartitions: Int, replicationFactor: Short, configs: Map[String, String] = Map.empty) {
    def asJava: JNewTopic = new JNewTopic(name, numPartitions, replicationFactor).configs(configs.asJava)
  }

  final case class NewPartitions(totalCount: Int, newAssignments: List[List[Int]] = Nil) {
    def asJava: JNewPartitions =
      if (newAssignments.isEmpty) JNewPartitions.increaseTo(totalCount)
      else JNewPartitions.increaseTo(totalCount, newAssignments.map(_.map(Int.box).asJava).asJava)
  }

  /**
   * Only topic and broker resources can be named here. zio-kafka's ConfigResourceType also has
   * BrokerLogger and Unknown.
   */
  enum ConfigResourceType(val asJava: JConfigResource.Type) {
    case Topic  extends ConfigResourceType(JConfigResource.Type.TOPIC)
    case Broker extends ConfigResourceType(JConfigResource.Type.BROKER)
  }

  final case class ConfigResource(`type`: ConfigResourceType, name: String) {
    def asJava: JConfigResource = new JConfigResource(`type`.asJava, name)
  }

  final case class KafkaConfig(entries: Map[String, ConfigEntry]) {
    def asJava: JConfig = new JConfig(entries.values.asJavaCollection)
  }

  object KafkaConfig {
    def apply(config: JConfig): KafkaConfig = KafkaConfig(config.entries().asScala.map(e => e.name() -> e).toMap)
  }

  /**
   * Only Set and Delete exist here. zio-kafka and kafka-clients also offer Append and Subtract for
   * list-valued configs.
   */
  enum AlterConfigOpType(val asJava: JAlterConfigOp.OpType) {
    case Set    extends AlterConfigOpType(JAlterConfigOp.OpType.SET)
    case Delete extends AlterConfigOpType(JAlterConfigOp.OpType.DELETE)
  }

  final case class AlterConfigOp(configEntry: ConfigEntry, opType: AlterConfigOpType) {
    def asJava: JAlterConfigOp = new JAlterConfigOp(configEntry, opType.asJava)
  }

  final case class AlterConfigsOptions(validateOnly: Boolean = false, timeout: Option[Duration] = None) {
    def asJava: JAlterConfigsOptions = withTimeout(new JAlterConfigsOptions().validateOnly(validateOnly), timeout)
  }

  final case class DescribeConfigsOptions(includeSynonyms: Boolean, includeDocumentation: Boolean, timeout: Option[Duration]) {
    def asJava: JDescribeConfigsOptions =
      withTimeout(new JDescribeConfigsOptions().includeSynonyms(includeSynonyms).includeDocumentation(includeDocumentation), timeout)
  }

  final case class ListTopicsOptions(listInternal: Boolean, timeout: Option[Duration]) {
    def asJava: JListTopicsOptions = withTimeout(new JListTopicsOptions().listInternal(listInternal), timeout)
  }

  final case class CreateTopicsOptions(validateOnly: Boolean, timeout: Option[Duration]) {
    def asJava: JCreateTopicsOptions = withTimeout(new JCreateTopicsOptions().validateOnly(validateOnly), timeout)
  }

  final case class DeleteTopicsOptions(timeout: Option[Duration]) {
    def asJava: JDeleteTopicsOptions = withTimeout(new JDeleteTopicsOptions(), timeout)
  }

  final case class DeleteRecordsOptions(timeout: Option[Duration]) {
    def asJava: JDeleteRecordsOptions = withTimeout(new JDeleteRecordsOptions(), timeout)
  }

  final case class DescribeTopicsOptions(timeout: Option[Duration]) {
    def asJava: JDescribeTopicsOptions = withTimeout(new JDescribeTopicsOptions(), timeout)
  }

  final case class DescribeClusterOptions(timeout: Option[Duration]) {
    def asJava: JDescribeClusterOptions = withTimeout(new JDescribeClusterOptions(), timeout)
  }

  final case class CreatePartitionsOptions(validateOnly: Boolean, timeout: Option[Duration]) {
    def asJava: JCreatePartitionsOptions = withTimeout(new JCreatePartitionsOptions().validateOnly(validateOnly), timeout)
  }

  final case class ListOffsetsOptions(timeout: Option[Duration]) {
    def asJava: JListOffsetsOptions = withTimeout(new JListOffsetsOptions(), timeout)
  }

  final case class AlterConsumerGroupOffsetsOptions(timeout: Option[Duration]) {
    def asJava: JAlterConsumerGroupOffsetsOptions = withTimeout(new JAlterConsumerGroupOffsetsOptions(), timeout)
  }

  final case class DeleteConsumerGroupOptions(timeout: Option[Duration]) {
    def asJava: JDeleteConsumerGroupsOptions = withTimeout(new JDeleteConsumerGroupsOptions(), timeout)
  }

  final case class DescribeConsumerGroupsOptions(timeout: Option[Duration]) {
    def asJava: JDescribeConsumerGroupsOptions = withTimeout(new JDescribeConsumerGroupsOptions(), timeout)
  }

  final case class ListConsumerGroupsOptions(timeout: Option[Duration]) {
    def asJava: JListConsumerGroupsOptions = withTimeout(new JListConsumerGroupsOptions(), timeout)
  }

  /** The partitions to read offsets of, for the one-group call; all partitions when empty. */
  final case class ListConsumerGroupOffsetsOptions(partitions: Chunk[TopicPartition])

  /** The partitions to read offsets of for one group; all partitions when empty. */
  final case class ListConsumerGroupOffsetsSpec(partitions: Chunk[TopicPartition]) {
    def asJava: JListConsumerGroupOffsetsSpec =
      if (partitions.isEmpty) new JListConsumerGroupOffsetsSpec()
      else new JListConsumerGroupOffsetsSpec().topicPartitions(partitions.map(_.asJava).asJava)
  }

  /**
   * There is no MaxTimestampSpec here. zio-kafka has one, mapped to kafka-clients'
   * OffsetSpec.maxTimestamp().
   */
  enum OffsetSpec(val asJava: JOffsetSpec) {
    case EarliestSpec extends OffsetSpec(JOffsetSpec.earliest())
    case LatestSpec   extends OffsetSpec(JOffsetSpec.latest())
    case TimestampSpec(timestamp: Long) extends OffsetSpec(JOffsetSpec.forTimestamp(timestamp))
  }

  final case class ListOffsetsResultInfo(offset: Long, timestamp: Long, leaderEpoch: Option[Int])

  object ListOffsetsResultInfo {
    def apply(info: ListOffsetsResult.ListOffsetsResultInfo): ListOffsetsResultInfo =
      ListOffsetsResultInfo(info.offset(), info.timestamp(), info.leaderEpoch().toScala.map(_.intValue))
  }

  final case class TopicListing(name: String, isInternal: Boolean)

  final case class Node(id: Int, host: Option[String], port: Option[Int], rack: Option[String] = None) {
    def asJava: JNode = new JNode(id, host.getOrElse(""), port.getOrElse(-1), rack.orNull)
  }

  object Node {

    /** None for a missing node (null or kafka-clients' empty node). */
    def apply(node: JNode): Option[Node] =
      Option(node)
        .filterNot(_.isEmpty)
        .map(n => Node(n.id(), Option(n.host()).filter(_.nonEmpty), Some(n.port()).filter(_ >= 0), Option(n.rack())))
  }

  final case class TopicPartitionInfo(partition: Int, leader: Option[Node], replicas: List[Node], isr: List[Node])

  object TopicPartitionInfo {
    def apply(info: JTopicPartitionInfo): TopicPartitionInfo =
      TopicPartitionInfo(
        info.partition(),
        Node(info.leader()),
        info.replicas().asScala.toList.flatMap(Node(_)),
        info.isr().asScala.toList.flatMap(Node(_))
      )
  }

  /**
   * Authorized operations are not kept here. zio-kafka's TopicDescription carries them as an
   * optional set.
   */
  final case class TopicDescription(name: String, internal: Boolean, partitions: List[TopicPartitionInfo])

  object TopicDescription {
    def apply(d: JTopicDescription): TopicDescription =
      TopicDescription(d.name(), d.isInternal(), d.partitions().asScala.toList.map(TopicPartitionInfo(_)))
  }

  /** Kafka's newer group states (assigning, reconciling) read as Unknown. */
  enum ConsumerGroupState(val asJava: JConsumerGroupState) {
    case Unknown             extends ConsumerGroupState(JConsumerGroupState.UNKNOWN)
    case PreparingRebalance  extends ConsumerGroupState(JConsumerGroupState.PREPARING_REBALANCE)
    case CompletingRebalance extends ConsumerGroupState(JConsumerGroupState.COMPLETING_REBALANCE)
    case Stable              extends ConsumerGroupState(JConsumerGroupState.STABLE)
    case Dead                extends ConsumerGroupState(JConsumerGroupState.DEAD)
    case Empty               extends ConsumerGroupState(JConsumerGroupState.EMPTY)
  }

  object ConsumerGroupState {
    def fromJava(state: JConsumerGroupState): ConsumerGroupState = values.find(_.asJava == state).getOrElse(Unknown)
  }

  final case class MemberDescription(
      consumerId: String,
      groupInstanceId: Option[String],
      clientId: String,
      host: String,
      assignment: Set[TopicPartition]
  )

  /**
   * There is no simple-group flag and no authorized operations here. zio-kafka's
   * ConsumerGroupDescription has both.
   */
  final case class ConsumerGroupDescription(
      groupId: String,
      members: List[MemberDescription],
      partitionAssignor: String,
      state: ConsumerGroupState,
      coordinator: Option[Node]
  )

  object ConsumerGroupDescription {
    def apply(d: JConsumerGroupDescription): ConsumerGroupDescription =
      ConsumerGroupDescription(
        d.groupId(),
        d.members().asScala.toList.map { m =>
          MemberDescription(
            m.consumerId(),
            m.groupInstanceId().toScala,
            m.clientId(),
            m.host(),
            m.assignment().topicPartitions().asScala.map(TopicPartition(_)).toSet
          )
        },
        d.partitionAssignor(),
        ConsumerGroupState.fromJava(d.state()),
        Node(d.coordinator())
      )
  }

  final case class ConsumerGroupListing(groupId: String, isSimple: Boolean)

  final case class ReplicaInfo(size: Long, offsetLag: Long, isFuture: Boolean)

  /** `error` is null when the log dir has none. */
  final case class LogDirDescription(error: ApiException, replicaInfos: Map[TopicPartition, ReplicaInfo])

  object LogDirDescription {
    def apply(d: JLogDirDescription): LogDirDescription =
      LogDirDescription(
        d.error(),
        d.replicaInfos().asScala.iterator.map { case (tp, ri: JReplicaInfo) =>
          TopicPartition(tp) -> ReplicaInfo(ri.size(), ri.offsetLag(), ri.isFuture())
        }.toMap
      )
  }

  type MetricName = org.apache.kafka.common.MetricName
  type Metric     = org.apache.kafka.common.Metric

  private final class Live(admin: Admin) extends AdminClient {

    override def createTopics(newTopics: Iterable[NewTopic], options: Option[CreateTopicsOptions]): Task[Unit] =
      fromKafkaFutureVoid(ZIO.attempt {
        val topics = newTopics.map(_.asJava).asJavaCollection
        options.fold(admin.createTopics(topics))(o => admin.createTopics(topics, o.asJava)).all()
      })

    override def createTopic(newTopic: NewTopic, validateOnly: Boolean): Task[Unit] =
      createTopics(List(newTopic), Some(CreateTopicsOptions(validateOnly, None)))

    override def deleteConsumerGroups(groupIds: Iterable[String], options: Option[DeleteConsumerGroupOptions]): Task[Unit] =
      fromKafkaFutureVoid(ZIO.attempt {
        val ids = groupIds.asJavaCollection
        options.fold(admin.deleteConsumerGroups(ids))(o => admin.deleteConsumerGroups(ids, o.asJava)).all()
      })

    override def deleteTopics(topics: Iterable[String], options: Option[DeleteTopicsOptions]): Task[Unit] =
      fromKafkaFutureVoid(ZIO.attempt {
        val names = topics.asJavaCollection
        options.fold(admin.deleteTopics(names))(o => admin.deleteTopics(names, o.asJava)).all()
      })

    override def deleteTopic(topic: String): Task[Unit] = deleteTopics(List(topic))

    override def deleteRecords(
        recordsToDelete: Map[TopicPartition, RecordsToDelete],
        deleteRecordsOptions: Option[DeleteRecordsOptions]
    ): Task[Unit] =
      fromKafkaFutureVoid(ZIO.attempt {
        val records = recordsToDelete.bimap(_.asJava, identity).asJava
        deleteRecordsOptions.fold(admin.deleteRecords(records))(o => admin.deleteRecords(records, o.asJava)).all()
      })

    override def listTopics(listTopicsOptions: Option[ListTopicsOptions]): Task[Map[String, TopicListing]] =
      fromKafkaFuture(ZIO.attempt {
        listTopicsOptions.fold(admin.listTopics())(o => admin.listTopics(o.asJava)).namesToListings()
      }).map(_.asScala.toMap.bimap(identity, l => TopicListing(l.name(), l.isInternal())))

    override def describeTopics(topicNames: Iterable[String], options: Option[DescribeTopicsOptions]): Task[Map[String, TopicDescription]] =
      fromKafkaFuture(ZIO.attempt {
        val names = topicNames.asJavaCollection
        options.fold(admin.describeTopics(names))(o => admin.describeTopics(names, o.asJava)).allTopicNames()
      }).map(_.asScala.bimap(identity, TopicDescription(_)))

    private def describeConfigsResult(configResources: Iterable[ConfigResource], options: Option[DescribeConfigsOptions]) =
      ZIO.attempt {
        val resources = configResources.map(_.asJava).asJavaCollection
        options.fold(admin.describeConfigs(resources))(o => admin.describeConfigs(resources, o.asJava))
      }

    override def describeConfigs(
        configResources: Iterable[ConfigResource],
        options: Option[DescribeConfigsOptions]
    ): Task[Map[ConfigResource, KafkaConfig]] = {
      val byJava = configResources.map(r => r.asJava -> r).toMap
      fromKafkaFuture(describeConfigsResult(configResources, options).map(_.all()))
        .map(_.asScala.collect { case (r, c) if byJava.contains(r) => byJava(r) -> KafkaConfig(c) }.toMap)
    }

    override def describeConfigsAsync(
        configResources: Iterable[ConfigResource],
        options: Option[DescribeConfigsOptions]
    ): Task[Map[ConfigResource, Task[KafkaConfig]]] = {
      val byJava = configResources.map(r => r.asJava -> r).toMap
      describeConfigsResult(configResources, options).map(
        _.values().asScala.collect { case (r, f) if byJava.contains(r) => byJava(r) -> fromKafkaFuture(ZIO.succeed(f)).map(KafkaConfig(_)) }.toMap
      )
    }

    private def describeCluster(options: Option[DescribeClusterOptions]) =
      ZIO.attempt(options.fold(admin.describeCluster())(o => admin.describeCluster(o.asJava)))

    override def describeClusterNodes(options: Option[DescribeClusterOptions]): Task[List[Node]] =
      fromKafkaFuture(describeCluster(options).map(_.nodes())).map(_.asScala.toList.flatMap(Node(_)))

    override def describeClusterController(options: Option[DescribeClusterOptions]): Task[Option[Node]] =
      fromKafkaFuture(describeCluster(options).map(_.controller())).map(Node(_))

    override def describeClusterId(options: Option[DescribeClusterOptions]): Task[String] =
      fromKafkaFuture(describeCluster(options).map(_.clusterId()))

    override def describeClusterAuthorizedOperations(options: Option[DescribeClusterOptions]): Task[Set[AclOperation]] =
      fromKafkaFuture(describeCluster(options).map(_.authorizedOperations()))
        .map(ops => Option(ops).fold(Set.empty[AclOperation])(_.asScala.map(AclOperation.fromJava).toSet))

    override def createPartitions(newPartitions: Map[String, NewPartitions], options: Option[CreatePartitionsOptions]): Task[Unit] =
      fromKafkaFutureVoid(ZIO.attempt {
        val partitions = newPartitions.bimap(identity, _.asJava).asJava
        options.fold(admin.createPartitions(partitions))(o => admin.createPartitions(partitions, o.asJava)).all()
      })

    private def listOffsetsResult(topicPartitionOffsets: Map[TopicPartition, OffsetSpec], options: Option[ListOffsetsOptions]) =
      ZIO.attempt {
        val specs = topicPartitionOffsets.bimap(_.asJava, _.asJava).asJava
        options.fold(admin.listOffsets(specs))(o => admin.listOffsets(specs, o.asJava))
      }

    override def listOffsets(
        topicPartitionOffsets: Map[TopicPartition, OffsetSpec],
        options: Option[ListOffsetsOptions]
    ): Task[Map[TopicPartition, ListOffsetsResultInfo]] =
      fromKafkaFuture(listOffsetsResult(topicPartitionOffsets, options).map(_.all()))
        .map(_.asScala.bimap(TopicPartition(_), ListOffsetsResultInfo(_)))

    override def listOffsetsAsync(
        topicPartitionOffsets: Map[TopicPartition, OffsetSpec],
        options: Option[ListOffsetsOptions]
    ): Task[Map[TopicPartition, Task[ListOffsetsResultInfo]]] =
      listOffsetsResult(topicPartitionOffsets, options).map { result =>
        topicPartitionOffsets.keys.map { tp =>
          tp -> fromKafkaFuture(ZIO.attempt(result.partitionResult(tp.asJava))).map(ListOffsetsResultInfo(_))
        }.toMap
      }

    private def offsetsOf(offsets: java.util.Map[JTopicPartition, JOffsetAndMetadata]): Map[TopicPartition, OffsetAndMetadata] =
      // A partition without a committed offset comes back with a null value; it is left out.
      offsets.asScala.filter { case (_, om) => om != null }.bimap(TopicPartition(_), OffsetAndMetadata(_))

    override def listConsumerGroupOffsets(
        groupId: String,
        options: Option[ListConsumerGroupOffsetsOptions]
    ): Task[Map[TopicPartition, OffsetAndMetadata]] =
      listConsumerGroupOffsets(Map(groupId -> ListConsumerGroupOffsetsSpec(options.fold(Chunk.empty[TopicPartition])(_.partitions))))
        .map(_.getOrElse(groupId, Map.empty))

    override def listConsumerGroupOffsets(
        groupSpecs: Map[String, ListConsumerGroupOffsetsSpec]
    ): Task[Map[String, Map[TopicPartition, OffsetAndMetadata]]] =
      fromKafkaFuture(ZIO.attempt(admin.listConsumerGroupOffsets(groupSpecs.bimap(identity, _.asJava).asJava).all()))
        .map(_.asScala.bimap(identity, offsetsOf))

    override def listConsumerGroupOffsets(
        groupSpecs: Map[String, ListConsumerGroupOffsetsSpec],
        options: ListConsumerGroupOffsetsOptions
    ): Task[Map[String, Map[TopicPartition, OffsetAndMetadata]]] =
      // The partitions of a multi-group call are those of each group's spec.
      fromKafkaFuture(
        ZIO.attempt(admin.listConsumerGroupOffsets(groupSpecs.bimap(identity, _.asJava).asJava, new JListConsumerGroupOffsetsOptions()).all())
      ).map(_.asScala.bimap(identity, offsetsOf))

    override def alterConsumerGroupOffsets(
        groupId: String,
        offsets: Map[TopicPartition, OffsetAndMetadata],
        options: Option[AlterConsumerGroupOffsetsOptions]
    ): Task[Unit] =
      fromKafkaFutureVoid(ZIO.attempt {
        val javaOffsets = offsets.bimap(_.asJava, _.asJava).asJava
        options.fold(admin.alterConsumerGroupOffsets(groupId, javaOffsets))(o => admin.alterConsumerGroupOffsets(groupId, javaOffsets, o.asJava)).all()
      })

    override def metrics: Task[Map[MetricName, Metric]] =
      ZIO.attempt(admin.metrics().asScala.iterator.map { case (name, metric) => (name, metric: Metric) }.toMap)

    override def listConsumerGroups(options: Option[ListConsumerGroupsOptions]): Task[List[ConsumerGroupListing]] =
      fromKafkaFuture(ZIO.attempt(options.fold(admin.listConsumerGroups())(o => admin.listConsumerGroups(o.asJava)).all()))
        .map(_.asScala.toList.map(l => ConsumerGroupListing(l.groupId(), l.isSimpleConsumerGroup())))

    override def describeConsumerGroups(groupIds: String*): Task[Map[String, ConsumerGroupDescription]] =
      describeConsumerGroups(groupIds.toList, None)

    override def describeConsumerGroups(
        groupIds: List[String],
        options: Option[DescribeConsumerGroupsOptions]
    ): Task[Map[String, ConsumerGroupDescription]] =
      fromKafkaFuture(ZIO.attempt {
        val ids = groupIds.asJavaCollection
        options.fold(admin.describeConsumerGroups(ids))(o => admin.describeConsumerGroups(ids, o.asJava)).all()
      }).map(_.asScala.bimap(identity, ConsumerGroupDescription(_)))

    /** The members are named by their group instance ids. */
    override def removeMembersFromConsumerGroup(groupId: String, membersToRemove: Set[String]): Task[Unit] =
      fromKafkaFutureVoid(ZIO.attempt {
        val options = new RemoveMembersFromConsumerGroupOptions(membersToRemove.map(new MemberToRemove(_)).asJavaCollection)
        admin.removeMembersFromConsumerGroup(groupId, options).all()
      })

    private def logDirs(descriptions: java.util.Map[String, JLogDirDescription]): Map[String, LogDirDescription] =
      descriptions.asScala.bimap(identity, LogDirDescription(_))

    override def describeLogDirs(brokersId: Iterable[Int]): Task[Map[Int, Map[String, LogDirDescription]]] =
      fromKafkaFuture(ZIO.attempt(admin.describeLogDirs(brokersId.map(Int.box).asJavaCollection).allDescriptions()))
        .map(_.asScala.bimap(_.intValue, logDirs))

    override def describeLogDirsAsync(brokersId: Iterable[Int]): Task[Map[Int, Task[Map[String, LogDirDescription]]]] =
      ZIO
        .attempt(admin.describeLogDirs(brokersId.map(Int.box).asJavaCollection).descriptions())
        .map(_.asScala.bimap(_.intValue, f => fromKafkaFuture(ZIO.succeed(f)).map(logDirs)))

    private def incrementalAlterConfigsResult(configs: Map[ConfigResource, Iterable[AlterConfigOp]], options: AlterConfigsOptions) =
      ZIO.attempt(admin.incrementalAlterConfigs(configs.bimap(_.asJava, _.map(_.asJava).asJavaCollection).asJava, options.asJava))

    override def incrementalAlterConfigs(configs: Map[ConfigResource, Iterable[AlterConfigOp]], options: AlterConfigsOptions): Task[Unit] =
      fromKafkaFutureVoid(incrementalAlterConfigsResult(configs, options).map(_.all()))

    override def incrementalAlterConfigsAsync(
        configs: Map[ConfigResource, Iterable[AlterConfigOp]],
        options: AlterConfigsOptions
    ): Task[Map[ConfigResource, Task[Unit]]] = {
      val byJava = configs.keys.map(r => r.asJava -> r).toMap
      incrementalAlterConfigsResult(configs, options).map(
        _.values().asScala.collect { case (r, f) if byJava.contains(r) => byJava(r) -> fromKafkaFutureVoid(ZIO.succeed(f)) }.toMap
      )
    }

    @annotation.nowarn("cat=deprecation")
    private def alterConfigsResult(configs: Map[ConfigResource, KafkaConfig], options: AlterConfigsOptions) =
      ZIO.attempt(admin.alterConfigs(configs.bimap(_.asJava, _.asJava).asJava, options.asJava))

    override def alterConfigs(configs: Map[ConfigResource, KafkaConfig], options: AlterConfigsOptions): Task[Unit] =
      fromKafkaFutureVoid(alterConfigsResult(configs, options).map(_.all()))

    override def alterConfigsAsync(configs: Map[ConfigResource, KafkaConfig], options: AlterConfigsOptions): Task[Map[ConfigResource, Task[Unit]]] = {
      val byJava = configs.keys.map(r => r.asJava -> r).toMap
      alterConfigsResult(configs, options).map(
        _.values().asScala.collect { case (r, f) if byJava.contains(r) => byJava(r) -> fromKafkaFutureVoid(ZIO.succeed(f)) }.toMap
      )
    }

    override def describeAcls(filter: AclBindingFilter, options: Option[DescribeAclOptions]): Task[Set[AclBinding]] =
      fromKafkaFuture(ZIO.attempt(options.fold(admin.describeAcls(filter.asJava))(o => admin.describeAcls(filter.asJava, o.asJava)).values()))
        .map(_.asScala.map(AclBinding(_)).toSet)

    private def createAclsResult(acls: Set[AclBinding], options: Option[CreateAclOptions]) =
      ZIO.attempt {
        val bindings = acls.map(_.asJava).asJavaCollection
        options.fold(admin.createAcls(bindings))(o => admin.createAcls(bindings, o.asJava))
      }

    override def createAcls(acls: Set[AclBinding], options: Option[CreateAclOptions]): Task[Unit] =
      fromKafkaFutureVoid(createAclsResult(acls, options).map(_.all()))

    override def createAclsAsync(acls: Set[AclBinding], options: Option[CreateAclOptions]): Task[Map[AclBinding, Task[Unit]]] =
      createAclsResult(acls, options).map(_.values().asScala.bimap(AclBinding(_), f => fromKafkaFutureVoid(ZIO.succeed(f))))

    private def deleteAclsResult(filters: Set[AclBindingFilter], options: Option[DeleteAclsOptions]) =
      ZIO.attempt {
        val javaFilters = filters.map(_.asJava).asJavaCollection
        options.fold(admin.deleteAcls(javaFilters))(o => admin.deleteAcls(javaFilters, o.asJava))
      }

    override def deleteAcls(filters: Set[AclBindingFilter], options: Option[DeleteAclsOptions]): Task[Set[AclBinding]] =
      fromKafkaFuture(deleteAclsResult(filters, options).map(_.all())).map(_.asScala.map(AclBinding(_)).toSet)

    override def deleteAclsAsync(
        filters: Set[AclBindingFilter],
        options: Option[DeleteAclsOptions]
    ): Task[Map[AclBindingFilter, Task[Map[AclBinding, Option[Throwable]]]]] =
      deleteAclsResult(filters, options).map(
        _.values().asScala.bimap(
          AclBindingFilter(_),
          f =>
            fromKafkaFuture(ZIO.succeed(f)).map(
              _.values().asScala.iterator
                .filter(_.binding() != null)
                .map(r => AclBinding(r.binding()) -> Option[Throwable](r.exception()))
                .toMap
            )
        )
      )
  }
}
