package io.alrelin.admin.service

import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import zio.UIO

trait GroupService {

  /** Whether the user belongs to a group of the organization marked as admin. */
  def isUserInAdminGroup(organizationId: OrganizationId, email: Email): UIO[Boolean]
}
