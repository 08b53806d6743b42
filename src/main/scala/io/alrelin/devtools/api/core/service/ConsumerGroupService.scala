/*
 * Reads and changes consumer groups on a Kafka cluster through an admin client, and records an
 * audit event for each change. Every cluster call goes through withAdmin, which looks up the
 * organisation's certificates and provides an admin client for that cluster. Read paths list and
 * describe groups, combine member assignments with committed offsets, and bracket them with
 * earliest and latest offsets. Reset runs the same preview computation that resetOffsetsPreview
 * returns, after refusing active groups. Create and duplicate make a group by committing offsets
 * under a name that must not already exist, and the "AndGet" variants then read the group back.
 */
package io.alrelin.devtools.api.core.service

import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.audit.service.AuditLogService
import io.alrelin.core.domain.auth.ApiCaller.User
import io.alrelin.core.domain.cluster.KafkaCluster
import io.alrelin.devtools.api.common.CacheData
import io.alrelin.devtools.api.common.model.TopicPartition
import io.alrelin.devtools.api.common.types.cluster.{ConsumerGroupName, MemberId, Offset, TopicName}
import io.alrelin.devtools.api.core.adapters.auditlog.{AuditLogEvent, AuditLogSyntax}
import io.alrelin.devtools.api.core.adapters.{KafkaAdminClient, KafkaClientFactory}
import io.alrelin.devtools.api.core.model.ConsumerGroupOffsetsInfo.PartitionOffsetsInfo
import io.alrelin.devtools.api.core.model.consumergroup.{
  OffsetCreationSpecification,
  OffsetResetSpecification,
  TopicPartitionSelection
}
import io.alrelin.devtools.api.core.model.{
  ConsumerGroup,
  ConsumerGroupListenedPartitions,
  ConsumerGroupOffsetsInfo,
  ConsumerGroupOffsetsInfoPerMember,
  ConsumerGroupState,
  ConsumerGroupStats,
  DevtoolsError,
  PublicErrorMessage,
  Topic
}
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException
import zio.kafka.admin.AdminClient.OffsetSpec
import zio.prelude.NonEmptySet
import zio.{Clock, Task, URLayer, ZIO, ZLayer}

trait ConsumerGroupService {
  def topicConsumersStats(cluster: KafkaCluster, topic: Topic): Task[ConsumerGroupStats]

  def topicConsumerGroupNames(cluster: KafkaCluster, topic: Topic): Task[List[ConsumerGroupName]]

  def allConsumerGroupNames(cluster: KafkaCluster): Task[List[ConsumerGroupName]]

  def allConsumerGroups(cluster: KafkaCluster): Task[List[ConsumerGroup]]

  def doesConsumerGroupExist(consumerGroupName: ConsumerGroupName, cluster: KafkaCluster): Task[Boolean]

  def getConsumerGroup(consumerGroupName: ConsumerGroupName, cluster: KafkaCluster): Task[Option[ConsumerGroup]]

  /** Names that do not exist on the cluster are left out of the result. */
  def getConsumerGroups(
      consumerGroupNames: Set[ConsumerGroupName],
      cluster: KafkaCluster
  ): Task[CacheData[List[ConsumerGroup]]]

  def getConsumerGroupListenedPartitions(
      consumerGroup: ConsumerGroup,
      committedOffsetsFor: Set[TopicPartition]
  ): Task[ConsumerGroupListenedPartitions]

  def getConsumerGroupCommittedOffset(
      consumerGroupName: ConsumerGroupName,
      cluster: KafkaCluster
  ): Task[Map[TopicPartition, Offset]]

  def getConsumerGroupOffsetInfo(
      consumerGroup: ConsumerGroup,
      committedOffsets: Map[TopicPartition, Offset],
      cluster: KafkaCluster
  ): Task[ConsumerGroupOffsetsInfo]

  def getConsumerGroupOffsetInfoPerMember(
      offsetsInfo: ConsumerGroupOffsetsInfo,
      consumerGroup: ConsumerGroup
  ): Task[ConsumerGroupOffsetsInfoPerMember]

  def resetOffsets(
      cluster: KafkaCluster,
      userIdentity: User,
      consumerGroupName: ConsumerGroupName,
      topicPartitionSelection: TopicPartitionSelection,
      resetSpecification: OffsetResetSpecification
  ): Task[Unit]

