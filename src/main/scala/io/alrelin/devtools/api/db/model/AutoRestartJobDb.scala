/*
 * Maps auto-restart jobs between the domain AutoRestartJob and the AutoRestartJobDb row: the
 * companion apply builds a row, and toModel reverses it field by field. The row keeps the interval
 * as a Long of milliseconds and stores the domain lastCheck under the name lastRun.
 */
package io.alrelin.devtools.api.db.model

import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName
import io.alrelin.devtools.api.core.model.AutoRestartJob
import zio.Duration

import java.time.Instant

private[db] final case class AutoRestartJobDb(
  kafkaConnectId: KafkaConnectId,
  organizationId: OrganizationId,
  connectorName: ConnectorName,
  email: Email,
  interval: Long,
  lastRun: Instant,
  lastRestart: Instant
) {
  /**
   * A stored interval of 1500 becomes a 1.5 second Duration.
   */
  def toModel: AutoRestartJob =
    AutoRestartJob(
      kafkaConnectId = kafkaConnectId,
      organizationId = organizationId,
      connectorName = connectorName,
      email = email,
      interval = Duration.fromMillis(interval),
      lastCheck = lastRun,
      lastRestart = lastRestart
    )
}

object AutoRestartJobDb {
  /**
   * toMillis drops any sub-millisecond part of the interval, so only whole milliseconds survive a
   * round trip.
   */
  def apply(job: AutoRestartJob): AutoRestartJobDb =
    AutoRestartJobDb(
      kafkaConnectId = job.kafkaConnectId,
      organizationId = job.organizationId,
      connectorName = job.connectorName,
      email = job.email,
      interval = job.interval.toMillis,
      lastRun = job.lastCheck,
      lastRestart = job.lastRestart
    )
}
