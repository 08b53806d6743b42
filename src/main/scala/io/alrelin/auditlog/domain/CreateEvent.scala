/*
 * Holds all the data recorded for one audit event, which PostgresAuditLogService writes as a
 * single row; context is optional JSON.
 */
package io.alrelin.auditlog.domain

import io.alrelin.core.domain.organization.OrganizationId
import io.circe.Json

final case class CreateEvent(
    eventType: EventType,
    clientId: String,
    service: Service,
    organizationId: OrganizationId,
    userEmail: String,
    resourceId: ResourceId,
    relatedResourceIds: List[ResourceId],
    context: Option[Json]
)
