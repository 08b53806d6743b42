/*
 * Manages Kafka clusters and their topics for a user within an organization: cluster lookup, topic
 * creation, deletion and emptying, config changes, partition increases, topic tagging and
 * reachability checks. ClusterServiceLive does the work. Each topic operation resolves the cluster
 * by id for the caller's organization and email, loads the organization's certificates to build
 * broker connection parameters, then calls TopicService and the tag or view repositories.
 * AuditLoggedClusterServiceLive wraps any ClusterService and attaches audit events to the
 * delegated effects through AuditLogSyntax. The layer builds a cache of reachability results, then
 * returns the audited wrapper around the live service.
 */
package io.alrelin.devtools.api.core.service

import cats.implicits.{catsStdInstancesForOption, toTraverseOps}
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.audit.service.AuditLogService
import io.alrelin.auditlog.domain.CreateEvent
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.cluster.KafkaCluster
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.devtools.api.common.model.{BrokerConnectionParams, TopicPartition}
import io.alrelin.devtools.api.common.types.cluster._
import io.alrelin.devtools.api.common.types.tag.TagId
import io.alrelin.devtools.api.common.types.user.DevtoolsUserId
import io.alrelin.devtools.api.core.adapters.auditlog.{AuditLogEvent, AuditLogSyntax}
import io.alrelin.devtools.api.core.adapters.{KafkaAdminClient, KafkaClientFactory}
import io.alrelin.devtools.api.core.model.{
  DevtoolsError,
  PublicErrorMessage,
  Tag,
  TopicConfigDefaultValue,
  TopicConfigs
}
import io.alrelin.devtools.api.core.service.ClusterService.TagTopicError
import io.alrelin.devtools.api.db.repository.{TagRepository, ViewRepository}
import io.alrelin.devtools.api.ziocache.extension.MonitoredCache
import io.alrelin.metrics.MetricName
import zio._
import zio.cache.{Cache, Lookup}
import zio.interop.catz._
import zio.prelude.NonEmptySet

import scala.collection.immutable.SortedSet

/**
 * Adds audit logging to a delegate. byId, list, isReachable, emptyPartitions, topicTags,
 * allTopicsTags, topicConfigDefaultValues and increaseTopicPartitions forward unchanged. The tag
 * repository is read here only to build events that need tag details.
 */