  def resetOffsetsPreview(
      cluster: KafkaCluster,
      consumerGroupName: ConsumerGroupName,
      topicPartitionSelection: TopicPartitionSelection,
      resetSpecification: OffsetResetSpecification
  ): Task[Map[TopicPartition, Offset]]

  def deleteConsumerGroups(
      cluster: KafkaCluster,
      userIdentity: User,
      consumerGroupNames: NonEmptySet[ConsumerGroupName]
  ): Task[Unit]

  def createConsumerGroup(
      cluster: KafkaCluster,
      userIdentity: User,
      consumerGroupName: ConsumerGroupName,
      topics: NonEmptySet[TopicName],
      offsetCreationSpecification: OffsetCreationSpecification
  ): Task[Unit]

  def createAndGetConsumerGroup(
      cluster: KafkaCluster,
      userIdentity: User,
      consumerGroupName: ConsumerGroupName,
      topics: NonEmptySet[TopicName],
      offsetCreationSpecification: OffsetCreationSpecification
  ): Task[Option[ConsumerGroup]]

  def duplicateConsumerGroup(
      cluster: KafkaCluster,
      userIdentity: User,
      consumerGroupToDuplicate: ConsumerGroupName,
      newName: ConsumerGroupName
  ): Task[Unit]

  def duplicateAndGetConsumerGroup(
      cluster: KafkaCluster,
      userIdentity: User,
      consumerGroupToDuplicate: ConsumerGroupName,
      newName: ConsumerGroupName
  ): Task[Option[ConsumerGroup]]

  def rebalance(cluster: KafkaCluster, userIdentity: User, consumerGroupName: ConsumerGroupName): Task[Unit]
}

/**
 * Each error carries a public title and description through PublicErrorMessage. cause defaults to
 * null when there is no underlying exception.
 */
sealed abstract class ConsumerGroupServiceError(title: String, description: String, cause: Throwable = null)
    extends DevtoolsError(PublicErrorMessage(title, description), cause)

object ConsumerGroupServiceError {
  /**
   * Raised by offsetsAt when the earliest-offset lookup returns nothing for a requested partition.
   */
  final case class MissingBeginningOffset(topicPartition: TopicPartition)
      extends ConsumerGroupServiceError("Missing beginning offset", s"No beginning offset found for $topicPartition")
  /**
   * Raised by offsetsAt when the latest-offset lookup returns nothing for a requested partition.
   */
  final case class MissingEndOffset(topicPartition: TopicPartition)
      extends ConsumerGroupServiceError("Missing end offset", s"No end offset found for $topicPartition")
  /**
   * Raised by a ShiftBy reset for a selected partition that has no committed offset to shift from.
   */
  final case class MissingCommittedOffset(topicPartition: TopicPartition)
      extends ConsumerGroupServiceError("Missing committed offset", s"No committed offset found for $topicPartition")
  /**
   * Wraps any failure of alterConsumerGroupOffsets, keeping the original error as the cause.
   */
  final case class FailedToAlterOffsets(consumerGroupName: ConsumerGroupName, cause: Throwable)
      extends ConsumerGroupServiceError("Failed to alter offsets", s"Offsets of consumer group '$consumerGroupName' could not be altered", cause)
  /**
   * Lists every group that failIfActive found active in one call, not just the first.
   */
  final case class ConsumerGroupsAreActive(consumerGroupNames: Set[ConsumerGroupName])
      extends ConsumerGroupServiceError(
        "Consumer groups are active",
        s"Consumer groups ${consumerGroupNames.mkString(", ")} still have members; stop their consumers first"
      )
  /**
   * Raised by topicPartitions for the first requested topic that the cluster does not report.
   */
  final case class TopicNotFound(topicName: TopicName)
      extends ConsumerGroupServiceError("Topic not found", s"Topic '$topicName' not found")
  final case class FailedToDeleteConsumerGroups(consumerGroupNames: Set[ConsumerGroupName], cause: Throwable)
      extends ConsumerGroupServiceError("Failed to delete consumer groups", s"Consumer groups ${consumerGroupNames.mkString(", ")} could not be deleted", cause)
  /**
   * Raised when a partition selection resolves to no partitions, and when the group being
   * duplicated has no committed offsets.
   */
  final case class NoCommittedOffset(consumerGroupName: ConsumerGroupName)
      extends ConsumerGroupServiceError("No committed offset", s"Consumer group '$consumerGroupName' has no committed offset")
  /**
   * Raised by failIfExists before creating or duplicating into a name that is already listed.
   */
  final case class ConsumerGroupAlreadyExists(consumerGroupName: ConsumerGroupName)
      extends ConsumerGroupServiceError("Consumer group already exists", s"Consumer group '$consumerGroupName' already exists")
}

