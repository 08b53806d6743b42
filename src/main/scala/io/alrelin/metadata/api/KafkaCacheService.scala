/*
 * Serves a cluster's cached index from the cdk_metadata tables: its consumer groups with their
 * members and partition assignments, and its schema-registry subjects, which are filtered by read
 * permission and then paged. Both calls first read the cluster's `indexed_at` row. When that row
 * is absent the result is None, and any rows read in the same `run` are discarded. `layer` builds
 * a Database from the ConsoleDataSource and passes it to Live with the PlatformPermissionService.
 * Subject listing reuses `SchemaMetadataRepository.latestSchemas`, so it returns the same
 * latest-version rows the repository does.
 */
package io.alrelin.metadata.api

import doobie.implicits.*
import doobie.postgres.implicits.*
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.platform.{PlatformPermission, PlatformPermissionService, Resource}
import io.alrelin.database.schemas.ConsoleDataSource
import io.alrelin.db.DoobieUtils
import io.alrelin.db.DoobieUtils.Implicits.*
import io.alrelin.devtools.api.common.types.cluster.{ConsumerGroupName, MemberId}
import io.alrelin.metadata.api.models.*
import io.alrelin.metadata.db.repository.SchemaMetadataRepository
import io.circe.{Decoder, JsonObject}
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio.{Task, URLayer, ZIO, ZLayer}

import java.time.Instant

/** The index of a cluster's consumer groups and subjects (those the user may read); None when the cluster was never indexed. */
trait KafkaCacheService {
  /**
   * Groups come back ordered by name. A group with no member rows gets an empty member list.
   */
  def getClusterGroups(organizationId: OrganizationId, clusterId: ClusterId): Task[Option[ConsumerGroupCacheResponse]]

  /**
   * `page` is 1-based. Permission filtering happens before paging, so `totalPage` counts only the
   * subjects the user may read.
   */
  def getSubjects(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      clusterSlug: ClusterSlug,
      userEmail: Email,
      page: Int,
      perPage: Int,
      contains: Option[String]
  ): Task[Option[SubjectsCacheResponse]]
}

object KafkaCacheService {

  /**
   * `identity` keeps the built Database as is. That layer is joined with the permission service,
   * and both feed the two constructor arguments of Live.
   */
  val layer: URLayer[ConsoleDataSource & PlatformPermissionService, KafkaCacheService] =
    DoobieUtils.buildLayer((_: ConsoleDataSource).datasource)(identity[Database]) ++ ZLayer.service[PlatformPermissionService] >>>
      ZLayer.fromFunction(new Live(_, _))

  final class Live(val database: Database, permissions: PlatformPermissionService) extends KafkaCacheService with DoobieUtils {

    /**
     * Doobie's `option` yields None when no row matches, and fails if more than one row matches.
     */
    private def lastIndexTime(organizationId: OrganizationId, clusterId: ClusterId) =
      sql"select indexed_at from cdk_metadata.cluster_indexes where organization_id = $organizationId and cluster_id = $clusterId"
        .query[Instant]
        .option

    override def getClusterGroups(organizationId: OrganizationId, clusterId: ClusterId): Task[Option[ConsumerGroupCacheResponse]] =
      // The index time, the groups and the members are all read inside one `run`, even when the
      // index time turns out to be None.
      run {
        for {
          indexedAt <- lastIndexTime(organizationId, clusterId)
          groups <- sql"""select name, state from cdk_metadata.consumer_groups
                          where organization_id = $organizationId and cluster_id = $clusterId order by name"""
                      .query[(ConsumerGroupName, String)]
                      .to[List]
          // No ORDER BY here, so members keep whatever order the rows arrive in.
          members <- sql"""select group_name, member_id, client_id, group_instance_id, host, assignments
                           from cdk_metadata.consumer_group_members
                           where organization_id = $organizationId and cluster_id = $clusterId"""
                       .query[(ConsumerGroupName, Option[MemberId], Option[String], Option[String], Option[String], JsonObject)]
                       .to[List]
        } yield indexedAt.map { time =>
          // `groupMap` keys on the group name and keeps row order within each group. For example,
          // rows (g1,m1), (g2,m2), (g1,m3) give g1 → [m1, m3] and g2 → [m2].
          val membersByGroup = members.groupMap(_._1) { case (_, memberId, clientId, groupInstanceId, host, assignments) =>
            ConsumerGroupMemberCache(memberId, clientId, groupInstanceId, host, decodeAssignments(assignments))
          }
          // Member rows whose group name has no matching group row are dropped, because only
          // `groups` is mapped.
          ConsumerGroupCacheResponse(
            time,
            groups.map { case (name, state) => ConsumerGroupCache(name, state, membersByGroup.getOrElse(name, Nil)) }
          )
        }
      }

    /** `assignments` is stored as `{"partitions": [{"topic", "partition", "lag", "currentOffset"}]}`. */
    private def decodeAssignments(assignments: JsonObject): Set[AssignmentCache] =
      // A missing `partitions` key, or a value that fails to decode as a list, gives an empty set.
      // One bad element makes the whole list fail. Duplicate assignments collapse into one entry.
      assignments("partitions").flatMap(_.as[List[AssignmentCache]].toOption).getOrElse(Nil).toSet

    override def getSubjects(
        organizationId: OrganizationId,
        clusterId: ClusterId,
        clusterSlug: ClusterSlug,
        userEmail: Email,
        page: Int,
        perPage: Int,
        contains: Option[String]
    ): Task[Option[SubjectsCacheResponse]] = {
      // An empty `contains` is treated like None. The match is a case-insensitive substring test,
      // so "Orders" matches "app-orders-value".
      val condition = contains.filter(_.nonEmpty) match {
        case Some(text) => fr"strpos(lower(s.subject), lower($text)) > 0"
        case None       => fr"true"
      }
      run {
        for {
          indexedAt <- lastIndexTime(organizationId, clusterId)
          subjects  <- SchemaMetadataRepository.latestSchemas(fr"organization_id = $organizationId and cluster_id = $clusterId", condition).to[List]
        } yield indexedAt.map((_, subjects))
      }.flatMap(ZIO.foreach(_) { (time, subjects) =>
        permissions
          .filterResourcesWithPermissions(organizationId, userEmail, subjects, Set(PlatformPermission.KafkaSubjectsRead))(s =>
            Resource.Subject(s.subject, Some(clusterId.toString))
          )
          .map { readable =>
            // Ceiling division: 25 readable subjects with `perPage` 10 give (25+9)/10 = 3 pages. A
            // non-positive `perPage` gives 0.
            val totalPage = if (perPage <= 0) 0 else (readable.size + perPage - 1) / perPage
            // Page 3 with `perPage` 10 slices [20, 30), which yields items 20–24 of 25. A page
            // past the end, or a non-positive page, gives Nil.
            val pageData  = if (page <= 0 || perPage <= 0) Nil else readable.slice((page - 1) * perPage, page * perPage)
            SubjectsCacheResponse(pageData, totalPage, time)
          }
      })
    }
  }
}
