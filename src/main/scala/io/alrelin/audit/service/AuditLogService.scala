package io.alrelin.audit.service

import io.alrelin.auditlog.domain.CreateEvent
import zio.{UIO, ZIO}

trait AuditLogService {

  /** Records the event; a failure to record it is logged, never returned. */
  def createAuditLogEvent(event: CreateEvent): UIO[Unit]

  /** Records the event in a daemon fiber, without waiting for it. */
  def sendEventForked(event: CreateEvent): UIO[Unit] = createAuditLogEvent(event).forkDaemon.unit
}
