/*
 * Adds audit-log sending to ZIO effects and streams while keeping their type and result. Effect
 * variants send only after success, using a fixed, optional or result-built event. Set variants
 * fan out in a daemon fiber through a bounded-parallel helper, and the stream variant sends when
 * the stream ends.
 */
package io.alrelin.devtools.api.core.adapters.auditlog

import io.alrelin.audit.service.AuditLogService
import io.alrelin.auditlog.domain.CreateEvent
import zio.{UIO, ZIO}
import zio.prelude._
import zio.stream.ZStream

object AuditLogSyntax {
  /**
   * Caps concurrent sends in sendEvents, so 12 events run at most 5 at a time.
   */
  private val portalClientCallsInPar = 5
  extension [R, E, A](effect: ZIO[R, E, A]) {

    /**
      * Do not use on low level code base, any error will be ignored
      */
    def auditLog(event: CreateEvent)(using auditService: AuditLogService): ZIO[R, E, A] =
      effect <* auditService.sendEventForked(event)

    /**
      * Do not use on low level code base, any error will be ignored
      */
    def auditLog(maybeEvent: Option[CreateEvent])(using auditService: AuditLogService): ZIO[R, E, A] =
      // None adds nothing, and Some sends its event after success.
      effect <* maybeEvent.forEach(auditService.sendEventForked)

    /**
      * Do not use on low level code base, any error will be ignored
      */
    def auditLog(makeEvent: A => CreateEvent)(using auditService: AuditLogService): ZIO[R, E, A] =
      effect.tap(a => auditService.sendEventForked(makeEvent(a)))

    def auditLogs(events: NonEmptySet[CreateEvent])(using auditService: AuditLogService): ZIO[R, E, A] =
      // The forked fiber is discarded, so callers neither wait for the events nor see their
      // failures.
      effect <* sendEvents(effect)(events).forkDaemon

    def auditLogs(makeEvents: UIO[NonEmptySet[CreateEvent]])(using auditService: AuditLogService): ZIO[R, E, A] =
      effect <* makeEvents.flatMap(sendEvents(effect)).forkDaemon

    def auditLogs(makeEvents: A => Option[NonEmptySet[CreateEvent]])(using auditService: AuditLogService): ZIO[R, E, A] =
      // A None from makeEvents skips sending for that result.
      effect.tap(a => makeEvents(a).forEach(sendEvents(effect)(_).forkDaemon.unit))
  }

  extension [R, E, A](effect: ZIO[R, E, A]) {
    private def sendEvents(events: NonEmptySet[CreateEvent])(using auditService: AuditLogService) =
      ZIO
        .foreachParDiscard(events.toSet.toList)(auditService.createAuditLogEvent)
        .withParallelism(portalClientCallsInPar)
  }

  implicit final class AuditLogZStreamOps[-R, +E, +A](private val stream: ZStream[R, E, A]) extends AnyVal {
    def auditLog(auditService: AuditLogService, event: CreateEvent): ZStream[R, E, A] =
      // ensuring fires on success, failure or interruption, so the event is sent however the
      // stream ends.
      stream.ensuring(auditService.createAuditLogEvent(event).forkDaemon)
  }
}
