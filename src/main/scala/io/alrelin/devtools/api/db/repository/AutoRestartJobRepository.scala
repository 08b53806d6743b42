/*
 * Declares the storage contract for auto-restart jobs, each addressed by a Kafka Connect id, an
 * organization and a connector name. Only createOrUpdate has a typed failure,
 * MaxJobRestartedReachedDb, which is tied to its optional cap. Every other operation returns an
 * infallible UIO effect.
 */
package io.alrelin.devtools.api.db.repository

import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName
import io.alrelin.devtools.api.common.types.primitives.Natural
import io.alrelin.devtools.api.core.model.AutoRestartJob
import io.alrelin.devtools.api.db.repository.AutoRestartJobRepository.MaxJobRestartedReachedDb
import zio.IO
import zio.UIO
import zio.Duration

import java.time.Instant

trait AutoRestartJobRepository {

  def countAllOrganizationAutoRestartJob(organizationId: OrganizationId): UIO[Natural]

  def markJobsRestarted(jobAndWhen: List[(AutoRestartJob, Instant)]): UIO[Unit]

  /**
   * With the default None no cap is passed. When a cap is given, the failure carries that limit as
   * max.
   */
  def createOrUpdate(job: AutoRestartJob, maxJobRestarted: Option[Int] = None): IO[MaxJobRestartedReachedDb, Unit]

  def delete(kafkaConnectId: KafkaConnectId, organizationId: OrganizationId, connectorName: ConnectorName): UIO[Unit]

  def all(): UIO[List[AutoRestartJob]]

  def updateAndGetOutdated(now: Instant, loopInterval: Duration): UIO[List[AutoRestartJob]]

  def get(
      kafkaConnectId: KafkaConnectId,
      organizationId: OrganizationId,
      connectorName: ConnectorName
  ): UIO[Option[AutoRestartJob]]
  def getAllByConnectAndOrganization(
      kafkaConnectId: Set[KafkaConnectId],
      organizationId: OrganizationId
  ): UIO[List[AutoRestartJob]]

  def getAllByConnectAndOrganization(
      kafkaConnectId: KafkaConnectId,
      organizationId: OrganizationId
  ): UIO[List[AutoRestartJob]] = {
    // Wraps the single id in a one-element set and delegates to the set overload, so
    // implementations only have to supply the set version.
    getAllByConnectAndOrganization(Set(kafkaConnectId), organizationId)
  }

}
object AutoRestartJobRepository {
  /**
   * This is the failure raised by createOrUpdate, and its message embeds max. For example, max 5
   * reads "Can't create more than 5 auto restart job".
   */
  final case class MaxJobRestartedReachedDb(max: Int)
      extends Throwable(
        s"Can't create more than $max auto restart job"
      )
}