private[service] final class AuditLoggedClusterServiceLive(
    tagRepository: TagRepository,
    delegator: ClusterService
)(implicit auditLogService: AuditLogService)
    extends ClusterService {
  import AuditLogSyntax._

  override def allTopicsTags(
      organizationId: OrganizationId,
      userEmail: Email,
      clusterId: ClusterId,
      topicNames: NonEmptySet[TopicName]
  ): Task[Map[TopicName, Vector[Tag]]] = delegator.allTopicsTags(organizationId, userEmail, clusterId, topicNames)

  override def byId(
      id: ClusterId,
      organizationId: OrganizationId,
      userEmail: Email
  ): Task[Option[KafkaCluster]] = delegator.byId(id, organizationId, userEmail)

  override def list(organizationId: OrganizationId, userEmail: Email): Task[List[KafkaCluster]] =
    delegator.list(organizationId, userEmail)

  override def isReachable(
      brokerConnectionParams: BrokerConnectionParams,
      options: IsReachableOption = IsReachableOption.empty
  ): Task[Unit] = delegator.isReachable(brokerConnectionParams, options)
  override def createTopic(
      userIdentity: ApiCaller.User,
      clusterId: ClusterId,
      topicName: TopicName,
      partitionsCount: PartitionsCount,
      replicationFactor: ReplicationFactor,
      config: TopicConfigs,
      maybeTagIds: Option[NonEmptySet[TagId]]
  ): Task[Unit] = {
    // traverse over the Option skips the repository entirely when no tag ids were given. When the
    // repository returns no tags, fromIterableOption gives None, so the nested Option flattens to
    // no tagged event.
    def taggedEvent: UIO[Set[CreateEvent]] =
      maybeTagIds
        .traverse(tagIds => tagRepository.byIds(tagIds, userIdentity.organizationId).map(NonEmptySet.fromIterableOption))
        .fold(
          _ => Set.empty[CreateEvent], // Do not audit log when failing to find tag ids
          maybeTags =>
            maybeTags.flatten match {
              case None => Set.empty[CreateEvent]
              case Some(tags) =>
                Set(
                  AuditLogEvent.Topic
                    .tagged(clusterId, topicName, userIdentity.organizationId, userIdentity.userEmail, tags)
                )
            }
        )

    // The created event is always the head of the non-empty set, and the tagged event is added
    // only when tags were found. Map.empty is passed as the event's labels; the event has no
    // config.
    delegator
      .createTopic(userIdentity, clusterId, topicName, partitionsCount, replicationFactor, config, maybeTagIds)
      .auditLogs(
        taggedEvent.map(maybeEvent =>
          NonEmptySet
            .fromSet(
              AuditLogEvent.Topic.created(
                clusterId,
                topicName,
                partitionsCount,
                replicationFactor,
                Map.empty,
                userIdentity
              ),
              maybeEvent
            )
        )
      )
  }
  /**
   * Builds one deleted event per topic name. For example, deleting topics a and b yields a set of
   * two events.
   */
  override def deleteTopics(
      userIdentity: ApiCaller.User,
      clusterId: ClusterId,
      topicNames: NonEmptySet[TopicName]
  ): Task[Unit] =
    delegator
      .deleteTopics(userIdentity, clusterId, topicNames)
      .auditLogs(topicNames.map(topicName => AuditLogEvent.Topic.deleted(clusterId, topicName, userIdentity)))

  /**
   * Builds one emptied event per topic name, in the same way as deleteTopics.
   */
  override def emptyTopics(
      userIdentity: ApiCaller.User,
      clusterId: ClusterId,
      topicNames: NonEmptySet[TopicName]
  ): Task[Unit] =
    delegator
      .emptyTopics(userIdentity, clusterId, topicNames)
      .auditLogs(
        topicNames.map(topicName => AuditLogEvent.Topic.emptied(clusterId, topicName, userIdentity))
      )
  /**
   * Forwarded without any audit event.
   */
  override def emptyPartitions(
      userIdentity: ApiCaller.User,
      clusterId: ClusterId,
      topicPartitions: NonEmptySet[TopicPartition]
  ): Task[Unit] = delegator.emptyPartitions(userIdentity, clusterId, topicPartitions)
  /**
   * Works out which tags were added and which were removed. It compares the topic's tags before
   * the change with the tags the delegate returns.
   */
  override def tagTopic(
      organizationId: OrganizationId,
      userEmail: Email,
      clusterId: ClusterId,
      topicName: TopicName,
      tagIds: Set[TagId]
  ): Task[Vector[Tag]] = {
    // Yields a single tagged event covering all added tags, or an empty set when nothing was
    // added.
    def tagged(
        clusterId: ClusterId,
        topicName: TopicName,
        organizationId: OrganizationId,
        userEmail: Email,
        addedTags: Vector[Tag]
    ): Set[CreateEvent] =
      NonEmptySet
        .fromIterableOption(addedTags)
        .map(AuditLogEvent.Topic.tagged(clusterId, topicName, organizationId, userEmail, _))
        .toList
        .toSet
    // Yields a single untagged event covering all removed tags, or an empty set when nothing was
    // removed.
    def untagged(
        clusterId: ClusterId,
        topicName: TopicName,
        organizationId: OrganizationId,
        userEmail: Email,
        removedTags: Vector[Tag]
    ): Set[CreateEvent] =
      NonEmptySet
        .fromIterableOption(removedTags)
        .map(AuditLogEvent.Topic.untagged(clusterId, topicName, organizationId, userEmail, _))
        .toList
        .toSet

    for {
      // The previous tags must be read before delegating, or the comparison would run against tags
      // already written. A topic with no tags maps to an empty vector.
      previousTags <- tagRepository
        .tagsByTopics(clusterId, organizationId, NonEmptySet.single(topicName))
        .map(_.getOrElse(topicName, Vector.empty))
      // auditLogs takes a function of the delegate's result here, so the events are built from the
      // tags the call actually returned.
      res <- delegator
        .tagTopic(organizationId, userEmail, clusterId, topicName, tagIds)
        .auditLogs(tags => {
          // Vector diff removes matching elements by equality, one per occurrence. Example:
          // previous [a, b] and returned [b, c] give added [c] and removed [a], which yields one
          // tagged and one untagged event.
          val addedTags =
            tags.diff(previousTags)
          val removedTags =
            previousTags.diff(tags)
          // When no tag was added or removed, the union is empty and fromSetOption yields None, so
          // there is no event set for this call.
          NonEmptySet.fromSetOption(
            tagged(clusterId, topicName, organizationId, userEmail, addedTags) ++ untagged(
              clusterId,
              topicName,
              organizationId,
              userEmail,
              removedTags
            )
          )
        })
    } yield res
  }

  override def topicTags(
      organizationId: OrganizationId,
      userEmail: Email,
      clusterId: ClusterId,
      topicName: TopicName
  ): Task[Vector[Tag]] = delegator.topicTags(organizationId, userEmail, clusterId, topicName)

  override def topicConfigDefaultValues(
      clusterId: ClusterId,
      organizationId: OrganizationId,
      userEmail: Email
  ): Task[SortedSet[TopicConfigDefaultValue]] =
    delegator.topicConfigDefaultValues(clusterId, organizationId, userEmail)

  override def updateTopicConfig(
      clusterId: ClusterId,
      userIdentity: ApiCaller.User,
      topic: TopicName,
      key: TopicConfigKey,
      value: TopicConfigValue
  ): Task[Unit] =
    // Records the key together with its new value.
    delegator
      .updateTopicConfig(clusterId, userIdentity, topic, key, value)
      .auditLog(AuditLogEvent.Topic.updated(clusterId, topic, userIdentity, key, Some(value)))

  /**
   * Uses the same updated event as updateTopicConfig, but with None in place of a value.
   */
  override def deleteTopicConfig(
      clusterId: ClusterId,
      userIdentity: ApiCaller.User,
      topic: TopicName,
      key: TopicConfigKey
  ): Task[Unit] = delegator
    .deleteTopicConfig(clusterId, userIdentity, topic, key)
    .auditLog(AuditLogEvent.Topic.updated(clusterId, topic, userIdentity, key, None))

  /**
   * Forwarded without any audit event.
   */
  override def increaseTopicPartitions(
      clusterId: ClusterId,
      organizationId: OrganizationId,
      userEmail: Email,
      topic: TopicName,
      totalPartitionsCount: PartitionsCount
  ): Task[Unit] =
    delegator.increaseTopicPartitions(clusterId, organizationId, userEmail, topic, totalPartitionsCount)

}
/**
 * Runs the actual operations. Cluster access is settled through byId with the caller's
 * organization and email. Broker connection parameters are rebuilt on every call from the cluster
 * and the organization's certificates.
 */
