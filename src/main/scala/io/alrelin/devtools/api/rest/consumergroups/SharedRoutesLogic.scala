/*
 * Holds the route logic shared by the consumer-group endpoints. Each entry point first resolves
 * the cluster from its slug within the organization, so later steps can use the cluster id.
 * Rebalancing checks the reset permission and then calls the consumer group service as the user.
 * Listing merges indexed names from the metadata repository with live names from the cluster,
 * keeps only those the caller may describe, and loads details for the indexed ones. Permitted
 * names with no indexed details are added as name-only entries, and the whole list is sorted and
 * paginated in memory.
 */
package io.alrelin.devtools.api.rest.consumergroups

import io.alrelin.admin.api.common.ConsoleErrorInfoEncoder.consoleErrorInfoEncoder
import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.admin.api.common.ErrorInfoEncoder.ZIOErrInfoOps
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.api.public.consumergroups._
import io.alrelin.common.utils.{Page, PageRequest}
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.cluster.KafkaCluster
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.domain.values.{Page => PageValue}
import io.alrelin.core.domain.values.ItemsPerPage
import io.alrelin.core.service.platform.{Check, PlatformPermission, PlatformPermissionService, Resource}
import io.alrelin.devtools.api.common.types.cluster.ConsumerGroupName
import io.alrelin.devtools.api.core.service.ConsumerGroupService
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import io.alrelin.metadata.db.repository.MetadataRepository
import io.alrelin.metadata.db.repository.MetadataRepository.ConsumerGroupFilterDb.OnConsumerGroupName
import io.alrelin.metadata.db.repository.MetadataRepository.{ConsumerGroupFilterDb, ConsumerGroupSortDb}
import zio.ZIO

import scala.util.chaining.scalaUtilChainingOps

object SharedRoutesLogic {

  /**
   * Sorts by the key from f, reversing the implicit ordering when desc is true; sortBy is stable,
   * so items with equal keys keep their input order in both directions.
   */
  private def sortByDescCond[E, O](toSort: List[E], desc: Boolean)(f: E => O)(implicit ord: Ordering[O]): List[E] =
    toSort.sortBy(f)(if (desc) ord.reverse else ord)

  /**
   * Wraps whatever the rebalance call failed with as an ExternalError naming the group and the
   * cluster slug.
   */
  final case class FailedToRebalanceConsumer(
      clusterSlug: ClusterSlug,
      consumerGroupName: ConsumerGroupName,
      errorCause: Throwable
  ) extends ConsoleError(
        ConsoleErrorKind.ExternalError,
        "Failed to rebalance consumer group",
        s"Failed to rebalance consumer group $consumerGroupName of cluster $clusterSlug",
        Some(errorCause)
      )

  /**
   * The permission check runs before the rebalance, so a caller without KafkaGroupsReset fails
   * with ErrorInfo and nothing is rebalanced.
   */
  def rebalanceConsumerGroup(
      userEmail: Email,
      organizationId: OrganizationId,
      clusterSlug: ClusterSlug,
      consumerGroup: ConsumerGroupName
  ): ZIO[
    MetadataRepository with KafkaClusterService with PlatformPermissionService with ConsumerGroupService,
    ErrorInfo,
    Unit
  ] =
    for {
      cluster <- getCluster(organizationId, clusterSlug)
      // The resource is scoped by the cluster id as a string, so a permission on a group of the
      // same name in another cluster does not count here.
      _ <- Check
        .that(organizationId, userEmail)
        .hasPermission(PlatformPermission.KafkaGroupsReset)
        .onResource(Resource.ConsumerGroup(consumerGroup, Some(cluster.id.toString)))
        .hasAllPermissionsOrFail
        .errorInfo
      apiCaller = ApiCaller.User(userEmail, organizationId)
      _ <- ZIO
        .serviceWithZIO[ConsumerGroupService](_.rebalance(cluster, apiCaller, consumerGroup))
        .mapError(FailedToRebalanceConsumer(clusterSlug, consumerGroup, _))
        .errorInfo
    } yield ()

