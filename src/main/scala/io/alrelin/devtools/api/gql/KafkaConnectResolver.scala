/*
 * Serves the GraphQL queries and mutations for Kafka Connect instances and their connectors, each
 * field being a function from its arguments to a secure request that receives the calling user.
 * Queries read a connect through KafkaConnectService and turn it into DTOs. Connector-level reads
 * and the pause, resume, restart, delete, reset and auto-restart mutations first resolve the
 * connect's cluster id through KafkaClusterService, then check a platform permission on the
 * connector resource before calling the service. Service failures pass through errorInfo, and
 * queries and mutations are joined into one root resolver.
 */
package io.alrelin.devtools.api.gql

import caliban.RootResolver
import caliban.schema.{ArgBuilder, Schema}
import io.circe.JsonObject
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectId
import io.alrelin.core.domain.auth.ApiCaller.User
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.service.platform.PlatformPermission.{KafkaConnectsDelete, KafkaConnectsDescribe, KafkaConnectsPauseOrResume, KafkaConnectsRestart}
import io.alrelin.core.service.platform.Resource.KafkaConnectNamespace.ClusterIdAndConnectId
import io.alrelin.core.service.platform.{Check, PlatformPermission, Resource}
import io.alrelin.devtools.api.Server
import io.alrelin.devtools.api.Utils.SecureRequest
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.{*, given}
import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName
import io.alrelin.devtools.api.core.service.{KafkaConnectAutoRestartService, KafkaConnectService}
import io.alrelin.devtools.api.gql.ErrorInfo.ZIOErrInfoOpts
import io.alrelin.devtools.api.gql.kafkaconnect.*
import io.alrelin.devtools.api.gql.kafkaconnect.ConnectorPluginConfigValidationDto.ValueErrorsDto
import zio.ZIO

object KafkaConnectResolver {

  /**
   * Arguments of the fields that act on a whole connect; the derived Schema and ArgBuilder let
   * Caliban expose them and read them from a request.
   */
  final case class KafkaConnectArgs(kafkaConnectId: KafkaConnectId) derives Schema.SemiAuto, ArgBuilder
  /**
   * Arguments of the fields that target one connector of a connect.
   */
  final case class ConnectorArgs(kafkaConnectId: KafkaConnectId, connectorName: ConnectorName)
      derives Schema.SemiAuto, ArgBuilder
  /**
   * Arguments of the cluster-wide connector listing.
   */
  final case class ClusterConnectorsArgs(clusterId: ClusterId) derives Schema.SemiAuto, ArgBuilder
  /**
   * The configuration arrives as a raw JSON object and is parsed with
   * KafkaConnectMutations.parseConnectorConfiguration before validation.
   */
  final case class ValidateConnectorConfigurationArgs(kafkaConnectId: KafkaConnectId, connectorConfiguration: JsonObject)
      derives Schema.SemiAuto, ArgBuilder

  /**
   * Each field's type lists the services its request needs, so the environment differs by field:
   * validation needs only KafkaConnectService, while the per-connect reads also need the cluster
   * service and the certificate repository.
   */
  final case class Queries(
    kafkaConnect: KafkaConnectArgs => Server.SecureRequest[KafkaConnectService & KafkaClusterService & CertificateRepository, KafkaConnectDto],
    connectors: KafkaConnectArgs => Server.SecureRequest[KafkaConnectService & KafkaClusterService & CertificateRepository, List[ConnectorDto]],
    connector: ConnectorArgs => Server.SecureRequest[KafkaConnectService & KafkaClusterService & CertificateRepository, Option[ConnectorDto]],
    allConnectors: ClusterConnectorsArgs => Server.SecureRequest[KafkaConnectService & CertificateRepository, List[AllConnectorsResultDto]],
    validateConnectorConfiguration: ValidateConnectorConfigurationArgs => Server.SecureRequest[KafkaConnectService, List[ValueErrorsDto]]
  )

  /**
   * Mutations sit one level down, under a kafkaConnect field.
   */
  final case class Mutations(kafkaConnect: KafkaConnectMutations)

  /**
   * The connect and its cluster id, both looked up with the caller's rights.
   */
  private def connectAndClusterId(kafkaConnectId: KafkaConnectId, user: User) =
    // The steps run in order: if fetching the connect fails, the cluster id lookup is never made
    // and that failure is returned.
    for {
      kafkaConnect <- ZIO.serviceWithZIO[KafkaConnectService](_.getConnect(kafkaConnectId, user)).errorInfo
      clusterId    <- clusterIdOf(kafkaConnectId, user)
    } yield (kafkaConnect, clusterId)

  /**
   * The cluster id is looked up with the user's organization id and email.
   */
  private def clusterIdOf(kafkaConnectId: KafkaConnectId, user: User) =
    ZIO.serviceWithZIO[KafkaClusterService](_.clusterIdOfKafkaConnect(user.organizationId, user.userEmail, kafkaConnectId)).errorInfo

  /**
   * The resource pairs the cluster id, turned into a string, with the connect id and the connector
   * name; the effect fails unless the user holds every permission asked for.
   */
  private def check(permission: PlatformPermission, user: User, clusterId: ClusterId, kafkaConnectId: KafkaConnectId, connectorName: ConnectorName) =
    Check
      .that(user)
      .hasPermission(permission)
      .onResource(Resource.KafkaConnect(ClusterIdAndConnectId(clusterId.toString, kafkaConnectId), connectorName))
      .hasAllPermissionsOrFail
      .errorInfo