final class ClusterServiceLive(
    kafkaClusterService: KafkaClusterService,
    kafkaClientFactory: KafkaClientFactory,
    topicService: TopicService,
    tagRepository: TagRepository,
    viewRepository: ViewRepository,
    isReachableCache: Cache[BrokerConnectionParams, Nothing, Either[Throwable, Unit]],
    certificateRepository: CertificateRepository
) extends ClusterService {

  override def byId(
      id: ClusterId,
      organizationId: OrganizationId,
      userEmail: Email
  ): Task[Option[KafkaCluster]] =
    kafkaClusterService.byId(id, organizationId, userEmail)

  /**
   * Returns the clusters that KafkaClusterService lists as visible to this user in the
   * organization.
   */
  override def list(organizationId: OrganizationId, userEmail: Email): Task[List[KafkaCluster]] =
    kafkaClusterService.listClusterVisibleByUser(userEmail, organizationId, None)

  /**
   * Succeeds with unit when the cluster answers a describe-cluster-id request. Otherwise it fails
   * with that call's error.
   */
  override def isReachable(
      brokerConnectionParams: BrokerConnectionParams,
      options: IsReachableOption = IsReachableOption.empty
  ): Task[Unit] =
    options match {
      // The cache lookup stores failures as Left values, and ZIO.fromEither turns a cached Left
      // back into a failure. So a failed check is replayed to later callers with the same params
      // for as long as the entry stays cached.
      case IsReachableOption.CachedClientCall =>
        // result is cached per connection params
        isReachableCache
          .get(brokerConnectionParams)
          .flatMap((x: Either[Throwable, Unit]) => ZIO.fromEither(x))
      // Builds an admin client layer for this call alone, with the given timeout, and provideLayer
      // scopes the client to this effect. The error is logged and still propagated, and the
      // returned cluster id is discarded.
      case IsReachableOption.OneShotCall(timeout) =>
        // fresh admin client using the given timeout
        ZIO
          .serviceWithZIO[KafkaAdminClient](_.describeClusterId)
          .provideLayer(kafkaClientFactory.makeAdminClient(brokerConnectionParams, Some(timeout)))
          .tapError(e => ZIO.logErrorCause("ClusterService::isReachable call failed", Cause.fail(e)))
          .unit
    }

  /**
   * Tags are validated before the topic is created, so unknown tag ids fail the call without
   * touching Kafka. Tagging runs only after creation succeeds, and only when tag ids were given.
   * If tagging then fails, the topic remains created.
   */
  override def createTopic(
      userIdentity: ApiCaller.User,
      clusterId: ClusterId,
      topicName: TopicName,
      partitionsCount: PartitionsCount,
      replicationFactor: ReplicationFactor,
      config: TopicConfigs,
      tagIds: Option[NonEmptySet[TagId]]
  ): Task[Unit] =
    byId(clusterId, userIdentity.organizationId, userIdentity.userEmail).flatMap {
      // An unknown or invisible cluster fails the call here, unlike deleteTopics, emptyTopics and
      // emptyPartitions.
      case None          => ZIO.fail(ClusterServiceError.ClusterNotFound(clusterId))
      case Some(cluster) =>
        certificateRepository
          .findByOrganizationId(userIdentity.organizationId)
          .flatMap(certificates =>
            validateTags(tagIds, userIdentity.organizationId) *>
              topicService
                .createTopic(
                  cluster.toBrokerConnectionParams(certificates),
                  topicName,
                  partitionsCount,
                  replicationFactor,
                  config
                )
                .flatMap(_ =>
                  tagIds.traverse(tagIds =>
                    tagRepository.tagTopic(
                      DevtoolsUserId.from(userIdentity.userEmail),
                      clusterId,
                      topicName,
                      NonEmptySet.toSet(tagIds)
                    )
                  )
                )
                .unit
          )
    }

  override def deleteTopics(
      userIdentity: ApiCaller.User,
      clusterId: ClusterId,
      topicNames: NonEmptySet[TopicName]
  ): Task[Unit] =
    byId(clusterId, userIdentity.organizationId, userIdentity.userEmail).flatMap {
      case Some(cluster) =>
        // The topics are deleted on the cluster first, and <* keeps that result. Only then do tag
        // removal and view deletion run in parallel via <&>. If the Kafka deletion fails, neither
        // cleanup runs.
        certificateRepository
          .findByOrganizationId(userIdentity.organizationId)
          .flatMap(certificates =>
            topicService.deleteTopics(cluster.toBrokerConnectionParams(certificates), topicNames) <*
              (tagRepository.untagTopics(topicNames, clusterId) <&> viewRepository
                .delete(topicNames, clusterId))
          )
          .unit
      // A None from byId completes with unit and does nothing.
      case None => ZIO.unit
    }

  override def emptyTopics(
      userIdentity: ApiCaller.User,
      clusterId: ClusterId,
      topicNames: NonEmptySet[TopicName]
  ): Task[Unit] =
    byId(clusterId, userIdentity.organizationId, userIdentity.userEmail).flatMap {
      case Some(cluster) =>
        certificateRepository
          .findByOrganizationId(userIdentity.organizationId)
          .flatMap(certificates =>
            topicService.emptyTopics(cluster.toBrokerConnectionParams(certificates), topicNames)
          )
          .unit
      // As in deleteTopics, a cluster that byId does not return is a silent no-op.
      case None => ZIO.unit
    }

  override def emptyPartitions(
      userIdentity: ApiCaller.User,
      clusterId: ClusterId,
      topicPartitions: NonEmptySet[TopicPartition]
  ): Task[Unit] =
    byId(clusterId, userIdentity.organizationId, userIdentity.userEmail).flatMap {
      case Some(cluster) =>
        certificateRepository
          .findByOrganizationId(userIdentity.organizationId)
          .flatMap(certificates =>
            topicService.emptyPartitions(cluster.toBrokerConnectionParams(certificates), topicPartitions)
          )
          .unit
      // As in deleteTopics, a cluster that byId does not return is a silent no-op.
      case None => ZIO.unit
    }

  /**
   * Writes the tag ids for the topic, then returns the topic's tags as read back from the
   * repository.
   */
  override def tagTopic(
      organizationId: OrganizationId,
      userEmail: Email,
      clusterId: ClusterId,
      topicName: TopicName,
      tagIds: Set[TagId]
  ): Task[Vector[Tag]] = {
    // When byId yields None, fails with TagTopicError.ClusterNotFound rather than
    // ClusterServiceError.ClusterNotFound.
    def validateUserOwnership(
        clusterId: ClusterId,
        organizationId: OrganizationId,
        userEmail: Email
    ): Task[Unit] =
      byId(clusterId, organizationId, userEmail)
        .someOrFail(TagTopicError.ClusterNotFound(clusterId))
        .unit

    for {
      // The cluster check and the tag check run in parallel, and either failure stops the call
      // before anything is written. An empty tagIds set becomes None, so tag validation is
      // skipped.
      _ <- validateUserOwnership(clusterId, organizationId, userEmail) <&> validateTags(
        NonEmptySet.fromIterableOption(tagIds),
        organizationId
      )
      // Runs even when tagIds is empty, so the repository also receives an empty set.
      _ <- tagRepository.tagTopic(DevtoolsUserId.from(userEmail), clusterId, topicName, tagIds)
      // With no ids, the result is an empty vector without a read-back. Otherwise the stored tags
      // are re-read, so the caller gets full Tag values.
      tags <-
        if (tagIds.isEmpty) ZIO.succeed(Vector.empty)
        else
          tagRepository
            .tagsByTopics(clusterId, organizationId, NonEmptySet.single(topicName))
            .map(_.getOrElse(topicName, Vector.empty))
    } yield tags
  }

  /**
   * Fails with TagsNotFound, carrying the requested ids that the repository did not return. It
   * compares only counts. For example, requesting {t1, t2} when only t1 exists returns one tag, so
   * the failure lists {t2}. None skips the check entirely.
   */
  private def validateTags(tagIds: Option[NonEmptySet[TagId]], organizationId: OrganizationId): Task[Unit] =
    tagIds
      .traverse(tagIds =>
        tagRepository
          .byIds(tagIds, organizationId)
          .flatMap(tags =>
            ZIO
              .fail(TagTopicError.TagsNotFound(NonEmptySet.toSet(tagIds).diff(tags.map(_.id).toSet)))
              .unless(tags.lengthCompare(NonEmptySet.toSet(tagIds)) == 0)
          )
      )
      .unit

  /**
   * Reads the tags from the repository alone, with no byId lookup. A topic with no tags yields an
   * empty vector.
   */
  override def topicTags(
      organizationId: OrganizationId,
      userEmail: Email,
      clusterId: ClusterId,
      topicName: TopicName
  ): Task[Vector[Tag]] =
    tagRepository
      .tagsByTopics(clusterId, organizationId, NonEmptySet(topicName))
      .map(_.getOrElse(topicName, Vector.empty))

  /**
   * Fails with ClusterNotFound when byId yields None. Otherwise it asks the cluster for its topic
   * config defaults.
   */
  override def topicConfigDefaultValues(
      clusterId: ClusterId,
      organizationId: OrganizationId,
      userEmail: Email
  ): Task[SortedSet[TopicConfigDefaultValue]] =
    byId(clusterId, organizationId, userEmail).flatMap {
      case Some(cluster) =>
        certificateRepository
          .findByOrganizationId(organizationId)
          .flatMap(certificates => topicService.configDefaultValues(cluster.toBrokerConnectionParams(certificates)))
      case None => ZIO.fail(ClusterServiceError.ClusterNotFound(clusterId))
    }

  override def updateTopicConfig(
      clusterId: ClusterId,
      userIdentity: ApiCaller.User,
      topic: TopicName,
      key: TopicConfigKey,
      value: TopicConfigValue
  ): Task[Unit] =
    // Same pattern as in deleteTopicConfig and increaseTopicPartitions: resolve the cluster, load
    // the certificates, call TopicService, and fail with ClusterNotFound when the cluster is
    // absent.
    byId(clusterId, userIdentity.organizationId, userIdentity.userEmail).flatMap {
      case Some(cluster) =>
        certificateRepository
          .findByOrganizationId(userIdentity.organizationId)
          .flatMap(certificates =>
            topicService.updateConfig(cluster.toBrokerConnectionParams(certificates), topic, key, value)
          )
          .unit
      case None => ZIO.fail(ClusterServiceError.ClusterNotFound(clusterId))
    }

  override def deleteTopicConfig(
      clusterId: ClusterId,
      userIdentity: ApiCaller.User,
      topic: TopicName,
      key: TopicConfigKey
  ): Task[Unit] =
    byId(clusterId, userIdentity.organizationId, userIdentity.userEmail).flatMap {
      case Some(cluster) =>
        certificateRepository
          .findByOrganizationId(userIdentity.organizationId)
          .flatMap(certificates => topicService.deleteConfig(cluster.toBrokerConnectionParams(certificates), topic, key))
          .unit
      case None => ZIO.fail(ClusterServiceError.ClusterNotFound(clusterId))
    }

  override def increaseTopicPartitions(
      clusterId: ClusterId,
      organizationId: OrganizationId,
      userEmail: Email,
      topic: TopicName,
      totalPartitionsCount: PartitionsCount
  ): Task[Unit] =
    byId(clusterId, organizationId, userEmail).flatMap {
      case Some(cluster) =>
        certificateRepository
          .findByOrganizationId(organizationId)
          .flatMap(certificates =>
            topicService.increasePartitions(cluster.toBrokerConnectionParams(certificates), topic, totalPartitionsCount)
          )
          .unit
      case None => ZIO.fail(ClusterServiceError.ClusterNotFound(clusterId))
    }

  /**
   * Passes all topic names to the repository in one call, with no byId lookup.
   */
  override def allTopicsTags(
      organizationId: OrganizationId,
      userEmail: Email,
      clusterId: ClusterId,
      topicNames: NonEmptySet[TopicName]
  ): Task[Map[TopicName, Vector[Tag]]] = {
    tagRepository.tagsByTopics(clusterId, organizationId, topicNames)
  }
}

