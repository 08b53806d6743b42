/*
 * Builds the consumer group view of one Kafka cluster for a user, as a DTO whose fields hold
 * effects or argument functions rather than computed values. Each field lists the cluster's group
 * names and keeps only those the user may access, then counts them by state, sorts them, loads one
 * group, or returns one page. Group details come from the metadata index when it was indexed
 * within the last five minutes, and any requested group missing from the index is fetched live
 * from Kafka and merged in. Each paged result carries the fetch time of the data it used.
 */
package io.alrelin.devtools.api.services

import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.core.service.platform.PlatformPermission
import io.alrelin.core.service.platform.Check
import io.alrelin.core.service.platform.Resource
import io.alrelin.core.domain.cluster.KafkaCluster
import io.alrelin.devtools.api.common.*
import io.alrelin.devtools.api.common.types.primitives.Natural
import io.alrelin.devtools.api.common.types.cluster.ConsumerGroupName
import io.alrelin.devtools.api.core.model.{ConsumerGroup, ConsumerGroupState}
import io.alrelin.devtools.api.core.service.ConsumerGroupService
import io.alrelin.devtools.api.gql.ErrorInfo.ZIOErrInfoOpts
import io.alrelin.devtools.api.gql.consumergroups.{ConsumerGroupArgument, ConsumerGroupListArgs, ConsumerGroupsDto, ConsumerGroupsStatsDto}
import io.alrelin.metadata.api.KafkaCacheService
import io.alrelin.metadata.api.models.{ConsumerGroupCache, ConsumerGroupCacheResponse}
import zio.{Task, UIO, URLayer, ZIO, ZLayer, durationInt}
import zio.prelude.*

import java.time.Instant

