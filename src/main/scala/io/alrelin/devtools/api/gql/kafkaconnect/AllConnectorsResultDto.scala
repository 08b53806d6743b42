/*
 * Turns a core connector-listing result into a GraphQL-facing result: either the connectors the
 * caller may describe, or a failure message. fromCore filters by permission and loads the
 * organization certificate through its environment. It then gives each kept connector a shared,
 * lazy lookup of that connector's auto-restart interval.
 */
package io.alrelin.devtools.api.gql.kafkaconnect

import io.alrelin.devtools.api.core.service.AllConnectorsResult
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectId
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.core.service.platform.{PlatformPermission, PlatformPermissionService, Resource}
import io.alrelin.devtools.api.core.model.AutoRestartJob
import io.alrelin.devtools.api.core.service.{KafkaConnectAutoRestartService, KafkaConnectService}
import io.alrelin.devtools.api.gql.ApiSchema
import io.alrelin.devtools.api.gql.ErrorInfo.*
import zio.{RIO, ZIO}

sealed trait AllConnectorsResultDto

object AllConnectorsResultDto extends ApiSchema[KafkaConnectAutoRestartService & KafkaConnectService] {
  final case class ConnectorsFetched(id: KafkaConnectId, connectors: List[ConnectorDto]) extends AllConnectorsResultDto
  final case class ConnectorsFailed(cause: String) extends AllConnectorsResultDto

  /**
   * The memoized auto-restart fetch is not run here. It is passed on as an effect, so its service
   * requirement and errors only appear where ConnectorDto evaluates it.
   */
  def fromCore(getAllConnectors: AllConnectorsResult, userIdentity: ApiCaller.User, clusterId: ClusterId): RIO[PlatformPermissionService & CertificateRepository, AllConnectorsResultDto] =
    getAllConnectors match {
      // the auto-restart jobs are memoized so they are fetched at most once for all connectors
      case AllConnectorsResult.ConnectorsFetched(kafkaConnect, connectors) => ZIOErrInfoOpts(ZIO.serviceWithZIO[KafkaConnectAutoRestartService](_.getAutoRestartJobs(kafkaConnect.id, userIdentity))).errorInfo
          .memoize
          .flatMap(autoRestarts =>
            for {
              // The PEM certificates are fetched once per call and shared by every connector DTO.
              certificate <- ZIO.serviceWithZIO[CertificateRepository](_.listOrganizationCertificateAsPem(userIdentity.organizationId))
              // Connectors without KafkaConnectsDescribe are dropped. Each one is checked as a
              // resource keyed by the cluster id string, the Kafka Connect id and the connector
              // name.
              authorizedConnectors <- ZIO.serviceWithZIO[PlatformPermissionService](_.filterResourcesWithPermissions(userIdentity.organizationId, userIdentity.userEmail, connectors, Set(PlatformPermission.KafkaConnectsDescribe))(connector =>
                Resource.KafkaConnect(Resource.KafkaConnectNamespace.ClusterIdAndConnectId(clusterId.toString, kafkaConnect.id), connector.name)))
            } yield ConnectorsFetched(kafkaConnect.id, authorizedConnectors.map(connector =>
              ConnectorDto.fromCoreAndKafkaConnect(userIdentity.organizationId, userIdentity.userEmail, clusterId, kafkaConnect, certificate)(autoRestarts.map(_.collectFirst {
                // Yields the interval of the first job whose connectorName equals this connector's
                // name, or None when no job matches.
                case job: AutoRestartJob if job.connectorName == connector.name => job.interval }))(connector))))
      // Only the cause's prettyLogMessage text is kept; the first field of the core failure is
      // discarded.
      case AllConnectorsResult.ConnectorsFailed(_, cause) => ZIO.succeed(ConnectorsFailed(cause.prettyLogMessage))
    }
  given SchemaR[AllConnectorsResultDto] = customSchema.Auto.derived
}