/**
 * Selects how isReachable checks a cluster.
 */
sealed trait IsReachableOption

object IsReachableOption {
  /**
   * The answer comes from the shared cache, whose lookup creates its admin client without a
   * timeout.
   */
  case object CachedClientCall extends IsReachableOption

  /** @param timeout
    *   only supported in a oneShotCall
    */
  final case class OneShotCall(timeout: Duration) extends IsReachableOption

  /**
   * Default for isReachable, so callers that pass no option get the cached check.
   */
  val empty: IsReachableOption                          = CachedClientCall
  def oneShotCall(timeout: Duration): IsReachableOption = OneShotCall(timeout)
}

/**
 * Base class for this service's errors. The message becomes the public message of the
 * DevtoolsError, and the cause is null when none is given.
 */
sealed abstract class ClusterServiceError(message: String, cause: Throwable = null)
    extends DevtoolsError(
      publicMessage = PublicErrorMessage("", message),
      cause
    )
object ClusterServiceError {
  /**
   * The message embeds the cluster id as text, for example Cluster 'c1' not found for an id
   * printing as c1.
   */
  final case class ClusterNotFound(clusterId: ClusterId) extends ClusterServiceError(s"Cluster '$clusterId' not found")
  case object NoALiveNodeFound                           extends ClusterServiceError("No alive node found in the cluster")
}

