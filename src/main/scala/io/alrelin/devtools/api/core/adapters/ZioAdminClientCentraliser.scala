/*
 * Wraps a Kafka admin client so that each request made through the live class first takes a permit
 * from one shared semaphore, which caps how many Kafka requests run at once. The trait adds ACL
 * queries, broker API version lookup, controller counting, batched consumer group offset listing
 * and removal of all group members to the zio-kafka AdminClient interface. The live class forwards
 * most AdminClient methods to the zio-kafka client and sends the added calls through the Java
 * Admin, ApiVersionCaller or JavaClientWrapper, wrapping each effect in rateLimited. The
 * companion's make creates the semaphore and the instance together, and rateLimited is the
 * extension that holds a permit while an effect runs.
 */
package io.alrelin.devtools.api.core.adapters
import io.alrelin.common.model.kafka.ControllerCount
import io.alrelin.devtools.api.common.types.cluster.NodeId
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.common.types.primitives.PosInt
import io.alrelin.devtools.api.core.adapters.apiversion.ApiVersionCaller
import io.alrelin.devtools.api.core.model.acl.AclPrincipal
import org.apache.kafka.clients.admin.Admin
import org.apache.kafka.clients.admin.{ListConsumerGroupOffsetsSpec => JListConsumerGroupOffsetsSpec}
import org.apache.kafka.clients.admin.RecordsToDelete
import org.apache.kafka.clients.admin.RemoveMembersFromConsumerGroupOptions
import org.apache.kafka.common.acl.AccessControlEntryFilter
import org.apache.kafka.common.acl.AclBinding
import org.apache.kafka.common.acl.AclBindingFilter
import org.apache.kafka.common.acl.AclOperation
import org.apache.kafka.common.acl.AclPermissionType
import org.apache.kafka.common.errors.UnsupportedVersionException
import org.apache.kafka.common.requests.ApiVersionsResponse
import org.apache.kafka.common.resource.PatternType
import org.apache.kafka.common.resource.ResourcePatternFilter
import org.apache.kafka.common.resource.ResourceType
import zio.ExecutionStrategy
import zio.Semaphore
import zio.Task
import zio.UIO
import zio.ZIO
import zio.kafka.admin.AdminClient
import zio.kafka.admin.AdminClient._
import zio.kafka.admin.acl.CreateAclOptions
import zio.kafka.admin.acl.DeleteAclsOptions
import zio.kafka.admin.acl.DescribeAclOptions
import zio.kafka.admin.acl.{AclBinding => ZAclBinding}
import zio.kafka.admin.acl.{AclBindingFilter => ZAclBindingFilter}
import zio.kafka.admin.acl.{AclOperation => ZAclOperation}

import scala.jdk.CollectionConverters._

/**
 * The full zio-kafka admin surface plus the extra queries below, so callers need only this one
 * type to reach the cluster.
 */
trait ZioAdminClientCentraliser extends AdminClient {
  def apiVersion(brokerId: NodeId): Task[org.apache.kafka.common.requests.ApiVersionsResponse]
  def allAcl: Task[List[org.apache.kafka.common.acl.AclBinding]]
  def aclForTopic(topicName: TopicName): Task[List[org.apache.kafka.common.acl.AclBinding]]
  def aclForPrincipal(
      aclPrincipal: AclPrincipal
  ): Task[List[org.apache.kafka.common.acl.AclBinding]]
  /**
   * Returns the number of active controllers, trying the KRaft metadata quorum first and falling
   * back when the cluster does not support it.
   */
  def controllerCount(nodes: List[Node]): Task[ControllerCount]
  def listConsumerGroupOffsets(
      groups: Set[String]
  ): Task[Map[String, Map[TopicPartition, OffsetAndMetadata]]]
  /**
   * Removes every member of the group rather than a chosen subset, unlike the inherited
   * two-argument overload.
   */
  def removeMembersFromConsumerGroup(groupId: String): Task[Unit]
}

/**
 * The semaphore is shared by every method, so its permit count bounds all concurrent requests from
 * this instance. listConsumerGroupOffsetsBatchSize sets the batch size for both listOffsets and
 * the Set-based listConsumerGroupOffsets and must be positive, since grouped throws on zero.
 * batchParallelSize is how many batches may run at once.
 */
