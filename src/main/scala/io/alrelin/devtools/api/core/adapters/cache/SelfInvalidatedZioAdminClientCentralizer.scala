/*
 * Wraps another ZioAdminClientCentraliser so that a call failing with a Kafka timeout, a Kafka
 * authentication error or an AWS SDK client error also removes the wrapped instance from the cache
 * it came from. Each override passes its arguments unchanged to the delegator and hands the
 * resulting Task to runEffectAndCheckError, along with a label used in log messages. That helper
 * logs each failure, runs the supplied invalidation effect for the matching errors (and on
 * interruption, when enabled), and gives the caller the original outcome unchanged. Whoever builds
 * the wrapper supplies the invalidation effect; this class only decides when to run it and whether
 * to fork it.
 */
package io.alrelin.devtools.api.core.adapters.cache

import com.amazonaws.SdkClientException
import io.alrelin.common.model.kafka.ControllerCount
import io.alrelin.devtools.api.common.types.cluster.{NodeId, TopicName}
import io.alrelin.devtools.api.core.adapters.ZioAdminClientCentraliser
import io.alrelin.devtools.api.core.model.acl.AclPrincipal
import org.apache.kafka.clients.admin.RecordsToDelete
import org.apache.kafka.common.acl.AclBinding
import org.apache.kafka.common.errors.{AuthenticationException, TimeoutException}
import org.apache.kafka.common.requests.ApiVersionsResponse
import zio.{Cause, Task, UIO, ZIO}
import zio.kafka.admin.acl.{AclBindingFilter, AclOperation}
import zio.kafka.admin.AdminClient
import zio.kafka.admin.AdminClient.{
  AlterConfigOp,
  AlterConfigsOptions,
  ConfigResource,
  ConsumerGroupDescription,
  ConsumerGroupListing,
  CreatePartitionsOptions,
  CreateTopicsOptions,
  DeleteConsumerGroupOptions,
  DeleteRecordsOptions,
  DeleteTopicsOptions,
  DescribeClusterOptions,
  DescribeConfigsOptions,
  DescribeConsumerGroupsOptions,
  DescribeTopicsOptions,
  KafkaConfig,
  ListConsumerGroupOffsetsOptions,
  ListConsumerGroupOffsetsSpec,
  ListConsumerGroupsOptions,
  ListOffsetsOptions,
  ListOffsetsResultInfo,
  ListTopicsOptions,
  LogDirDescription,
  Metric,
  MetricName,
  NewPartitions,
  NewTopic,
  Node,
  OffsetAndMetadata,
  OffsetSpec,
  TopicDescription,
  TopicListing,
  TopicPartition
}
import zio.kafka.admin.acl.{
  AclBinding => ZioAclBinding,
  AclBindingFilter => ZioAclBindingFilter,
  CreateAclOptions => ZioCreateAclOptions,
  DeleteAclsOptions => ZioDeleteAclOptions,
  DescribeAclOptions => ZioDescribeAclOptions
}

/** <p>
  * This class implements a decorator pattern on [[ZioAdminClientCentraliser]], that will invalidate its cache delegator on error.
  *
  * If the error is a [[TimeoutException]], an [[AuthenticationException]] or an AWS [[SdkClientException]],
  * the cache delegator will be invalidated. Other errors are only logged.
  *
  * Any method that is called with this decorator will check for its client error in case of failure.
  * </p>
  *
  * @param invalidateDelegatorFromCache The effect removing the delegator from its cache
  * @param invalidateOnInterruption Whether an interrupted call also invalidates the delegator
  * @param forkDaemon Whether the invalidation runs in a daemon fiber
  * @param delegator The decorated class
  */