  def listConsumerGroups(
      userEmail: Option[Email],
      organizationId: OrganizationId,
      clusterSlug: ClusterSlug,
      page: PageValue,
      itemsPerPage: ItemsPerPage,
      filter: Set[ConsumerGroupFilter],
      sort: ConsumerGroupSort,
      descSort: Option[Boolean]
  ): ZIO[
    MetadataRepository with KafkaClusterService with PlatformPermissionService with ConsumerGroupService,
    ErrorInfo,
    Page[ConsumerGroupResponse]
  ] =
    for {
      cluster <- getCluster(organizationId, clusterSlug)
      // Maps each API sort one-to-one onto the repository sort used by both database queries
      // below.
      dbSort <- sort match {
        case ConsumerGroupSort.ByName               => ZIO.succeed(ConsumerGroupSortDb.ByName)
        case ConsumerGroupSort.ByState              => ZIO.succeed(ConsumerGroupSortDb.ByState)
        case ConsumerGroupSort.ByOverallLag         => ZIO.succeed(ConsumerGroupSortDb.ByOverallLag)
        case ConsumerGroupSort.ByMaxLagTimeInSeconds => ZIO.succeed(ConsumerGroupSortDb.ByMaxLagTimeInSeconds)
        case ConsumerGroupSort.ByMembers            => ZIO.succeed(ConsumerGroupSortDb.ByMembers)
      }
      // Name filters narrow both the indexed name query and the live names, while state filters
      // are passed only to the details query.
      dbFilterByName = filter.collect { case ConsumerGroupFilter.OnConsumerGroupName(contains) =>
        ConsumerGroupFilterDb.OnConsumerGroupName(contains)
      }
      dbFilterOther = filter.collect { case ConsumerGroupFilter.OnState(states) =>
        ConsumerGroupFilterDb.OnState(states): ConsumerGroupFilterDb
      }
      // An absent descSort means ascending.
      finalDescSort = descSort.getOrElse(false)

      indexedCgNames <- ZIO.serviceWithZIO[MetadataRepository](
        _.listConsumerGroupName(organizationId, cluster.id, dbFilterByName.map(identity), dbSort, finalDescSort)
      )
      // Live consumer group names, kept only when they match every name filter
      liveCgNames <- ZIO
        .serviceWithZIO[ConsumerGroupService](_.allConsumerGroupNames(cluster))
        .orDie
        .map(names => filterByNames(names.toSet, dbFilterByName))
      // distinct keeps the first occurrence, so indexed names come first and a live duplicate is
      // dropped.
      cgNames = (indexedCgNames ++ liveCgNames).distinct

      // With no user email, no permission filter runs and every merged name is kept.
      permitted <- userEmail match {
        case Some(userEmailValue) =>
          ZIO
            .serviceWithZIO[PlatformPermissionService](
              _.filterResourcesWithPermissions(
                organizationId,
                userEmailValue,
                cgNames,
                Set(PlatformPermission.KafkaGroupsDescribe),
                name => Resource.ConsumerGroup(name, Some(cluster.id.toString))
              )
            )
            .orDie
        case None => ZIO.succeed(cgNames)
      }

      consumerGroups <- ZIO.serviceWithZIO[MetadataRepository](
        _.getConsumerGroup(organizationId, cluster.id, permitted, dbFilterOther, dbSort, finalDescSort)
      )
      // Permitted names that the indexed name query did not return become name-only entries.
      missingConsumerGroups = (permitted.toSet -- indexedCgNames).map(cgName => NotIndexedConsumerGroup(cgName))
      cgs = consumerGroups.map(cg =>
        IndexedConsumerGroup(cg.name, cg.state, cg.members, cg.totalLag, cg.topics, cg.maxLagTime)
      )

      // ByName mixes both kinds and compares lowercased names. Every other sort keeps the
      // repository order for indexed groups and places the name-sorted non-indexed groups before
      // them when ascending and after them when descending. For example, ascending by lag with
      // indexed [a, b] and non-indexed {z, y} gives [y, z, a, b].
      list = sort match {
        case ConsumerGroupSort.ByName =>
          sortByDescCond(cgs ++ missingConsumerGroups, finalDescSort)({
            case IndexedConsumerGroup(name, _, _, _, _, _) => name.toLowerCase
            case NotIndexedConsumerGroup(name)             => name.toLowerCase
          })
        case _ =>
          val sortedNonIndexedGroups = sortByDescCond(missingConsumerGroups.toList, finalDescSort)(_.name)
          if (finalDescSort) {
            cgs ++ sortedNonIndexedGroups
          } else {
            sortedNonIndexedGroups.toList ++ cgs
          }
      }

    } yield list.pipe(PageRequest(page, itemsPerPage).paginate)

  private def getCluster(
      organizationId: OrganizationId,
      clusterSlug: ClusterSlug
  ): ZIO[KafkaClusterService, ErrorInfo, KafkaCluster] =
    // Lookup failures are converted to ErrorInfo, which ends the calling flow before any
    // permission check.
    ZIO.serviceWithZIO[KafkaClusterService](_.get(clusterSlug, organizationId)).errorInfo

  private def filterByNames(
      names: Set[ConsumerGroupName],
      filters: Set[OnConsumerGroupName]
  ): Set[ConsumerGroupName] =
    // Keeps a name only if it contains every filter's substring; an empty filter set keeps all
    // names. For example, with filters "pay" and "v2", "payments-v2" is kept and "payments" is
    // dropped.
    names.filter(name => filters.foldLeft(true)((ok, filter) => ok && name.contains(filter.contains)))
}