private[adapters] final class ZioAdminClientsCentraliserLive(
    semaphore: Semaphore,
    zioAdmin: AdminClient,
    apiVersionCaller: ApiVersionCaller,
    javaAdminClient: Admin,
    javaClientWrapper: JavaClientWrapper,
    listConsumerGroupOffsetsBatchSize: Int,
    batchParallelSize: Int
) extends ZioAdminClientCentraliser {

  import ZioAdminClientsCentraliserLive.ZioExtension

  /**
   * Exposed implicitly so every rateLimited call in the class picks up the same semaphore without
   * passing it.
   */
  implicit private def s: Semaphore = semaphore

  /**
   * ZIO.attempt turns an exception thrown while building the request into a failed Task instead of
   * a defect; fromKafkaFuture then awaits the KafkaFuture, and the Java collection is copied into
   * a Scala List.
   */
  private def getAcl(filter: AclBindingFilter): Task[List[AclBinding]] =
    AdminClient
      .fromKafkaFuture(ZIO.attempt(javaAdminClient.describeAcls(filter).values()))
      .rateLimited
      .map(_.asScala.toList)

  override def allAcl: Task[List[AclBinding]] = getAcl(AclBindingFilter.ANY)

  /**
   * Lists the ACLs granted to one principal on any resource, for any operation and any permission
   * type.
   */
  override def aclForPrincipal(aclPrincipal: AclPrincipal): Task[List[AclBinding]] = {
    val principalFilter = aclPrincipal.toJavaString
    // In Kafka's AccessControlEntryFilter a null field matches anything, so null here means the
    // ACL's host is not filtered.
    val hostFilter      = null
    getAcl(
      new AclBindingFilter(
        ResourcePatternFilter.ANY,
        new AccessControlEntryFilter(
          principalFilter,
          hostFilter,
          AclOperation.ANY,
          AclPermissionType.ANY
        )
      )
    )
  }

  /**
   * PatternType.MATCH returns every ACL that would apply to the topic, including literal, prefixed
   * and wildcard bindings, not just bindings whose name equals the topic.
   */
  override def aclForTopic(topicName: TopicName): Task[List[AclBinding]] = {
    val filter = new AclBindingFilter(
      new ResourcePatternFilter(
        ResourceType.TOPIC,
        topicName.value,
        PatternType.MATCH
      ),
      AccessControlEntryFilter.ANY
    )
    AdminClient
      .fromKafkaFuture(ZIO.attempt(javaAdminClient.describeAcls(filter).values()))
      .rateLimited
      .map(_.asScala.toList)
  }

  /**
   * From here the ZIO-typed methods forward to the zio-kafka client unchanged, apart from running
   * inside a semaphore permit.
   */
  override def describeAcls(
      filter: ZAclBindingFilter,
      options: Option[DescribeAclOptions]
  ): Task[Set[ZAclBinding]] = zioAdmin.describeAcls(filter, options).rateLimited

  override def createAcls(
      acls: Set[ZAclBinding],
      options: Option[CreateAclOptions]
  ): Task[Unit] = zioAdmin.createAcls(acls, options).rateLimited

  /**
   * Only the outer Task holds the permit; the per-binding Tasks in the returned map run later,
   * outside the limit. The other Async methods behave the same way.
   */
  override def createAclsAsync(
      acls: Set[ZAclBinding],
      options: Option[CreateAclOptions]
  ): Task[Map[ZAclBinding, Task[Unit]]] =
    zioAdmin.createAclsAsync(acls, options).rateLimited

  override def deleteAcls(
      filters: Set[ZAclBindingFilter],
      options: Option[DeleteAclsOptions]
  ): Task[Set[ZAclBinding]] =
    zioAdmin.deleteAcls(filters, options).rateLimited

  override def deleteAclsAsync(
      filters: Set[ZAclBindingFilter],
      options: Option[DeleteAclsOptions]
  ): Task[Map[ZAclBindingFilter, Task[Map[ZAclBinding, Option[Throwable]]]]] =
    zioAdmin.deleteAclsAsync(filters, options).rateLimited

  /**
   * Asks one broker which API versions it supports, under the same concurrency limit as admin
   * calls.
   */
  override def apiVersion(brokerId: NodeId): Task[ApiVersionsResponse] =
    apiVersionCaller.apiVersion(brokerId).rateLimited

  override def createTopics(
      newTopics: Iterable[NewTopic],
      options: Option[CreateTopicsOptions]
  ): Task[Unit] =
    zioAdmin.createTopics(newTopics, options).rateLimited

  override def createTopic(newTopic: NewTopic, validateOnly: Boolean): Task[Unit] =
    zioAdmin.createTopic(newTopic, validateOnly).rateLimited

  override def deleteTopics(
      topics: Iterable[String],
      options: Option[DeleteTopicsOptions]
  ): Task[Unit] = zioAdmin.deleteTopics(topics, options).rateLimited

  override def deleteTopic(topic: String): Task[Unit] = zioAdmin.deleteTopic(topic).rateLimited

  override def deleteRecords(
      recordsToDelete: Map[TopicPartition, RecordsToDelete],
      deleteRecordsOptions: Option[DeleteRecordsOptions]
  ): Task[Unit] = zioAdmin.deleteRecords(recordsToDelete, deleteRecordsOptions).rateLimited

  override def listTopics(
      listTopicsOptions: Option[ListTopicsOptions]
  ): Task[Map[String, TopicListing]] = zioAdmin.listTopics(listTopicsOptions).rateLimited

  override def describeTopics(
      topicNames: Iterable[String],
      options: Option[DescribeTopicsOptions]
  ): Task[Map[String, TopicDescription]] =
    zioAdmin.describeTopics(topicNames, options).rateLimited

  override def describeConfigs(
      configResources: Iterable[ConfigResource],
      options: Option[DescribeConfigsOptions]
  ): Task[Map[ConfigResource, KafkaConfig]] =
    zioAdmin.describeConfigs(configResources, options).rateLimited

  override def describeConfigsAsync(
      configResources: Iterable[ConfigResource],
      options: Option[DescribeConfigsOptions]
  ): Task[Map[ConfigResource, Task[KafkaConfig]]] =
    zioAdmin.describeConfigsAsync(configResources, options).rateLimited

  override def describeClusterNodes(
      options: Option[DescribeClusterOptions]
  ): Task[List[Node]] = zioAdmin.describeClusterNodes(options).rateLimited

  override def describeClusterController(
      options: Option[DescribeClusterOptions]
  ): Task[Option[Node]] = zioAdmin.describeClusterController(options).rateLimited

  override def describeClusterId(options: Option[DescribeClusterOptions]): Task[String] =
    zioAdmin.describeClusterId(options).rateLimited

  override def describeClusterAuthorizedOperations(
      options: Option[DescribeClusterOptions]
  ): Task[Set[ZAclOperation]] =
    zioAdmin.describeClusterAuthorizedOperations(options).rateLimited

  override def createPartitions(
      newPartitions: Map[String, NewPartitions],
      options: Option[CreatePartitionsOptions]
  ): Task[Unit] = zioAdmin.createPartitions(newPartitions, options).rateLimited

  /**
   * Splits the request into batches of listConsumerGroupOffsetsBatchSize partitions and runs up to
   * batchParallelSize batches at once, each holding its own permit. For example, 250 partitions
   * with a batch size of 100 make batches of 100, 100 and 50. Batch keys are disjoint, so merging
   * with ++ loses nothing. An empty input makes no batches, and reduceOption then yields an empty
   * map.
   */
  override def listOffsets(
      topicPartitionOffsets: Map[TopicPartition, OffsetSpec],
      options: Option[ListOffsetsOptions]
  ): Task[Map[TopicPartition, ListOffsetsResultInfo]] =
    ZIO
      .foreachExec(topicPartitionOffsets.grouped(listConsumerGroupOffsetsBatchSize).toList)(
        ExecutionStrategy
          .ParallelN(batchParallelSize)
      )(tpos => zioAdmin.listOffsets(tpos, options).rateLimited)
      .map(_.reduceOption(_ ++ _).getOrElse(Map.empty))

  override def listOffsetsAsync(
      topicPartitionOffsets: Map[TopicPartition, OffsetSpec],
      options: Option[ListOffsetsOptions]
  ): Task[Map[TopicPartition, Task[ListOffsetsResultInfo]]] =
    zioAdmin.listOffsetsAsync(topicPartitionOffsets, options).rateLimited

  override def listConsumerGroupOffsets(
      groupId: String,
      options: Option[ListConsumerGroupOffsetsOptions]
  ): Task[Map[TopicPartition, OffsetAndMetadata]] =
    zioAdmin.listConsumerGroupOffsets(groupId, options).rateLimited

  override def alterConsumerGroupOffsets(
      groupId: String,
      offsets: Map[TopicPartition, OffsetAndMetadata],
      options: Option[AlterConsumerGroupOffsetsOptions]
  ): Task[Unit] =
    zioAdmin.alterConsumerGroupOffsets(groupId, offsets, options).rateLimited

  override def deleteConsumerGroups(
      groupIds: Iterable[String],
      options: Option[DeleteConsumerGroupOptions]
  ): Task[Unit] = zioAdmin.deleteConsumerGroups(groupIds, options).rateLimited

  override def metrics: Task[Map[MetricName, Metric]] = zioAdmin.metrics.rateLimited

  override def listConsumerGroups(
      options: Option[ListConsumerGroupsOptions]
  ): Task[List[ConsumerGroupListing]] = zioAdmin.listConsumerGroups(options).rateLimited

  override def listConsumerGroupOffsets(
      groupSpecs: Map[String, ListConsumerGroupOffsetsSpec]
  ): Task[Map[String, Map[TopicPartition, OffsetAndMetadata]]] =
    zioAdmin.listConsumerGroupOffsets(groupSpecs).rateLimited

  override def listConsumerGroupOffsets(
      groupSpecs: Map[String, ListConsumerGroupOffsetsSpec],
      options: ListConsumerGroupOffsetsOptions
  ): Task[Map[String, Map[TopicPartition, OffsetAndMetadata]]] =
    zioAdmin.listConsumerGroupOffsets(groupSpecs, options).rateLimited

  override def describeConsumerGroups(
      groupIds: String*
  ): Task[Map[String, ConsumerGroupDescription]] =
    zioAdmin.describeConsumerGroups(groupIds: _*).rateLimited

  override def describeConsumerGroups(
      groupIds: List[String],
      options: Option[DescribeConsumerGroupsOptions]
  ): Task[Map[String, ConsumerGroupDescription]] =
    zioAdmin.describeConsumerGroups(groupIds, options).rateLimited

  override def removeMembersFromConsumerGroup(
      groupId: String,
      membersToRemove: Set[String]
  ): Task[Unit] =
    zioAdmin.removeMembersFromConsumerGroup(groupId, membersToRemove).rateLimited

  override def describeLogDirs(brokersId: Iterable[Int]): ZIO[Any, Throwable, Map[Int, Map[String, LogDirDescription]]] =
    zioAdmin.describeLogDirs(brokersId).rateLimited

  override def describeLogDirsAsync(brokersId: Iterable[Int]): ZIO[Any, Throwable, Map[Int, Task[Map[String, LogDirDescription]]]] =
    zioAdmin.describeLogDirsAsync(brokersId).rateLimited

  override def incrementalAlterConfigs(
      configs: Map[ConfigResource, Iterable[AlterConfigOp]],
      options: AlterConfigsOptions
  ): Task[Unit] =
    zioAdmin.incrementalAlterConfigs(configs, options).rateLimited

  override def incrementalAlterConfigsAsync(
      configs: Map[ConfigResource, Iterable[AlterConfigOp]],
      options: AlterConfigsOptions
  ): Task[Map[ConfigResource, Task[Unit]]] =
    zioAdmin.incrementalAlterConfigsAsync(configs, options).rateLimited

  override def alterConfigs(
      configs: Map[ConfigResource, KafkaConfig],
      options: AlterConfigsOptions
  ): Task[Unit] =
    zioAdmin.alterConfigs(configs, options).rateLimited

  override def alterConfigsAsync(
      configs: Map[ConfigResource, KafkaConfig],
      options: AlterConfigsOptions
  ): Task[Map[ConfigResource, Task[Unit]]] =
    zioAdmin.alterConfigsAsync(configs, options).rateLimited

  /**
   * Only UnsupportedVersionException, which the code treats as a non-KRaft cluster, becomes None
   * and triggers the fallback through javaClientWrapper. Any other failure is returned as is.
   */
  override def controllerCount(nodes: List[Node]): Task[ControllerCount] = {
    val kraftResult = kraftControllerCount
      .map(Some(_))
      .catchSome { case _: UnsupportedVersionException =>
        ZIO.logDebug(s"Cluster isn't a Kraft cluster, fallback on regular call.").as(None)
      }
      .rateLimited

    // The KRaft attempt releases its permit before the fallback takes one, so this path never
    // needs two permits at the same time, even when the semaphore has only one.
    kraftResult.someOrElseZIO(javaClientWrapper.controllerCount(nodes).rateLimited)
  }

  // In Kraft mode, counts one controller when the quorum leader is among the voters
  private val kraftControllerCount: ZIO[Any, Throwable, ControllerCount.Type] =
    // Kept as a val because it only describes an effect, which runs again on each use.
    // attemptBlocking moves the describeMetadataQuorum call onto the blocking pool.
    ZIO.logDebug(s"Try to compute controller count in Kraft mode.") *>
      AdminClient
        .fromKafkaFuture[org.apache.kafka.clients.admin.QuorumInfo](
          ZIO.attemptBlocking(javaAdminClient.describeMetadataQuorum().quorumInfo())
        )
        .flatMap[Any, Throwable, ControllerCount] { result =>
          // For example, voters 1, 2 and 3 with leader 2 give a count of 1, while leader 4 with
          // the same voters gives 0 and logs the mismatch.
          val leaderFound = result.voters().asScala.exists(v => v.replicaId() == result.leaderId())
          if (leaderFound)
            ZIO.succeed(ControllerCount(1))
          else {
            ZIO
              .logInfo(
                s"Leader ${result.leaderId()} isn't in voters list ${result.voters().asScala.mkString("[", ",", "]")}"
              )
              .as(ControllerCount(0))
          }

        }

  /**
   * Fetches committed offsets for many groups by splitting the set into batches of
   * listConsumerGroupOffsetsBatchSize groups, sending one Java request per batch and running up to
   * batchParallelSize batches in parallel.
   */
  override def listConsumerGroupOffsets(
      groups: Set[String]
  ): Task[Map[String, Map[TopicPartition, OffsetAndMetadata]]] = {
    def groupBatchOffsets(
        groupBatch: Set[String]
    ): Task[Map[String, Map[TopicPartition, OffsetAndMetadata]]] = {

      // Each group gets a spec with no partitions set, which asks Kafka for all of that group's
      // committed offsets.
      val groupSpecs = groupBatch.map(g => (g -> new JListConsumerGroupOffsetsSpec())).toMap.asJava
      AdminClient
        .fromKafkaFuture(
          ZIO.attemptBlocking(
            javaAdminClient
              .listConsumerGroupOffsets(
                groupSpecs
              )
              .all()
          )
        )
        .map {
          // Partitions whose OffsetAndMetadata is null are dropped before the rest are wrapped as
          // zio-kafka TopicPartition and OffsetAndMetadata, so the result holds only real entries.
          _.asScala.map { case (groupId, offsets) =>
            groupId -> offsets.asScala
              .filter { case (_, om) => om != null }
              .bimap(AdminClient.TopicPartition(_), AdminClient.OffsetAndMetadata(_))
              .toMap
          }.toMap
        }
        .rateLimited
    }

    // For example, 45 groups with a batch size of 20 make batches of 20, 20 and 5. Group ids come
    // from a Set, so the flattened batch maps never collide in toMap, and an empty set gives an
    // empty map.
    ZIO
      .foreachExec(groups.grouped(listConsumerGroupOffsetsBatchSize).toList)(
        ExecutionStrategy
          .ParallelN(batchParallelSize)
      )(batchGroup => groupBatchOffsets(batchGroup))
      .map(_.flatten.toMap)

  }

  override def removeMembersFromConsumerGroup(groupId: String): Task[Unit] = {
    // Options created with no members tell Kafka to remove all current members of the group.
    val options = new RemoveMembersFromConsumerGroupOptions()
    // all() completes once the whole removal finishes; its value is discarded with unit.
    AdminClient.fromKafkaFuture(ZIO.attemptBlocking(javaAdminClient.removeMembersFromConsumerGroup(groupId, options).all())).unit.rateLimited
  }
}