/**
 * Operations on clusters and topics. The implementations above treat a None from byId as a cluster
 * that the caller cannot act on.
 */
trait ClusterService {
  def byId(id: ClusterId, organizationId: OrganizationId, userEmail: Email): Task[Option[KafkaCluster]]

  def list(organizationId: OrganizationId, userEmail: Email): Task[List[KafkaCluster]]

  def isReachable(
      brokerConnectionParams: BrokerConnectionParams,
      options: IsReachableOption = IsReachableOption.empty
  ): Task[Unit]

  def topicConfigDefaultValues(
      clusterId: ClusterId,
      organizationId: OrganizationId,
      userEmail: Email
  ): Task[SortedSet[TopicConfigDefaultValue]]
  def updateTopicConfig(
      clusterId: ClusterId,
      userIdentity: ApiCaller.User,
      topic: TopicName,
      key: TopicConfigKey,
      value: TopicConfigValue
  ): Task[Unit]

  def deleteTopicConfig(
      clusterId: ClusterId,
      userIdentity: ApiCaller.User,
      topic: TopicName,
      key: TopicConfigKey
  ): Task[Unit]

  def increaseTopicPartitions(
      clusterId: ClusterId,
      organizationId: OrganizationId,
      userEmail: Email,
      topic: TopicName,
      totalPartitionsCount: PartitionsCount
  ): Task[Unit]