final private[adapters] class SelfInvalidatedZioAdminClientCentralizer(
    invalidateDelegatorFromCache: UIO[Unit],
    invalidateOnInterruption:     Boolean,
    forkDaemon:                   Boolean
)(
    delegator: ZioAdminClientCentraliser
) extends ZioAdminClientCentraliser {
  // When forkDaemon is set, the invalidation runs in a separate daemon fiber:
  private val forkedInvalidation: UIO[Any] = if (forkDaemon) invalidateDelegatorFromCache.forkDaemon else invalidateDelegatorFromCache

  /**
   * Decorates any delegated Task without changing its success value or its error. The methodName
   * is used only in log text, so it should be unique enough to tell calls apart in logs. For
   * example, if listTopics fails with a TimeoutException, an info line "Failing 'listTopics' call
   * triggered manual cache invalidation" is logged, the invalidation runs, and the caller still
   * receives that same TimeoutException.
   */
  private def runEffectAndCheckError[A](methodName: String)(task: Task[A]): Task[A] = {
    // tapError runs its handler only on a typed failure and then fails again with the original
    // error, so the handler never swallows or replaces it. Defects and interruptions bypass this
    // handler entirely; interruptions are handled separately below.
    val newTask = task.tapError {
      //  We can add extra error types for cache invalidation here
      case ex: TimeoutException =>
        // Cases are tried in order and match by type, so subclasses of these exceptions also
        // invalidate. Cause.fail wraps the throwable so the log entry carries it.
        // forkedInvalidation is an effect value, so it runs anew on each failure; when forkDaemon
        // is set, the handler only waits for the fork, the error returns to the caller without
        // waiting for the cache removal, and the removal is not cut short if the calling fiber
        // ends.
        ZIO.logInfoCause(s"Failing '$methodName' call triggered manual cache invalidation", Cause.fail(ex)) *> forkedInvalidation

      // An authentication failure invalidates the cache in the same way as a timeout, with the
      // same log text.
      case ex: AuthenticationException =>
        ZIO.logInfoCause(s"Failing '$methodName' call triggered manual cache invalidation", Cause.fail(ex)) *> forkedInvalidation

      // Catching Aws specific exceptions
      case ex: SdkClientException =>
        // SdkClientException comes from the AWS SDK rather than Kafka, so AWS-side client errors
        // in the delegator also evict it from the cache.
        ZIO.logInfoCause(s"Failing '$methodName' call triggered manual cache invalidation", Cause.fail(ex)) *> forkedInvalidation

      // Every other error is logged at warning level and leaves the cache untouched; the error
      // still propagates to the caller because tapError re-raises it.
      case ex =>
        ZIO.logWarningCause(s"Failing '$methodName' call did not trigger manual cache invalidation", Cause.fail(ex))
    }

    // The flag is read when the Task is built, not when it runs, so each wrapped call is fixed to
    // one behaviour. onInterrupt runs its effect only when the Task is interrupted, after the
    // interruption, and the call still ends as interrupted.
    if (invalidateOnInterruption)
      newTask.onInterrupt(
        ZIO.logInfo(s"Method '$methodName' call has been interrupted and triggered manual cache invalidation") *> forkedInvalidation
      )
    else
      // Without the flag, an interrupted call leaves the cache untouched, since tapError does not
      // see interruptions.
      newTask
  }

  /**
   * All overrides below follow the same shape: forward to the delegator and wrap the Task under
   * the method's name, so any of them can trigger invalidation.
   */
  override def apiVersion(brokerId: NodeId): Task[ApiVersionsResponse] = runEffectAndCheckError("apiVersion") {
    delegator.apiVersion(brokerId)
  }

  override def allAcl: Task[List[AclBinding]] = runEffectAndCheckError("allAcl") {
    delegator.allAcl
  }

  override def aclForTopic(topicName: TopicName): Task[List[AclBinding]] = runEffectAndCheckError("aclForTopic") {
    delegator.aclForTopic(topicName)
  }

  override def aclForPrincipal(aclPrincipal: AclPrincipal): Task[List[AclBinding]] = runEffectAndCheckError("aclForPrincipal") {
    delegator.aclForPrincipal(aclPrincipal)
  }

  override def controllerCount(nodes: List[Node]): Task[ControllerCount] = runEffectAndCheckError("controllerCount") {
    delegator.controllerCount(nodes)
  }

  override def createTopics(newTopics: Iterable[NewTopic], options: Option[CreateTopicsOptions]): Task[Unit] = runEffectAndCheckError("createTopics") {
    delegator.createTopics(newTopics, options)
  }

  override def createTopic(newTopic: NewTopic, validateOnly: Boolean): Task[Unit] = runEffectAndCheckError("createTopic") {
    delegator.createTopic(newTopic, validateOnly)
  }

  override def deleteConsumerGroups(groupIds: Iterable[String], options: Option[DeleteConsumerGroupOptions]): Task[Unit] =
    runEffectAndCheckError("deleteConsumerGroups") {
      delegator.deleteConsumerGroups(groupIds, options)
    }

  override def deleteTopics(topics: Iterable[String], options: Option[DeleteTopicsOptions]): Task[Unit] = runEffectAndCheckError("deleteTopics") {
    delegator.deleteTopics(topics, options)
  }

  override def deleteTopic(topic: String): Task[Unit] = runEffectAndCheckError("deleteTopic") {
    delegator.deleteTopic(topic)
  }

  override def deleteRecords(recordsToDelete: Map[TopicPartition, RecordsToDelete], deleteRecordsOptions: Option[DeleteRecordsOptions]): Task[Unit] =
    runEffectAndCheckError("deleteRecords") {
      delegator.deleteRecords(recordsToDelete, deleteRecordsOptions)
    }

  override def listTopics(listTopicsOptions: Option[ListTopicsOptions]): Task[Map[String, TopicListing]] = runEffectAndCheckError("listTopics") {
    delegator.listTopics(listTopicsOptions)
  }

  override def describeTopics(topicNames: Iterable[String], options: Option[DescribeTopicsOptions]): Task[Map[String, TopicDescription]] =
    runEffectAndCheckError("describeTopics") {
      delegator.describeTopics(topicNames, options)
    }

  override def describeConfigs(configResources: Iterable[ConfigResource], options: Option[DescribeConfigsOptions]): Task[Map[ConfigResource, KafkaConfig]] =
    runEffectAndCheckError("describeConfigs") {
      delegator.describeConfigs(configResources, options)
    }

  override def describeConfigsAsync(
      configResources: Iterable[ConfigResource],
      options:         Option[DescribeConfigsOptions]
  ): Task[Map[ConfigResource, Task[KafkaConfig]]] = runEffectAndCheckError("describeConfigsAsync") {
    // Only the outer Task is checked here. The per-resource Tasks inside the returned map are
    // passed through untouched, so their later failures do not invalidate the cache. The same
    // holds for every other method ending in Async below.
    delegator.describeConfigsAsync(configResources, options)
  }

  override def describeClusterNodes(
      options: Option[DescribeClusterOptions]
  ): Task[List[Node]] = runEffectAndCheckError("describeClusterNodes") {
    // An empty node list is a success and triggers nothing; only a failure of the Task itself is
    // checked.
    delegator.describeClusterNodes(options)
  }

  override def describeClusterController(
      options: Option[DescribeClusterOptions]
  ): Task[Option[Node]] = runEffectAndCheckError("describeClusterController") {
    delegator.describeClusterController(options)
  }

  override def describeClusterId(options: Option[DescribeClusterOptions]): Task[String] = runEffectAndCheckError("describeClusterId") {
    delegator.describeClusterId(options)
  }

  override def describeClusterAuthorizedOperations(
      options: Option[DescribeClusterOptions]
  ): Task[Set[AclOperation]] =
    runEffectAndCheckError("describeClusterAuthorizedOperations") {
      delegator.describeClusterAuthorizedOperations(options)
    }

  override def createPartitions(
      newPartitions: Map[String, NewPartitions],
      options:       Option[CreatePartitionsOptions]
  ): Task[Unit] = runEffectAndCheckError("createPartitions") {
    delegator.createPartitions(newPartitions, options)
  }

  override def listOffsets(
      topicPartitionOffsets: Map[TopicPartition, OffsetSpec],
      options:               Option[ListOffsetsOptions]
  ): Task[Map[TopicPartition, ListOffsetsResultInfo]] = runEffectAndCheckError("listOffsets") {
    delegator.listOffsets(topicPartitionOffsets, options)
  }

  override def listOffsetsAsync(
      topicPartitionOffsets: Map[TopicPartition, OffsetSpec],
      options:               Option[ListOffsetsOptions]
  ): Task[Map[TopicPartition, Task[ListOffsetsResultInfo]]] = runEffectAndCheckError("listOffsetsAsync") {
    delegator.listOffsetsAsync(topicPartitionOffsets, options)
  }

  override def listConsumerGroupOffsets(
      groupId: String,
      options: Option[ListConsumerGroupOffsetsOptions]
  ): Task[Map[TopicPartition, OffsetAndMetadata]] = runEffectAndCheckError("listConsumerGroupOffsets_1") {
    // The numeric suffixes _1 to _4 give each listConsumerGroupOffsets overload its own log label,
    // so log lines show which overload failed.
    delegator.listConsumerGroupOffsets(groupId, options)
  }

  override def listConsumerGroupOffsets(
      groupSpecs: Map[String, ListConsumerGroupOffsetsSpec]
  ): Task[Map[String, Map[TopicPartition, OffsetAndMetadata]]] = runEffectAndCheckError("listConsumerGroupOffsets_2") {
    // Same delegation as the overload above, taking a map of group specs with no options.
    delegator.listConsumerGroupOffsets(groupSpecs)
  }

  override def listConsumerGroupOffsets(
      groupSpecs: Map[String, ListConsumerGroupOffsetsSpec],
      options:    ListConsumerGroupOffsetsOptions
  ): Task[Map[String, Map[TopicPartition, OffsetAndMetadata]]] = runEffectAndCheckError("listConsumerGroupOffsets_3") {
    delegator.listConsumerGroupOffsets(groupSpecs, options)
  }

  override def listConsumerGroupOffsets(
      groups: Set[String]
  ): Task[Map[String, Map[TopicPartition, OffsetAndMetadata]]] = runEffectAndCheckError("listConsumerGroupOffsets_4") {
    // The overload taking only a set of group names; it logs under the label
    // listConsumerGroupOffsets_4.
    delegator.listConsumerGroupOffsets(groups)
  }

  override def alterConsumerGroupOffsets(
      groupId: String,
      offsets: Map[TopicPartition, OffsetAndMetadata],
      options: Option[AdminClient.AlterConsumerGroupOffsetsOptions]
  ): Task[Unit] = runEffectAndCheckError("alterConsumerGroupOffsets") {
    delegator.alterConsumerGroupOffsets(groupId, offsets, options)
  }

  override def metrics: Task[Map[MetricName, Metric]] = runEffectAndCheckError("metrics") {
    delegator.metrics
  }

  override def listConsumerGroups(
      options: Option[ListConsumerGroupsOptions]
  ): Task[List[ConsumerGroupListing]] = runEffectAndCheckError("listConsumerGroups") {
    delegator.listConsumerGroups(options)
  }

  override def describeConsumerGroups(
      groupIds: String*
  ): Task[Map[String, ConsumerGroupDescription]] = runEffectAndCheckError("describeConsumerGroups_1") {
    // The varargs are expanded back with ": _*" so the delegator's varargs overload receives the
    // same ids, rather than the sequence being passed as a single argument.
    delegator.describeConsumerGroups(groupIds: _*)
  }

  override def describeConsumerGroups(
      groupIds: List[String],
      options:  Option[DescribeConsumerGroupsOptions]
  ): Task[Map[String, ConsumerGroupDescription]] = runEffectAndCheckError("describeConsumerGroups_2") {
    // The list-based overload logs under its own label, describeConsumerGroups_2, to keep it apart
    // from the varargs one.
    delegator.describeConsumerGroups(groupIds, options)
  }

  override def removeMembersFromConsumerGroup(
      groupId:          String,
      membersToRemove:  Set[String]
  ): Task[Unit] = runEffectAndCheckError("removeMembersFromConsumerGroup") {
    delegator.removeMembersFromConsumerGroup(groupId, membersToRemove)
  }

  /**
   * ZIO[Any, Throwable, A] is the same type as Task[A], so this fits runEffectAndCheckError like
   * the other methods.
   */
  override def describeLogDirs(brokersId: Iterable[Int]): ZIO[Any, Throwable, Map[Int, Map[String, LogDirDescription]]] =
    runEffectAndCheckError("describeLogDirs") {
      delegator.describeLogDirs(brokersId)
    }

  override def describeLogDirsAsync(brokersId: Iterable[Int]): ZIO[Any, Throwable, Map[Int, Task[Map[String, LogDirDescription]]]] =
    runEffectAndCheckError("describeLogDirsAsync") {
      delegator.describeLogDirsAsync(brokersId)
    }

  override def incrementalAlterConfigs(configs: Map[ConfigResource, Iterable[AlterConfigOp]], options: AlterConfigsOptions): Task[Unit] =
    runEffectAndCheckError("incrementalAlterConfigs") {
      delegator.incrementalAlterConfigs(configs, options)
    }

  override def incrementalAlterConfigsAsync(
      configs: Map[ConfigResource, Iterable[AlterConfigOp]],
      options: AlterConfigsOptions
  ): Task[Map[ConfigResource, Task[Unit]]] = runEffectAndCheckError("incrementalAlterConfigsAsync") {
    delegator.incrementalAlterConfigsAsync(configs, options)
  }

  /**
   * Unlike most methods here, options is required rather than an Option, and it is passed straight
   * through.
   */
  override def alterConfigs(configs: Map[AdminClient.ConfigResource, KafkaConfig], options: AlterConfigsOptions): Task[Unit] =
    runEffectAndCheckError("alterConfigs") {
      delegator.alterConfigs(configs, options)
    }

  override def alterConfigsAsync(
      configs: Map[ConfigResource, KafkaConfig],
      options: AlterConfigsOptions
  ): Task[Map[ConfigResource, Task[Unit]]] = runEffectAndCheckError("alterConfigsAsync") {
    delegator.alterConfigsAsync(configs, options)
  }

  override def describeAcls(
      filter:  AclBindingFilter,
      options: Option[ZioDescribeAclOptions]
  ): Task[Set[ZioAclBinding]] = runEffectAndCheckError("describeAcls") {
    delegator.describeAcls(filter, options)
  }

  override def createAcls(
      acls:    Set[ZioAclBinding],
      options: Option[ZioCreateAclOptions]
  ): Task[Unit] = runEffectAndCheckError("createAcls") {
    delegator.createAcls(acls, options)
  }

  override def createAclsAsync(
      acls:    Set[ZioAclBinding],
      options: Option[ZioCreateAclOptions]
  ): Task[Map[ZioAclBinding, Task[Unit]]] = runEffectAndCheckError("createAclsAsync") {
    delegator.createAclsAsync(acls, options)
  }

  override def deleteAcls(
      filters: Set[AclBindingFilter],
      options: Option[ZioDeleteAclOptions]
  ): Task[Set[ZioAclBinding]] = runEffectAndCheckError("deleteAcls") {
    delegator.deleteAcls(filters, options)
  }

  override def deleteAclsAsync(
      filters: Set[AclBindingFilter],
      options: Option[ZioDeleteAclOptions]
  ): Task[Map[ZioAclBindingFilter, Task[Map[ZioAclBinding, Option[Throwable]]]]] = runEffectAndCheckError("deleteAclsAsync") {
    // Only a failure of the outer Task is checked. Per-binding errors that the delegator reports
    // as Option[Throwable] values inside the result are data, not failures, and never trigger
    // invalidation.
    delegator.deleteAclsAsync(filters, options)
  }

  /**
   * This uses the same log label as the two-argument overload above, so log lines from these two
   * overloads carry the same name.
   */
  override def removeMembersFromConsumerGroup(groupId: String): Task[Unit] = runEffectAndCheckError("removeMembersFromConsumerGroup") {
    delegator.removeMembersFromConsumerGroup(groupId)
  }
}