object ZioAdminClientsCentraliserLive {
  /**
   * Semaphore creation cannot fail, hence UIO. Each call builds a new semaphore, so two instances
   * made this way do not share a limit.
   */
  def make(
      maxParKafkaRequest: PosInt,
      zioAdmin: AdminClient,
      apiVersionFinder: ApiVersionCaller,
      javaAdminClient: Admin,
      javaClientWrapper: JavaClientWrapper,
      listConsumerGroupOffsetsBatchSize: Int,
      batchParallelSize: Int
  ): UIO[ZioAdminClientCentraliser] =
    // The permit count is maxParKafkaRequest, which is the most requests this instance can have in
    // flight at once.
    Semaphore
      .make(maxParKafkaRequest.value.toLong)
      .map(s =>
        new ZioAdminClientsCentraliserLive(
          s,
          zioAdmin,
          apiVersionFinder,
          javaAdminClient,
          javaClientWrapper,
          listConsumerGroupOffsetsBatchSize,
          batchParallelSize
        )
      )

  /**
   * Declared as a value class so wrapping an effect adds no wrapper object; it exists only to
   * supply the rateLimited syntax.
   */
  private implicit class ZioExtension[-R, +E, +A](private val zio: ZIO[R, E, A]) extends AnyVal {
    /**
     * withPermit takes one permit before the effect starts and releases it when the effect
     * succeeds, fails or is interrupted, so a failing call cannot leak a permit.
     */
    def rateLimited(implicit semaphore: Semaphore): ZIO[R, E, A] =
      semaphore.withPermit(zio)
  }
}