  def createTopic(
      userIdentity: ApiCaller.User,
      clusterId: ClusterId,
      topicName: TopicName,
      partitionsCount: PartitionsCount,
      replicationFactor: ReplicationFactor,
      config: TopicConfigs,
      tagIds: Option[NonEmptySet[TagId]]
  ): Task[Unit]

  def deleteTopics(userIdentity: ApiCaller.User, clusterId: ClusterId, topicNames: NonEmptySet[TopicName]): Task[Unit]

  def emptyTopics(userIdentity: ApiCaller.User, clusterId: ClusterId, topicNames: NonEmptySet[TopicName]): Task[Unit]

  def emptyPartitions(
      userIdentity: ApiCaller.User,
      clusterId: ClusterId,
      topicPartitions: NonEmptySet[TopicPartition]
  ): Task[Unit]

  def tagTopic(
      organizationId: OrganizationId,
      userEmail: Email,
      clusterId: ClusterId,
      topicName: TopicName,
      tagIds: Set[TagId]
  ): Task[Vector[Tag]]

  def topicTags(
      organizationId: OrganizationId,
      userEmail: Email,
      clusterId: ClusterId,
      topicName: TopicName
  ): Task[Vector[Tag]]

  def allTopicsTags(
      organizationId: OrganizationId,
      userEmail: Email,
      clusterId: ClusterId,
      topicNames: NonEmptySet[TopicName]
  ): Task[Map[TopicName, Vector[Tag]]]

}

