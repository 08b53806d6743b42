/*
 * Manages tags scoped to an organization. TagServiceLive forwards each call straight to
 * TagRepository, and AuditedTagServiceLive wraps any TagService, attaching an audit event to
 * create, update and delete while passing list and byId through unchanged. The layer builds the
 * plain service and wraps it in the audited one, both sharing the same repository, so callers of
 * the layer only ever get the audited instance.
 */
package io.alrelin.devtools.api.core.service

import io.alrelin.audit.service.AuditLogService
import io.alrelin.core.domain.auth.ApiCaller.User
import io.alrelin.core.domain.clusters.values.Color
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.types.tag.TagId
import io.alrelin.devtools.api.common.types.tag.TagName
import io.alrelin.devtools.api.common.types.user.DevtoolsUserId
import io.alrelin.devtools.api.core.adapters.auditlog.AuditLogEvent
import io.alrelin.devtools.api.core.adapters.auditlog.AuditLogSyntax.auditLog
import io.alrelin.devtools.api.core.model.Tag
import io.alrelin.devtools.api.db.repository.TagRepository
import zio.Task
import zio.URLayer
import zio.ZIO
import zio.ZLayer

/**
 * The repository is held separately from the delegate so delete can read the tag before the
 * delegate removes it.
 */
private[service] final class AuditedTagServiceLive(
    delegator: TagService,
    tagRepository: TagRepository
)(implicit
    auditLogService: AuditLogService
) extends TagService {
  override def list(organizationId: OrganizationId): Task[List[Tag]] =
    delegator.list(organizationId)

  override def byId(id: TagId, organizationId: OrganizationId): Task[Option[Tag]] =
    delegator.byId(id, organizationId)

  /**
   * The event is built from the requested name plus the caller's organization and email, not from
   * the returned Tag.
   */
  override def create(userIdentity: User, name: TagName, color: Color): Task[Tag] =
    delegator
      .create(userIdentity, name, color)
      .auditLog(AuditLogEvent.Tag.created(name, userIdentity.organizationId, userIdentity.userEmail))

  /**
   * The event records the new name even when the update finds no tag and yields None.
   */
  override def update(id: TagId, userIdentity: User, name: TagName, color: Color): Task[Option[Tag]] =
    delegator
      .update(id, userIdentity, name, color)
      .auditLog(AuditLogEvent.Tag.updated(name, userIdentity.organizationId, userIdentity.userEmail))

  override def delete(id: TagId, userIdentity: User): Task[Boolean] =
    // The lookup runs first because the tag's name is gone once deleted. A tag missing in this
    // organization gives None, which auditLog receives instead of an event.
    tagRepository.byId(id, userIdentity.organizationId).flatMap { maybeTag =>
      delegator
        .delete(id, userIdentity)
        .auditLog(maybeTag.map(t => AuditLogEvent.Tag.deleted(t.name, userIdentity.organizationId, userIdentity.userEmail)))
    }
}

final class TagServiceLive(repository: TagRepository) extends TagService {
  override def list(organizationId: OrganizationId): Task[List[Tag]] =
    repository.all(organizationId)

  override def byId(id: TagId, organizationId: OrganizationId): Task[Option[Tag]] =
    repository.byId(id, organizationId)

  override def create(userIdentity: User, name: TagName, color: Color): Task[Tag] =
    // The creator's id comes from the caller's email, not from a separate user id.
    repository.save(DevtoolsUserId.from(userIdentity.userEmail), userIdentity.organizationId, name, color)

  override def update(id: TagId, userIdentity: User, name: TagName, color: Color): Task[Option[Tag]] =
    repository.update(id, userIdentity.organizationId, name, color)

  override def delete(id: TagId, userIdentity: User): Task[Boolean] =
    repository.delete(id, userIdentity.organizationId)
}

object TagServiceLive {
  /**
   * Both TagRepository and AuditLogService are needed because the returned service is the audited
   * wrapper.
   */
  val layer: URLayer[TagRepository with AuditLogService, TagService] =
    ZLayer.fromZIO {
      for {
        repository      <- ZIO.service[TagRepository]
        auditLogService <- ZIO.service[AuditLogService]
      } yield new AuditedTagServiceLive(new TagServiceLive(repository), repository)(auditLogService)
    }

}

trait TagService {
  def list(organizationId: OrganizationId): Task[List[Tag]]
  def byId(id: TagId, organizationId: OrganizationId): Task[Option[Tag]]
  def create(userIdentity: User, name: TagName, color: Color): Task[Tag]
  def update(id: TagId, userIdentity: User, name: TagName, color: Color): Task[Option[Tag]]
  def delete(id: TagId, userIdentity: User): Task[Boolean]
}
