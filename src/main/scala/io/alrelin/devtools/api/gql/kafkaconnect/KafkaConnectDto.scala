/*
 * Builds a GraphQL-facing summary of one Kafka Connect instance for a given user. fromCore loads
 * the organization's certificates to reach the instance, lists its deployed connectors, keeps only
 * those the user may view, and resolves each kept connector's status with bounded parallelism.
 * Connector and task states are then counted, and only the running and failed counts go into the
 * metadata.
 */
package io.alrelin.devtools.api.gql.kafkaconnect

import caliban.schema.Schema
import eu.timepit.refined.api.Refined
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.devtools.api.common.types.cluster.KafkaConnectName
import io.alrelin.devtools.api.common.types.primitives.Natural
import io.alrelin.core.domain.auth.ApiCaller.User
import io.alrelin.core.domain.cluster.KafkaConnectWithId
import io.alrelin.core.service.platform.{PlatformPermission, PlatformPermissionService, Resource}
import io.alrelin.devtools.api.core.model.{ConnectorState, KafkaConnectMetadata, TaskState}
import io.alrelin.devtools.api.core.service.KafkaConnectService
import zio.{RIO, ZIO}

final case class KafkaConnectDto(
  metadata: KafkaConnectMetadata
) derives Schema.SemiAuto
object KafkaConnectDto {

  /**
   * Caps concurrent status lookups at two in the foreachPar below.
   */
  private val maxBlockingParallelism = 2

  def fromCore(
    kafkaConnectWithId: KafkaConnectWithId,
    userIdentity: User
  ): RIO[
    PlatformPermissionService & KafkaConnectService & KafkaClusterService & CertificateRepository,
    KafkaConnectDto
  ] = {
    for {
      kafkaConnect <- ZIO.service[KafkaConnectService]
      certificates <- ZIO.serviceWithZIO[CertificateRepository](_.listOrganizationCertificateAsPem(userIdentity.organizationId))
      deployedConnectors <- kafkaConnect.getDeployedConnectors(kafkaConnectWithId.toConnectionParams(certificates))
      // The cluster id must be known before filtering because it forms the namespace of each
      // connector's permission resource.
      clusterId <- ZIO.serviceWithZIO[KafkaClusterService](_.clusterIdOfKafkaConnect(userIdentity.organizationId, userIdentity.userEmail, kafkaConnectWithId.id))
      authorizedConnectors <- ZIO.serviceWithZIO[PlatformPermissionService](_.filterResourcesWithPermissions(userIdentity.organizationId, userIdentity.userEmail, deployedConnectors)(
        permissions = Set(PlatformPermission.KafkaConnectsConfigView),
        toResourceId = connector => Resource.KafkaConnect(Resource.KafkaConnectNamespace.ClusterIdAndConnectId(clusterId.toString, kafkaConnectWithId.id), connector.name)
      ))
      // Reuse the status already known for a connector, otherwise fetch it
      statuses <- ZIO.foreachPar(authorizedConnectors) { connector =>
               // Both fold branches yield the same optional status type; connectors still lacking
               // a status after this step are dropped by the flatten that follows.
               connector.status.fold(kafkaConnect.getStatusOfConnector(kafkaConnectWithId.toConnectionParams(certificates), connector.name))(_ => ZIO.succeed(connector.status))
             }
             .withParallelism(maxBlockingParallelism)
      connectorStatuses = statuses.flatten
      // Counts connectors per state, e.g. Running, Running, Failed gives Running→2, Failed→1;
      // states absent from the map read as 0 below.
      statusStats = connectorStatuses.map(_.state).groupBy(identity).view.mapValues(_.size).toMap
      taskStatuses = connectorStatuses.flatMap(_.tasks).map(_.state).groupBy(identity).view.mapValues(_.size).toMap
      // Counts are never negative, so Natural.unsafe holds; states other than running and failed
      // are counted but not reported.
      kafkaConnectMetaData = KafkaConnectMetadata(
        name = KafkaConnectName.unsafe(Refined.value(kafkaConnectWithId.name)),
        connectorsRunning = Natural.unsafe(statusStats.getOrElse(ConnectorState.Running, 0)),
        connectorsFailed = Natural.unsafe(statusStats.getOrElse(ConnectorState.Failed, 0)),
        tasksRunning = Natural.unsafe(taskStatuses.getOrElse(TaskState.Running, 0)),
        tasksFailed = Natural.unsafe(taskStatuses.getOrElse(TaskState.Failed, 0))
      )
    } yield KafkaConnectDto(
      metadata = kafkaConnectMetaData
    )
  }

}