object ClusterService {

  /**
   * Errors from tagging and tag validation, built the same way as ClusterServiceError.
   */
  sealed abstract class TagTopicError(message: String, cause: Throwable = null)
      extends DevtoolsError(
        publicMessage = PublicErrorMessage("", message),
        cause
      )
  object TagTopicError {
    final case class ClusterNotFound(clusterId: ClusterId) extends TagTopicError(s"Cluster '$clusterId' not found")
    /**
     * mkString renders the ids inside brackets, so ids t1 and t2 give the message Tags '[t1,t2]'
     * not found.
     */
    final case class TagsNotFound(tagIds: Set[TagId])
        extends TagTopicError(s"Tags '${tagIds.mkString("[", ",", "]")}' not found")
    final case class TopicNotFound(topicName: TopicName) extends TagTopicError(s"Topic '$topicName' not found")

  }

}
object ClusterServiceLive {

  /**
   * Each lookup creates an admin client without a timeout and describes the cluster id, logging
   * any failure. .either moves failures into the success channel to fit the cache's Nothing error
   * type, so failed checks are cached as Left values just like successes.
   */
  private def makeIsReachableCache(
      kafkaClientFactory: KafkaClientFactory
  ): URIO[Any, Cache[BrokerConnectionParams, Nothing, Either[Throwable, Unit]]] =
    // Registered under the cluster_reachable metric name, with 2000 and one minute passed to
    // MonitoredCache along with the lookup.
    MonitoredCache.make(MetricName("cluster_reachable"), 2000, 1.minute, Lookup {
      (brokerConnectionParams: BrokerConnectionParams) =>
        ZIO
          .serviceWithZIO[KafkaAdminClient](_.describeClusterId)
          .provideLayer(kafkaClientFactory.makeAdminClient(brokerConnectionParams, None))
          .tapError(e => ZIO.logErrorCause("ClusterService::isReachable call failed", Cause.fail(e)))
          .unit
          .either
    })