  /** The permission that guards the operation on the connector, as on the REST API. */
  private def checkOnConnector(permission: PlatformPermission, user: User, kafkaConnectId: KafkaConnectId, connectorName: ConnectorName) =
    // A failed cluster lookup stops here, so the permission check only runs once a cluster id is
    // known.
    clusterIdOf(kafkaConnectId, user).flatMap(check(permission, user, _, kafkaConnectId, connectorName))

  /**
   * kafkaConnect and allConnectors convert each result with errorInfo; connector runs the describe
   * check before building its single connector.
   */
  private val queries = Queries(
    kafkaConnect = args => SecureRequest.serviceWith[KafkaConnectService](user => service =>
      service.getConnect(args.kafkaConnectId, user).errorInfo.flatMap(KafkaConnectDto.fromCore(_, user).errorInfo)
    ),
    connectors = args => SecureRequest(user =>
      connectAndClusterId(args.kafkaConnectId, user).flatMap { case (kafkaConnect, clusterId) => ConnectorDto.fromCore(user, clusterId)(kafkaConnect) }
    ),
    connector = args => SecureRequest(user =>
      connectAndClusterId(args.kafkaConnectId, user).flatMap { case (kafkaConnect, clusterId) =>
        // Because of *>, a failed check ends the request before the connector DTO is built, so a
        // denied caller gets an error and no data.
        check(KafkaConnectsDescribe, user, clusterId, args.kafkaConnectId, args.connectorName) *>
          ConnectorDto.fromCore(clusterId, args.connectorName, user)(kafkaConnect)
      }
    ),
    allConnectors = args => SecureRequest.serviceWith[KafkaConnectService](user => service =>
      service
        .getAllConnectors(args.clusterId, user)
        .errorInfo
        .flatMap(results => ZIO.foreach(results)(AllConnectorsResultDto.fromCore(_, user, args.clusterId).errorInfo))
    ),
    validateConnectorConfiguration = args => SecureRequest.serviceWith[KafkaConnectService](user => service =>
      KafkaConnectMutations
        .parseConnectorConfiguration(args.connectorConfiguration)
        .flatMap(service.validateConnectorPluginConfig(args.kafkaConnectId, user, _))
        .map(ConnectorPluginConfigValidationDto.fromCore)
        .errorInfo
    )
  )

  /**
   * Every mutation parses or checks before acting: addOrUpdateConnector calls the service only
   * after the configuration parses, and the other mutations call the service only after
   * checkOnConnector succeeds.
   */
  private val mutations = Mutations(
    KafkaConnectMutations(
      addOrUpdateConnector = args => SecureRequest.serviceWith[KafkaConnectService](user => service =>
        KafkaConnectMutations
          .parseConnectorConfiguration(args.connectorConfiguration)
          .flatMap(service.addOrUpdateConnector(args.kafkaConnectId, user, args.connectorName, _))
          .map(ConnectorDefinitionDto.fromCore)
          .errorInfo
      ),
      pauseConnector = args => SecureRequest.serviceWith[KafkaConnectService](user => service =>
        checkOnConnector(KafkaConnectsPauseOrResume, user, args.kafkaConnectId, args.connectorName) *>
          service.pauseConnector(args.kafkaConnectId, user, args.connectorName).errorInfo
      ),
      resumeConnector = args => SecureRequest.serviceWith[KafkaConnectService](user => service =>
        checkOnConnector(KafkaConnectsPauseOrResume, user, args.kafkaConnectId, args.connectorName) *>
          service.resumeConnector(args.kafkaConnectId, user, args.connectorName).errorInfo
      ),
      restartConnector = args => SecureRequest.serviceWith[KafkaConnectService](user => service =>
        checkOnConnector(KafkaConnectsRestart, user, args.kafkaConnectId, args.connectorName) *>
          service.restartConnector(args.kafkaConnectId, user, args.connectorName).errorInfo
      ),
      deleteConnector = args => SecureRequest.serviceWith[KafkaConnectService](user => service =>
        checkOnConnector(KafkaConnectsDelete, user, args.kafkaConnectId, args.connectorName) *>
          service.deleteConnector(args.kafkaConnectId, user, args.connectorName).errorInfo
      ),
      restartConnectorTask = args => SecureRequest.serviceWith[KafkaConnectService](user => service =>
        checkOnConnector(KafkaConnectsRestart, user, args.kafkaConnectId, args.connectorName) *>
          service.restartConnectorTask(args.kafkaConnectId, user, args.connectorName, args.taskId).errorInfo
      ),
      resetTopicsConnector = args => SecureRequest.serviceWith[KafkaConnectService](user => service =>
        checkOnConnector(KafkaConnectsRestart, user, args.kafkaConnectId, args.connectorName) *>
          service.resetConnectorTopics(args.kafkaConnectId, user, args.connectorName).errorInfo
      ),
      activateAutoRestart = args => SecureRequest.serviceWith[KafkaConnectAutoRestartService](user => service =>
        checkOnConnector(KafkaConnectsRestart, user, args.kafkaConnectId, args.connectorName) *>
          service.activateOrUpdateAutoRestart(args.kafkaConnectId, user, args.connectorName, args.interval).errorInfo
      ),
      stopAutoRestart = args => SecureRequest.serviceWith[KafkaConnectAutoRestartService](user => service =>
        checkOnConnector(KafkaConnectsRestart, user, args.kafkaConnectId, args.connectorName) *>
          service.stopAutoRestart(args.kafkaConnectId, user, args.connectorName).errorInfo
      )
    )
  )

  /**
   * The single root resolver built from the query and mutation values above.
   */
  val resolver = RootResolver(queries, mutations)
}
