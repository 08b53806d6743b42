/*
 * Answers a user's permission questions from the admin schema in PostgreSQL. One run loads whether
 * the user belongs to an admin group of the organization, together with every grant made to the
 * user or to their groups. permissionsOnAll then matches those grants against each resource.
 */
package io.alrelin.core.service.platform

import doobie.implicits.*
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.database.schemas.AdminDataSource
import io.alrelin.db.DoobieUtils
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio.{Task, URLayer}

/**
 * Reads the grants of `cdk_admin.permissions` made to the user or to the user's groups; members of an
 * admin group hold every permission.
 */
final class PostgresPlatformPermissionService(val database: Database) extends PlatformPermissionService with DoobieUtils {
  import PostgresPlatformPermissionService.*

  override def permissionsOn(organizationId: OrganizationId, email: Email, resource: Resource): Task[Set[PlatformPermission]] =
    // One resource in gives one set out, so head always finds an element.
    permissionsOnAll(organizationId, email, List(resource)).map(_.head)

  override def permissionsOnAll(
      organizationId: OrganizationId,
      email: Email,
      resources: List[Resource]
  ): Task[List[Set[PlatformPermission]]] =
    grants(organizationId, email).map { case (isAdmin, grants) =>
      // Admin membership skips grant matching, and every resource gets every permission value.
      // Otherwise, grant names with no matching PlatformPermission are dropped, and duplicates
      // collapse in the Set.
      if (isAdmin) resources.map(_ => PlatformPermission.values.toSet)
      else resources.map(r => grants.filter(_.appliesTo(r)).flatMap(g => PlatformPermission.withNameOption(g.permission)).toSet)
    }

  private def grants(organizationId: OrganizationId, email: Email) = {
    val org  = OrganizationId.unwrap(organizationId)
    val user = email: String
    run {
      for {
        isAdmin <- sql"""select exists (
                     select 1 from cdk_admin.groups g join cdk_admin.group_members m on m.group_id = g.id
                     where g.organization_id = $org and g.is_admin and m.user_email = $user)""".query[Boolean].unique
        grants <- sql"""select p.resource_type, p.cluster_id, p.resource_pattern, p.permission from cdk_admin.permissions p
                    where p.organization_id = $org
                      and (p.user_email = $user or p.group_id in (select m.group_id from cdk_admin.group_members m where m.user_email = $user))"""
          .query[Grant]
          .to[List]
      } yield (isAdmin, grants)
    }
  }
}

object PostgresPlatformPermissionService {

  private final case class Grant(resourceType: String, clusterId: Option[String], pattern: String, permission: String) {
    /**
     * The kind must match. A grant with a cluster applies only where resource.cluster contains
     * that id, while one without a cluster applies to any. A trailing '*' makes a prefix match, so
     * "orders-*" covers "orders-eu" but not "order"; otherwise the names must be equal.
     */
    def appliesTo(resource: Resource): Boolean =
      resourceType == resource.kind &&
        clusterId.forall(resource.cluster.contains) &&
        (if (pattern.endsWith("*")) resource.name.startsWith(pattern.dropRight(1)) else resource.name == pattern)
  }

  val layer: URLayer[AdminDataSource, PlatformPermissionService] =
    DoobieUtils.buildLayer((_: AdminDataSource).datasource)(new PostgresPlatformPermissionService(_))
}