  /**
   * AuditLogService is needed only by the wrapper. Callers of this layer receive the audited
   * ClusterService, not ClusterServiceLive directly.
   */
  val layer: URLayer[
    KafkaClusterService
      with KafkaClientFactory
      with TopicService
      with TagRepository
      with ViewRepository
      with AuditLogService
      with CertificateRepository,
    ClusterService
  ] =
    ZLayer.fromZIO(for {
      kafkaClusterService   <- ZIO.service[KafkaClusterService]
      kafkaClientFactory    <- ZIO.service[KafkaClientFactory]
      topicService          <- ZIO.service[TopicService]
      tagRepository         <- ZIO.service[TagRepository]
      viewRepository        <- ZIO.service[ViewRepository]
      auditLogService       <- ZIO.service[AuditLogService]
      // The cache is created once per layer build and shared by every cached isReachable call on
      // this service instance.
      isReachableCache      <- makeIsReachableCache(kafkaClientFactory)
      certificateRepository <- ZIO.service[CertificateRepository]
    } yield new AuditLoggedClusterServiceLive(
      tagRepository = tagRepository,
      delegator = new ClusterServiceLive(
        kafkaClusterService,
        kafkaClientFactory,
        topicService,
        tagRepository,
        viewRepository,
        isReachableCache,
        certificateRepository
      )
    )(auditLogService))
}
