package io.alrelin.core.v3.domain

import io.alrelin.core.domain.organization.OrganizationId

/** The scope permissions are resolved in: an organization. */
final case class Realm(organizationId: OrganizationId)

object Realm {
  def fromOrganizationId(organizationId: OrganizationId): Realm = Realm(organizationId)
}
