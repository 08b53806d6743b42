/*
 * Checks in Postgres whether an email belongs to an admin group of an organization, which
 * implements GroupService, and builds the ZIO layer that creates the service from the admin data
 * source.
 */
package io.alrelin.admin.service.postgres

import doobie.implicits.*
import io.alrelin.admin.service.GroupService
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.database.schemas.AdminDataSource
import io.alrelin.db.DoobieUtils
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio.{UIO, URLayer}

final class PostgresGroupService(val database: Database) extends GroupService with DoobieUtils {

  override def isUserInAdminGroup(organizationId: OrganizationId, email: Email): UIO[Boolean] =
    run {
      // A select exists query always returns one row, so unique does not fail when nothing
      // matches. The row is true when any member row of an admin group in the organization has the
      // email, and false otherwise.
      sql"""select exists (
              select 1 from cdk_admin.groups g join cdk_admin.group_members m on m.group_id = g.id
              where g.organization_id = ${OrganizationId.unwrap(organizationId)} and g.is_admin and m.user_email = ${email: String}
            )""".query[Boolean].unique
    }
}

object PostgresGroupService {
  val layer: URLayer[AdminDataSource, GroupService] =
    DoobieUtils.buildLayer((_: AdminDataSource).datasource)(new PostgresGroupService(_))
}