final class ConsumerGroupServiceLive(
    kafkaClientFactory: KafkaClientFactory,
    certificateRepository: CertificateRepository
)(using auditLogService: AuditLogService)
    extends ConsumerGroupService {
  import AuditLogSyntax._
  import ConsumerGroupServiceError._

  /**
   * Each call looks up certificates again and asks the factory for an admin client layer built
   * from the cluster's connection parameters. That layer is provided only while f runs. Nested
   * public calls, such as getConsumerGroup after createConsumerGroup, repeat this lookup.
   */
  private def withAdmin[A](cluster: KafkaCluster)(f: KafkaAdminClient => Task[A]): Task[A] =
    certificateRepository
      .findByOrganizationId(cluster.organizationId)
      .flatMap(certificates =>
        ZIO
          .serviceWithZIO[KafkaAdminClient](f)
          .provideLayer(kafkaClientFactory.makeCachedAdminClient(cluster.toBrokerConnectionParams(certificates)))
      )

  /**
   * describeConsumerGroups needs a NonEmptySet, so an empty name set returns Nil without
   * contacting the cluster.
   */
  private def describe(admin: KafkaAdminClient, names: Set[ConsumerGroupName]): Task[List[ConsumerGroup]] =
    NonEmptySet.fromSetOption(names) match {
      case None           => ZIO.succeed(Nil)
      case Some(nonEmpty) => admin.describeConsumerGroups(nonEmpty).map(_.values.toList)
    }

  /** A group with members cannot have its offsets changed nor be deleted. */
  private def isActive(group: ConsumerGroup): Boolean =
    // Example: a group with no members in state Empty or Dead is inactive, while a memberless
    // group in any other state counts as active. topicConsumersStats uses ConsumerGroup's own
    // isActive, not this one.
    group.members.nonEmpty || !Set[ConsumerGroupState](ConsumerGroupState.Empty, ConsumerGroupState.Dead).contains(group.state)

  /**
   * Kafka fails the whole describe call when any topic is missing. In that case the topic list is
   * fetched to name the first missing one, falling back to the first requested topic if the
   * listing contains all of them. A described result that lacks a topic also fails. Otherwise the
   * partitions of all topics are returned as one flat list.
   */
  private def topicPartitions(admin: KafkaAdminClient, topics: NonEmptySet[TopicName]): Task[List[TopicPartition]] =
    admin.describeTopics(topics).catchSome { case _: UnknownTopicOrPartitionException => // Kafka fails the whole call for a missing topic
      admin.listTopics.flatMap(names => ZIO.fail(TopicNotFound(topics.toSet.find(!names.contains(_)).getOrElse(topics.head))))
    }.flatMap { described =>
      topics.toSet.find(!described.contains(_)) match {
        case Some(missing) => ZIO.fail(TopicNotFound(missing))
        case None          => ZIO.succeed(described.values.toList.flatMap(_.topicPartitions.toList))
      }
    }

  /**
   * Callers index the result directly with beginnings(p) and ends(p), so a missing partition must
   * fail here with the error for that spec. For any spec other than earliest or latest, a partial
   * map is returned as it is.
   */
  private def offsetsAt(
      admin: KafkaAdminClient,
      partitions: NonEmptySet[TopicPartition],
      spec: OffsetSpec
  ): Task[Map[TopicPartition, Offset]] =
    admin.listOffsets(partitions, spec).flatMap { offsets =>
      partitions.toSet.find(!offsets.contains(_)) match {
        case Some(missing) if spec == OffsetSpec.EarliestSpec => ZIO.fail(MissingBeginningOffset(missing))
        case Some(missing) if spec == OffsetSpec.LatestSpec   => ZIO.fail(MissingEndOffset(missing))
        case _                                               => ZIO.succeed(offsets)
      }
    }

  override def topicConsumerGroupNames(cluster: KafkaCluster, topic: Topic): Task[List[ConsumerGroupName]] =
    // Drops the assigned flag from topicConsumerGroups and keeps only the names.
    withAdmin(cluster)(admin => topicConsumerGroups(admin, topic).map(_.map(_._1.name)))

  /** Groups with a member assigned to the topic or an offset committed on it, each with that test's result. */
  private def topicConsumerGroups(admin: KafkaAdminClient, topic: Topic): Task[List[(ConsumerGroup, Boolean)]] =
    admin.listConsumerGroups.flatMap(names => describe(admin, names.toSet)).flatMap { groups =>
      ZIO
        .foreachPar(groups) { group =>
          val assigned = group.isAssignedTo(topic.name)
          if (assigned) ZIO.succeed(Some(group -> true))
          else
            admin
              .listConsumerGroupOffsets(group.name, None)
              .map(offsets => Option.when(offsets.keys.exists(_.topic == topic.name))(group -> false))
        }
        .map(_.flatten)
    }

  override def topicConsumersStats(cluster: KafkaCluster, topic: Topic): Task[ConsumerGroupStats] =
    withAdmin(cluster)(admin =>
      topicConsumerGroups(admin, topic).map(_.foldLeft(ConsumerGroupStats.empty) {
        case (stats, (group, true)) if group.isActive => stats.copy(active = stats.active + 1)
        case (stats, (group, false)) if group.isActive => stats.copy(activeUnassigned = stats.activeUnassigned + 1)
        case (stats, _)                                => stats.copy(inactive = stats.inactive + 1)
      })
    )

  override def allConsumerGroupNames(cluster: KafkaCluster): Task[List[ConsumerGroupName]] =
    withAdmin(cluster)(_.listConsumerGroups)

  override def allConsumerGroups(cluster: KafkaCluster): Task[List[ConsumerGroup]] =
    withAdmin(cluster)(admin => admin.listConsumerGroups.flatMap(names => describe(admin, names.toSet)))

  override def doesConsumerGroupExist(consumerGroupName: ConsumerGroupName, cluster: KafkaCluster): Task[Boolean] =
    // Checks membership in the group listing only, without describing the group.
    withAdmin(cluster)(_.listConsumerGroups.map(_.contains(consumerGroupName)))

  override def getConsumerGroup(consumerGroupName: ConsumerGroupName, cluster: KafkaCluster): Task[Option[ConsumerGroup]] =
    // None when the name is not among the listed groups.
    getConsumerGroups(Set(consumerGroupName), cluster).map(_.data.headOption)

  override def getConsumerGroups(
      consumerGroupNames: Set[ConsumerGroupName],
      cluster: KafkaCluster
  ): Task[CacheData[List[ConsumerGroup]]] =
    withAdmin(cluster)(admin =>
      for {
        // The timestamp is taken before the listing, so CacheData never records a time later than
        // the data it holds.
        now      <- Clock.instant
        existing <- admin.listConsumerGroups
        // Unknown names are removed before describing, so they are left out rather than passed to
        // describe. If no names remain, describe returns Nil.
        groups   <- describe(admin, consumerGroupNames.intersect(existing.toSet))
      } yield CacheData(groups, now)
    )

  override def getConsumerGroupListenedPartitions(
      consumerGroup: ConsumerGroup,
      committedOffsetsFor: Set[TopicPartition]
  ): Task[ConsumerGroupListenedPartitions] =
    // Partitions assigned to any member plus every partition with a committed offset. No cluster
    // call is made.
    ZIO.succeed(ConsumerGroupListenedPartitions(consumerGroup.members.flatMap(_.assignments).toSet ++ committedOffsetsFor))

  override def getConsumerGroupCommittedOffset(
      consumerGroupName: ConsumerGroupName,
      cluster: KafkaCluster
  ): Task[Map[TopicPartition, Offset]] =
    withAdmin(cluster)(_.listConsumerGroupOffsets(consumerGroupName, None))

  override def getConsumerGroupOffsetInfo(
      consumerGroup: ConsumerGroup,
      committedOffsets: Map[TopicPartition, Offset],
      cluster: KafkaCluster
  ): Task[ConsumerGroupOffsetsInfo] =
    // With no listened partitions, the empty info is returned without contacting the cluster.
    // Otherwise earliest and latest offsets are fetched in parallel. Each partition then gets its
    // optional committed offset with its beginning and end. beginnings(partition) and
    // ends(partition) always find a key, because offsetsAt has already failed on any gap.
    getConsumerGroupListenedPartitions(consumerGroup, committedOffsets.keySet).flatMap { listened =>
      NonEmptySet.fromSetOption(listened.listenedPartitions) match {
        case None => ZIO.succeed(ConsumerGroupOffsetsInfo.empty)
        case Some(partitions) =>
          withAdmin(cluster)(admin =>
            offsetsAt(admin, partitions, OffsetSpec.EarliestSpec)
              .zipPar(offsetsAt(admin, partitions, OffsetSpec.LatestSpec))
              .map { case (beginnings, ends) =>
                ConsumerGroupOffsetsInfo(partitions.toSet.toList.map { partition =>
                  partition -> PartitionOffsetsInfo(committedOffsets.get(partition), beginnings(partition), ends(partition))
                }.toMap)
              }
          )
      }
    }

  override def getConsumerGroupOffsetInfoPerMember(
      offsetsInfo: ConsumerGroupOffsetsInfo,
      consumerGroup: ConsumerGroup
  ): Task[ConsumerGroupOffsetsInfoPerMember] =
    ZIO.succeed {
      // If a partition appears under two members, toMap keeps the member that comes last.
      val memberOf: Map[TopicPartition, MemberId] =
        consumerGroup.members.flatMap(member => member.assignments.map(_ -> member.memberId)).toMap
      // Partitions with a committed offset but no assigned member are grouped under the None key.
      ConsumerGroupOffsetsInfoPerMember(offsetsInfo.offsetsPerPartition.groupBy { case (partition, _) => memberOf.get(partition) })
    }

  /**
   * AllTopics takes the partitions with committed offsets. SingleTopic takes every partition of
   * the topic, after checking that the topic exists. SinglePartition checks the topic and then
   * uses the given partition number as it is. An empty result fails with NoCommittedOffset; for
   * AllTopics this means the group has committed nothing.
   */
  private def selectedPartitions(
      admin: KafkaAdminClient,
      consumerGroupName: ConsumerGroupName,
      selection: TopicPartitionSelection,
      committed: Map[TopicPartition, Offset]
  ): Task[NonEmptySet[TopicPartition]] = {
    val partitions = selection match {
      case TopicPartitionSelection.AllTopics          => ZIO.succeed(committed.keys.toList)
      case TopicPartitionSelection.SingleTopic(topic) => topicPartitions(admin, NonEmptySet.single(topic))
      case TopicPartitionSelection.SinglePartition(topic, partition) =>
        topicPartitions(admin, NonEmptySet.single(topic)).as(List(TopicPartition(topic, partition)))
    }
    partitions.flatMap(list => ZIO.fromOption(NonEmptySet.fromIterableOption(list)).orElseFail(NoCommittedOffset(consumerGroupName)))
  }

  /**
   * Example: with beginning 100 and end 120, an offset of 150 becomes 120 and an offset of 50
   * becomes 100.
   */
  private def clamp(offset: Long, beginning: Offset, end: Offset): Offset =
    Offset.unsafe(offset.max(beginning).min(end))

  /**
   * Read-only: computes the target offset for each selected partition and writes nothing. Earliest
   * and latest offsets are fetched one after the other for the selected partitions. Those maps are
   * then either returned as they are (ToEarliest, ToLatest) or used to clamp the target.
   */
  private def preview(
      admin: KafkaAdminClient,
      consumerGroupName: ConsumerGroupName,
      selection: TopicPartitionSelection,
      spec: OffsetResetSpecification
  ): Task[Map[TopicPartition, Offset]] =
    for {
      committed  <- admin.listConsumerGroupOffsets(consumerGroupName, None)
      partitions <- selectedPartitions(admin, consumerGroupName, selection, committed)
      beginnings <- offsetsAt(admin, partitions, OffsetSpec.EarliestSpec)
      ends       <- offsetsAt(admin, partitions, OffsetSpec.LatestSpec)
      targets <- spec match {
                   case OffsetResetSpecification.ToEarliest => ZIO.succeed(beginnings)
                   case OffsetResetSpecification.ToLatest   => ZIO.succeed(ends)
                   case OffsetResetSpecification.ToOffset(offset) =>
                     ZIO.succeed(partitions.toSet.map(p => p -> clamp(offset, beginnings(p), ends(p))).toMap)
                   // A partition with no record at or after the timestamp goes to its end.
                   case OffsetResetSpecification.ToTimestamp(timestamp) =>
                     admin
                       .listOffsets(partitions, OffsetSpec.TimestampSpec(timestamp))
                       .map(found => partitions.toSet.map(p => p -> found.getOrElse(p, ends(p))).toMap)
                   // Example: committed 40, n = -50, beginning 10 gives clamp(-10, 10, end) = 10.
                   // Under SingleTopic or SinglePartition, a selected partition may have no
                   // commit, and that partition fails the whole preview.
                   case OffsetResetSpecification.ShiftBy(n) =>
                     ZIO.foreach(partitions.toSet.toList) { p =>
                       ZIO
                         .fromOption(committed.get(p))
                         .orElseFail(MissingCommittedOffset(p))
                         .map(current => p -> clamp(current + n, beginnings(p), ends(p)))
                     }.map(_.toMap)
                 }
    } yield targets

  override def resetOffsetsPreview(
      cluster: KafkaCluster,
      consumerGroupName: ConsumerGroupName,
      topicPartitionSelection: TopicPartitionSelection,
      resetSpecification: OffsetResetSpecification
  ): Task[Map[TopicPartition, Offset]] =
    // Same computation as resetOffsets, but with no active-group check and no write.
    withAdmin(cluster)(preview(_, consumerGroupName, topicPartitionSelection, resetSpecification))

  /**
   * One describe call covers all names. Any active group fails the call, and the error names every
   * active group found.
   */
  private def failIfActive(admin: KafkaAdminClient, names: NonEmptySet[ConsumerGroupName]): Task[Unit] =
    describe(admin, names.toSet).flatMap { groups =>
      val active = groups.filter(isActive).map(_.name).toSet
      ZIO.fail(ConsumerGroupsAreActive(active)).when(active.nonEmpty).unit
    }

  private def alterOffsets(
      admin: KafkaAdminClient,
      consumerGroupName: ConsumerGroupName,
      offsets: Map[TopicPartition, Offset]
  ): Task[Unit] =
    admin.alterConsumerGroupOffsets(consumerGroupName, offsets).mapError(FailedToAlterOffsets(consumerGroupName, _))

  override def resetOffsets(
      cluster: KafkaCluster,
      userIdentity: User,
      consumerGroupName: ConsumerGroupName,
      topicPartitionSelection: TopicPartitionSelection,
      resetSpecification: OffsetResetSpecification
  ): Task[Unit] =
    // The active check runs before the preview, so an active group fails before any offsets are
    // fetched. Only offsets from a successful preview are written, and the whole effect is wrapped
    // by the audit event.
    withAdmin(cluster)(admin =>
      failIfActive(admin, NonEmptySet.single(consumerGroupName)) *>
        preview(admin, consumerGroupName, topicPartitionSelection, resetSpecification)
          .flatMap(alterOffsets(admin, consumerGroupName, _))
    ).auditLog(
      AuditLogEvent.ConsumerGroup
        .updated(cluster.id, consumerGroupName, userIdentity, topicPartitionSelection, resetSpecification)
    )

  override def deleteConsumerGroups(
      cluster: KafkaCluster,
      userIdentity: User,
      consumerGroupNames: NonEmptySet[ConsumerGroupName]
  ): Task[Unit] =
    // A single active group blocks the deletion of all requested groups. auditLogs attaches one
    // deleted event per name.
    withAdmin(cluster)(admin =>
      failIfActive(admin, consumerGroupNames) *>
        admin
          .deleteConsumerGroups(consumerGroupNames)
          .mapError(FailedToDeleteConsumerGroups(consumerGroupNames.toSet, _))
    ).auditLogs(consumerGroupNames.map(AuditLogEvent.ConsumerGroup.deleted(cluster.id, _, userIdentity)))

  /**
   * Compares against the names returned by listConsumerGroups.
   */
  private def failIfExists(admin: KafkaAdminClient, consumerGroupName: ConsumerGroupName): Task[Unit] =
    admin.listConsumerGroups.flatMap(names =>
      ZIO.fail(ConsumerGroupAlreadyExists(consumerGroupName)).when(names.contains(consumerGroupName)).unit
    )

  /** Committing offsets for a new group id creates the group. */
  override def createConsumerGroup(
      cluster: KafkaCluster,
      userIdentity: User,
      consumerGroupName: ConsumerGroupName,
      topics: NonEmptySet[TopicName],
      offsetCreationSpecification: OffsetCreationSpecification
  ): Task[Unit] =
    // Order: name check, topic resolution (TopicNotFound), start offsets for every partition of
    // the requested topics, then the commit that creates the group. If the topics resolve to no
    // partitions, an empty map is passed to alterOffsets.
    withAdmin(cluster)(admin =>
      for {
        _          <- failIfExists(admin, consumerGroupName)
        partitions <- topicPartitions(admin, topics)
        offsets <- NonEmptySet.fromIterableOption(partitions) match {
                     case None => ZIO.succeed(Map.empty[TopicPartition, Offset])
                     case Some(nonEmpty) =>
                       offsetCreationSpecification match {
                         case OffsetCreationSpecification.ToEarliest => offsetsAt(admin, nonEmpty, OffsetSpec.EarliestSpec)
                         case OffsetCreationSpecification.ToLatest   => offsetsAt(admin, nonEmpty, OffsetSpec.LatestSpec)
                       }
                   }
        _ <- alterOffsets(admin, consumerGroupName, offsets)
      } yield ()
    ).auditLog(
      AuditLogEvent.ConsumerGroup.created(cluster.id, consumerGroupName, topics, offsetCreationSpecification, userIdentity)
    )

  override def createAndGetConsumerGroup(
      cluster: KafkaCluster,
      userIdentity: User,
      consumerGroupName: ConsumerGroupName,
      topics: NonEmptySet[TopicName],
      offsetCreationSpecification: OffsetCreationSpecification
  ): Task[Option[ConsumerGroup]] =
    // The group is read back in a second admin session. None if it is not listed at that point.
    createConsumerGroup(cluster, userIdentity, consumerGroupName, topics, offsetCreationSpecification) *>
      getConsumerGroup(consumerGroupName, cluster)

  override def duplicateConsumerGroup(
      cluster: KafkaCluster,
      userIdentity: User,
      consumerGroupToDuplicate: ConsumerGroupName,
      newName: ConsumerGroupName
  ): Task[Unit] =
    // The source's committed offsets are copied exactly as they are, without clamping or
    // recomputing, under newName. Only newName's absence is checked, not whether the source is
    // active. An empty commit map fails with NoCommittedOffset before anything is written.
    withAdmin(cluster)(admin =>
      for {
        _         <- failIfExists(admin, newName)
        committed <- admin.listConsumerGroupOffsets(consumerGroupToDuplicate, None)
        _         <- ZIO.fail(NoCommittedOffset(consumerGroupToDuplicate)).when(committed.isEmpty)
        _         <- alterOffsets(admin, newName, committed)
      } yield ()
    ).auditLog(AuditLogEvent.ConsumerGroup.duplicated(cluster.id, consumerGroupToDuplicate, newName, userIdentity))

  override def duplicateAndGetConsumerGroup(
      cluster: KafkaCluster,
      userIdentity: User,
      consumerGroupToDuplicate: ConsumerGroupName,
      newName: ConsumerGroupName
  ): Task[Option[ConsumerGroup]] =
    duplicateConsumerGroup(cluster, userIdentity, consumerGroupToDuplicate, newName) *> getConsumerGroup(newName, cluster)

  override def rebalance(cluster: KafkaCluster, userIdentity: User, consumerGroupName: ConsumerGroupName): Task[Unit] =
    // Delegates directly to the admin client, with no active or existence check, and is wrapped in
    // a rebalanced audit event.
    withAdmin(cluster)(_.rebalanceConsumerGroup(consumerGroupName))
      .auditLog(AuditLogEvent.ConsumerGroup.rebalanced(cluster.id, consumerGroupName, userIdentity))
}

object ConsumerGroupServiceLive {
  /**
   * Builds the service from the three dependencies and passes the audit service as the using
   * parameter that the audit syntax needs.
   */
  val layer: URLayer[KafkaClientFactory & CertificateRepository & AuditLogService, ConsumerGroupService] =
    ZLayer.fromFunction((factory: KafkaClientFactory, certificates: CertificateRepository, audit: AuditLogService) =>
      new ConsumerGroupServiceLive(factory, certificates)(using audit)
    )
}
