/*
 * Implements the audit log service by inserting one row per event into cdk_admin.audit_events
 * through doobie on the admin datasource. Defects raised by the write are logged instead of being
 * propagated, and the layer builds the service from AdminDataSource.
 */
package io.alrelin.audit.service

import doobie.implicits.*
import doobie.postgres.implicits.*
import io.alrelin.auditlog.domain.CreateEvent
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.database.schemas.AdminDataSource
import io.alrelin.db.DoobieUtils
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio.{UIO, URLayer, ZIO}

/** Writes the events to `cdk_admin.audit_events`; resource ids are stored in their printed form. */
final class PostgresAuditLogService(val database: Database) extends AuditLogService with DoobieUtils {

  /**
   * The event type is written by its dotted name. The context is printed without spaces and cast
   * to jsonb; when the context is None, the value binds as SQL null.
   */
  override def createAuditLogEvent(event: CreateEvent): UIO[Unit] =
    run {
      sql"""insert into cdk_admin.audit_events
              (event_type, client_id, service, organization_id, user_email, resource_id, related_resource_ids, context)
            values (${event.eventType.name}, ${event.clientId}, ${event.service.toString}, ${OrganizationId.unwrap(event.organizationId)},
              ${event.userEmail}, ${event.resourceId.toString}, ${event.relatedResourceIds.map(_.toString)},
              ${event.context.map(_.noSpaces)}::jsonb)""".update.run
    }.unit.catchAllDefect(defect => ZIO.logErrorCause("Could not write the audit event", zio.Cause.die(defect)))
}

object PostgresAuditLogService {
  val layer: URLayer[AdminDataSource, AuditLogService] =
    // Hands buildLayer a function that takes the datasource out of AdminDataSource, together with
    // this class's constructor.
    DoobieUtils.buildLayer((_: AdminDataSource).datasource)(new PostgresAuditLogService(_))
}