final class ConsumerGroupsDtoFactory(consumerGroupService: ConsumerGroupService, kafkaCacheService: KafkaCacheService,
                                     consumerGroupInfoDtoFactory: ConsumerGroupInfoDtoFactory) {

  /**
   * Only wraps the DTO, so no listing or permission query runs here. Each field lists names and
   * filters permissions on its own, with no shared result.
   */
  def forCluster(cluster: KafkaCluster, userEmail: Email): UIO[ConsumerGroupsDto] = {
    ZIO.succeed {
      ConsumerGroupsDto(
        stats = {
          // Only groups passing the KafkaGroupsDescribe check are counted, so the stats reflect
          // what this user can see.
          consumerGroupService.allConsumerGroupNames(cluster)
            .flatMap(consumerGroupNames => ZIO.serviceWithZIO[PlatformPermissionService](_.filterResourcesWithPermissions(cluster.organizationId, userEmail, consumerGroupNames, Set(PlatformPermission.KafkaGroupsDescribe), consumerGroupName => Resource.ConsumerGroup(consumerGroupName, Some(cluster.id.toString)))))
            .flatMap(consumerGroupNames => computeConsumerGroupsStats(cluster, consumerGroupNames))
            .errorInfo
        },
        allNames = {
          // The same describe filter as the stats, with names returned in ascending order.
          consumerGroupService.allConsumerGroupNames(cluster)
            .flatMap(names => ZIO.serviceWithZIO[PlatformPermissionService](_.filterResourcesWithPermissions(cluster.organizationId, userEmail, names, Set(PlatformPermission.KafkaGroupsDescribe), name => Resource.ConsumerGroup(name, Some(cluster.id.toString)))))
            .map(_.sorted)
            .errorInfo
        },
        consumerGroup = {
          case ConsumerGroupArgument(name) => {
            // A single group needs KafkaGroupsRead, not the describe permission used by the lists.
            // Because of `*>`, a failed check stops the effect before the group is fetched.
            val permissionCheck = Check.that(cluster.organizationId, userEmail).hasPermission(PlatformPermission.KafkaGroupsRead)
              .onResource(Resource.ConsumerGroup(name, Some(cluster.id.toString)))
              .hasAllPermissionsOrFail.errorInfo
            permissionCheck *>
              consumerGroupService.getConsumerGroup(name, cluster)
                .flatMap(_.forEach(consumerGroup => consumerGroupInfoDtoFactory.forConsumerGroup(cluster, consumerGroup)))
                .errorInfo
          }
        },
        listConsumerGroups = {
          // The case-insensitive name filter runs before the permission check, so only matching
          // names are checked. Pagination happens after sorting, so details are loaded for one
          // page only. For example, filter "PAY" keeps "payments-consumer".
          case ConsumerGroupListArgs(pageRequest, filter, sortOrder) =>
            (for
              allNames <- consumerGroupService.allConsumerGroupNames(cluster)
              filteredByName = filter.fold(allNames)(f => allNames.filter(_.toLowerCase.contains(f.toLowerCase)))
              filteredByPermissions <- ZIO.serviceWithZIO[PlatformPermissionService](_.filterResourcesWithPermissions(cluster.organizationId, userEmail, filteredByName, Set(PlatformPermission.KafkaGroupsDescribe), name => Resource.ConsumerGroup(name, Some(cluster.id.toString))))
              sortedNames = if (sortOrder == SortOrder.Descending) filteredByPermissions.sorted.reverse else filteredByPermissions.sorted
              page = pageRequest.paginate(sortedNames)

              consumerGroupCacheData <- getConsumerGroupsFromCacheOrKafka(cluster, page.data.toSet)(consumerGroupInfoDtoFactory.forConsumerGroupCache(cluster, _))(consumerGroupInfoDtoFactory.forConsumerGroup(cluster, _))
              sortedConsumerGroupDtos = sortOrder match
                case SortOrder.Ascending => consumerGroupCacheData.data.sortBy(_.name)
                case SortOrder.Descending => consumerGroupCacheData.data.sortBy(_.name).reverse
            yield CachePage.fromPage(page.copy(data = sortedConsumerGroupDtos), consumerGroupCacheData.oldestFetchTime))
              .errorInfo
        }
      )
    }
  }

  /**
   * Fetches only each group's state, from the index or live, and folds the states into counters
   * starting from empty.
   */
  private def computeConsumerGroupsStats(cluster: KafkaCluster, consumerGroupNames: List[ConsumerGroupName]): Task[ConsumerGroupsStatsDto] = {
    for {
      consumerGroups <- getConsumerGroupsFromCacheOrKafka(cluster, consumerGroupNames.toSet)(cache => ConsumerGroupState.withName(cache.state))(liveConsumerGroup => ZIO.succeed(liveConsumerGroup.state))
    } yield consumerGroups.data.foldLeft(ConsumerGroupsStatsDto.empty) { (metadata, state) =>
      state match {
        case ConsumerGroupState.Stable => metadata.copy(active = metadata.active.plus(Natural.one))
        case ConsumerGroupState.Dead => metadata.copy(dead = metadata.dead.plus(Natural.one))
        // Both rebalance phases add to the same rebalancing counter.
        case ConsumerGroupState.CompletingRebalance | ConsumerGroupState.PreparingRebalance => metadata.copy(rebalancing = metadata.rebalancing.plus(Natural.one))
        case ConsumerGroupState.Empty => metadata.copy(empty = metadata.empty.plus(Natural.one))
        case ConsumerGroupState.Unknown => metadata.copy(unknown = metadata.unknown.plus(Natural.one))
      }
    }
  }

  // Uses the indexed consumer groups unless they are older than maxStale; otherwise runs the query
  private def useGovernanceIfFresh[T](organizationId: OrganizationId, clusterId: ClusterId, query: Task[T])(f: ConsumerGroupCacheResponse => Task[T]): Task[T] =
    // With no index for this cluster, the live query runs.
    kafkaCacheService.getClusterGroups(organizationId, clusterId).flatMap {
      case None => query
      case Some(response) =>
        // The index is stale when now minus five minutes is still after its last index time. For
        // example, an index from six minutes ago is stale, so the live query runs, while one from
        // four minutes ago is used.
        val isStale = ZIO.clockWith(_.instant).map(_.minusMillis(ConsumerGroupsDtoFactory.maxStale.toMillis).isAfter(response.lastIndexTime))
        ZIO.ifZIO(isStale)(query, f(response))
    }

  /**
   * The freshness time is the current instant, since these values were just read from Kafka.
   */
  private def fallbackToKafka[T](cluster: KafkaCluster, consumerGroupNames: Set[ConsumerGroupName], liveToT: ConsumerGroup => UIO[T]): Task[CacheData[List[T]]] =
    consumerGroupService.getConsumerGroups(consumerGroupNames, cluster)
      .flatMap(liveConsumerGroups => ZIO.foreach(liveConsumerGroups.data)(liveToT))
      .map(consumerGroupDtos => CacheData(consumerGroupDtos, Instant.now()))

  private def getConsumerGroupsFromCacheOrKafka[T](cluster: KafkaCluster, consumerGroupNames: Set[ConsumerGroupName])(
    cacheToT: ConsumerGroupCache => T)(
                                                 liveToT: ConsumerGroup => UIO[T]): Task[CacheData[List[T]]] = useGovernanceIfFresh(cluster.organizationId, cluster.id, fallbackToKafka(cluster, consumerGroupNames, liveToT)) { response =>
    // Keeps only the requested groups from the index, pairing each converted value with its raw
    // name to find which groups were covered.
    val (indexedConsumerGroups, indexedConsumerGroupNames) = response.groups
      .filter(consumerGroupCache => consumerGroupNames.contains(ConsumerGroupName.unsafeFrom(consumerGroupCache.consumerGroup)))
      .map(consumerGroupCache => (cacheToT(consumerGroupCache), consumerGroupCache.consumerGroup))
      .unzip

    // For example, if a, b and c are requested and the index has a and b, only c is fetched live.
    val missingGroups = consumerGroupNames.diff(ConsumerGroupName.unsafeAll(indexedConsumerGroupNames).toSet)
    if missingGroups.isEmpty then
      ZIO.succeed(CacheData(indexedConsumerGroups, response.lastIndexTime))
    else
      // Live results come first, so the caller must sort again. The index time stays as the
      // reported time because it is older than the live fetch.
      fallbackToKafka(cluster, missingGroups, liveToT).map(liveCacheData =>
        CacheData(liveCacheData.data ::: indexedConsumerGroups, response.lastIndexTime))
  }

}

object ConsumerGroupsDtoFactory {
  /**
   * Maximum index age before group data is read live from Kafka instead.
   */
  private val maxStale = 5.minutes
  val layer: URLayer[ConsumerGroupService & KafkaCacheService & ConsumerGroupInfoDtoFactory, ConsumerGroupsDtoFactory] =
    // Builds the factory from its three services in constructor order.
    ZLayer.fromFunction(new ConsumerGroupsDtoFactory(_, _, _))
}
