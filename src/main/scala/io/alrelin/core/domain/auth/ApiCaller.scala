package io.alrelin.core.domain.auth

import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email

/** Who makes a request: a signed-in user or an API token. */
sealed trait ApiCaller {
  def organizationId: OrganizationId

  /** The address the audit log records for this caller. */
  def auditLogEmail: Email
}

object ApiCaller {
  final case class User(userEmail: Email, organizationId: OrganizationId) extends ApiCaller {
    override def auditLogEmail: Email = userEmail
  }

  sealed trait Token extends ApiCaller

  object Token {
    /** A token that acts for the whole organization. */
    final case class AdminToken(organizationId: OrganizationId, name: String) extends Token {
      override def auditLogEmail: Email = Email.wrap(s"${name.replaceAll("[@\\s]", "-")}@admin-token")
    }
  }
}
