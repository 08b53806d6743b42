/*
 * Manages Kafka Connect connectors for a user's organization: listing, inspecting, validating,
 * creating or updating, pausing, resuming, restarting, deleting and resetting topics.
 * KafkaConnectServiceLive does the work. Operations keyed by a KafkaConnectId first resolve the
 * connect through KafkaClusterService and load the organization's PEM certificates, then provide a
 * KafkaConnectClient layer from KafkaClientFactory for that one call and map client failures into
 * the KafkaConnectServiceError union. AuditLoggedConnectServiceLive wraps it: it resolves the
 * owning cluster for most mutating calls, attaches audit events to them and forwards read calls
 * unchanged. The companion's layer builds the wrapper around the live service.
 */
package io.alrelin.devtools.api.core.service

import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.audit.service.AuditLogService
import io.alrelin.core.domain.auth.ApiCaller.User
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectId
import io.alrelin.core.domain.cluster.KafkaConnectWithId
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.connect.ConnectorPlugin
import io.alrelin.devtools.api.common.ZioExtensions.widenError
import io.alrelin.devtools.api.common.model.KafkaConnectConnectionParams
import io.alrelin.devtools.api.common.types.primitives
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.common.types.kafkaconnect.{ConnectorClassName, ConnectorName, TaskId}
import io.alrelin.devtools.api.core.adapters.{KafkaClientFactory, KafkaConnectClient}
import io.alrelin.devtools.api.core.adapters.KafkaConnectClient.Error.{InvalidRequest, ResourceNotFound, Unauthorized}
import io.alrelin.devtools.api.core.adapters.auditlog.AuditLogEvent
import io.alrelin.devtools.api.core.adapters.auditlog.AuditLogEvent.Connector.RestartMode
import io.alrelin.devtools.api.core.adapters.auditlog.AuditLogSyntax._
import io.alrelin.devtools.api.core.model.kafkaconnect.{ConnectorPluginConfigValidation, DeployedConnector}
import io.alrelin.devtools.api.core.model.{Connector, ConnectorDefinition, ConnectorStatus}
import io.alrelin.devtools.api.core.service.KafkaConnectService.{IsReachableOption, KafkaConnectServiceError}
import io.alrelin.devtools.api.core.service.KafkaConnectServiceError._
import io.alrelin.errors.ConsoleErrorKind.{BadRequest, ExternalError, InternalError, NotFound}
import io.alrelin.errors.ConsoleError
import org.sourcelab.kafka.connect.apiclient.request.dto.{ConnectorDefinition => JConnectorDefinition, ConnectorStatus => JConnectorStatus, ConnectorsWithExpandedMetadata}
import zio.{Cause, Duration, IO, Task, URLayer, ZIO, ZLayer}

import scala.jdk.CollectionConverters._

/**
 * Outcome for one Kafka Connect in getAllConnectors. Each connect maps to one result, so a failure
 * on one connect is kept as data instead of failing the whole listing.
 */
sealed trait AllConnectorsResult {
  def kafkaConnectWithId: KafkaConnectWithId
}

object AllConnectorsResult {
  final case class ConnectorsFetched(kafkaConnectWithId: KafkaConnectWithId, connectors: List[Connector])
      extends AllConnectorsResult
  final case class ConnectorsFailed(kafkaConnectWithId: KafkaConnectWithId, cause: KafkaConnectServiceError)
      extends AllConnectorsResult
}

/**
 * Service-level errors. Each carries a ConsoleErrorKind classifying it and a readable message; the
 * variants that wrap a Throwable also pass it on as the cause.
 */
object KafkaConnectServiceError {
  final case class KafkaConnectNotFound(id: KafkaConnectId)
      extends ConsoleError(
        NotFound,
        s"Kafka Connect with id '$id' not found",
        ""
      )

  /**
   * The message embeds the cause's getMessage. String interpolation prints a null message as the
   * text null instead of throwing.
   */
  final case class GetConnectorsError(error: Throwable)
      extends ConsoleError(ExternalError, s"Error while getting the connectors: ${error.getMessage}", "", Some(error))

  final case class GetConnectorTopicsError(connectorName: ConnectorName, error: Throwable)
      extends ConsoleError(
        ExternalError,
        s"Error while getting the connector '$connectorName' topics",
        "",
        Some(error)
      )

  /**
   * Raised when the client call completes but reports false, as opposed to failing with a client
   * error. The resume, restart, reset, delete and task-restart errors below follow the same rule.
   */
  final case class PauseConnectorError(connectorName: ConnectorName)
      extends ConsoleError(
        ExternalError,
        s"Kafka Connect connector '$connectorName' can not be paused",
        ""
      )

  final case class ResumeConnectorError(connectorName: ConnectorName)
      extends ConsoleError(
        ExternalError,
        s"Kafka Connect connector '$connectorName' can not be resumed",
        ""
      )

  final case class RestartConnectorError(connectorName: ConnectorName)
      extends ConsoleError(
        ExternalError,
        s"Kafka Connect connector $connectorName can not be restarted",
        ""
      )

  final case class ResetConnectorTopicsError(connectorName: ConnectorName)
      extends ConsoleError(
        ExternalError,
        s"Kafka Connect connector $connectorName associated topics can not be reset",
        ""
      )

  final case class DeleteConnectorError(connectorName: ConnectorName)
      extends ConsoleError(
        ExternalError,
        s"Kafka Connect connector '$connectorName' can not be deleted",
        ""
      )

  final case class RestartConnectorTaskError(connectorName: ConnectorName, taskId: TaskId)
      extends ConsoleError(
        ExternalError,
        s"Kafka Connect connector '$connectorName' task '$taskId' can not be restarted",
        ""
      )

  /**
   * Wraps failures of the cluster-service lookups in byId and resolveClusterId. Unlike the other
   * variants, it puts the cause's message in the third ConsoleError argument instead of an empty
   * string.
   */
  final case class KafkaConnectServiceFailure(id: KafkaConnectId, error: Throwable)
      extends ConsoleError(
        ExternalError,
        s"Error in Kafka Connect Service for id '$id'",
        error.getMessage,
        Some(error)
      )

  /**
   * Raised by addOrUpdateConnector when the definition returned by the update cannot be converted
   * into the domain ConnectorDefinition.
   */
  case object ConnectorDefinitionConversionError
      extends ConsoleError(
        InternalError,
        "Unable to convert connector definition",
        ""
      )

  /**
   * Raised by validateConnectorPluginConfig when connector.class is absent or
   * ConnectorClassName.make rejects its value.
   */
  case object ConnectorClassNameNotFound
      extends ConsoleError(
        BadRequest,
        "Unable to find a property \"connector.class\" in the configuration",
        ""
      )
}

/**
 * Methods taking KafkaConnectConnectionParams work on connection details the caller already holds.
 * Methods taking a KafkaConnectId and User resolve the connect, and usually the certificates,
 * themselves.
 */
trait KafkaConnectService {
  def isReachable(
      kafkaConnect: KafkaConnectConnectionParams,
      options: IsReachableOption
  ): Task[Unit]

  def getDeployedConnectors(
      kafkaConnect: KafkaConnectConnectionParams
  ): IO[KafkaConnectServiceError, List[DeployedConnector]]

  def getConnectors(kafkaConnect: KafkaConnectConnectionParams): IO[KafkaConnectServiceError, List[Connector]]

  def getAllConnectors(clusterId: ClusterId, userIdentity: User): IO[KafkaConnectServiceError, List[
    AllConnectorsResult
  ]]

  def getTopics(
      kafkaConnect: KafkaConnectConnectionParams,
      connectorName: ConnectorName,
      connectorConfig: Map[String, String]
  ): IO[KafkaConnectServiceError, List[TopicName]]

  def getConnect(id: KafkaConnectId, userIdentity: User): IO[KafkaConnectServiceError, KafkaConnectWithId]

  def validateConnectorPluginConfig(
      id: KafkaConnectId,
      userIdentity: User,
      connectorConfiguration: Map[String, String]
  ): IO[
    KafkaConnectServiceError,
    ConnectorPluginConfigValidation
  ]
  def getConnector(
      kafkaConnect: KafkaConnectConnectionParams,
      connectorName: ConnectorName
  ): IO[KafkaConnectServiceError, Option[Connector]]
  def addOrUpdateConnector(
      kafkaConnectId: KafkaConnectId,
      userIdentity: User,
      connectorName: ConnectorName,
      configuration: Map[String, String]
  ): IO[
    KafkaConnectServiceError,
    ConnectorDefinition
  ]
  def pauseConnector(
      kafkaConnectId: KafkaConnectId,
      userIdentity: User,
      connectorName: ConnectorName
  ): IO[KafkaConnectServiceError, Unit]
  def resumeConnector(
      kafkaConnectId: KafkaConnectId,
      userIdentity: User,
      connectorName: ConnectorName
  ): IO[KafkaConnectServiceError, Unit]
  def restartConnector(
      kafkaConnectId: KafkaConnectId,
      userIdentity: User,
      connectorName: ConnectorName
  ): IO[KafkaConnectServiceError, Unit]
  def deleteConnector(
      kafkaConnectId: KafkaConnectId,
      userIdentity: User,
      connectorName: ConnectorName
  ): IO[KafkaConnectServiceError, Unit]
  def restartConnectorTask(
      kafkaConnectId: KafkaConnectId,
      userIdentity: User,
      connectorName: ConnectorName,
      taskId: TaskId
  ): IO[
    KafkaConnectServiceError,
    Unit
  ]
  def resetConnectorTopics(
      kafkaConnectId: KafkaConnectId,
      userIdentity: User,
      connectorName: ConnectorName
  ): IO[KafkaConnectServiceError, Unit]
  def connectorExists(
      kafkaConnectId: KafkaConnectId,
      userIdentity: User,
      connectorName: ConnectorName
  ): IO[KafkaConnectServiceError, Boolean]
  /**
   * Like isReachable, this returns a plain Task, so its failures are Throwables rather than
   * members of the service error union.
   */
  def getStatusOfConnector(
      kafkaConnect: KafkaConnectConnectionParams,
      connectorName: ConnectorName
  ): Task[Option[ConnectorStatus]]
  def getConnectorPlugins(
      kafkaConnect: KafkaConnectConnectionParams
  ): IO[KafkaConnectServiceError, List[ConnectorPlugin]]
}

object KafkaConnectService {
  /**
   * Chooses the timeout isReachable hands to KafkaClientFactory.makeKafkaConnectClient: None for
   * CachedClientCall and Some(timeout) for OneShotCall.
   */
  sealed trait IsReachableOption {
    def getTimeout: Option[Duration] =
      this match {
        case IsReachableOption.CachedClientCall     => None
        case IsReachableOption.OneShotCall(timeout) => Some(timeout)
      }
  }
  object IsReachableOption {
    /**
     * Default option, which maps to no timeout.
     */
    val empty: IsReachableOption = CachedClientCall
    def oneShotCall(timeout: Duration): IsReachableOption = OneShotCall(timeout)

    case object CachedClientCall extends IsReachableOption
    final case class OneShotCall(timeout: Duration) extends IsReachableOption
  }

  /**
   * Union of every error the service methods can surface: client errors, client-initialisation
   * errors and the service's own cases. A new service error has to be added here, or methods that
   * fail with it will not type-check.
   */
  type KafkaConnectServiceError =
    KafkaConnectClient.Error.KafkaConnectClientError | KafkaClientFactory.KafkaConnectClientInitError |
      KafkaConnectServiceError.KafkaConnectNotFound | KafkaConnectServiceError.GetConnectorsError |
      KafkaConnectServiceError.GetConnectorTopicsError | KafkaConnectServiceError.PauseConnectorError |
      KafkaConnectServiceError.ResumeConnectorError | KafkaConnectServiceError.RestartConnectorError |
      KafkaConnectServiceError.ResetConnectorTopicsError | KafkaConnectServiceError.DeleteConnectorError |
      KafkaConnectServiceError.RestartConnectorTaskError | KafkaConnectServiceError.KafkaConnectServiceFailure |
      KafkaConnectServiceError.ConnectorDefinitionConversionError.type |
      KafkaConnectServiceError.ConnectorClassNameNotFound.type
}

/**
 * Each Kafka Connect operation runs with a KafkaConnectClient layer built from factory for that
 * call. kafkaClusterService resolves connects by id, and certificateRepository supplies the
 * organization's PEM certificates that go into the connection params.
 */
final class KafkaConnectServiceLive(
    factory: io.alrelin.devtools.api.core.adapters.KafkaClientFactory,
    kafkaClusterService: KafkaClusterService,
    certificateRepository: CertificateRepository
) extends KafkaConnectService {
  import KafkaConnectServiceLive.RichConnectorNameType

  /**
   * Caps concurrent connector work at 2. getAllConnectors calls getConnectors once per connect, so
   * the limits nest: up to 2 connects, each transforming up to 2 connectors at once.
   */
  @inline private val maxBlockingParallelism: Int = 2

  /**
   * Looks up the connect within the user's organization. A failed lookup becomes
   * KafkaConnectServiceFailure, and an empty result becomes KafkaConnectNotFound.
   */
  private def byId(
      id: KafkaConnectId,
      userIdentity: User
  ): IO[KafkaConnectService.KafkaConnectServiceError, KafkaConnectWithId] =
    kafkaClusterService
      .kafkaConnectById(id, userIdentity.organizationId, userIdentity)
      .mapError(KafkaConnectServiceFailure(id, _))
      .someOrFail(KafkaConnectNotFound(id))

  // Uses the status from the expanded metadata, querying the connector only when it is missing
  private def getStatusOfConnector(
      kafkaConnectClient: KafkaConnectClient,
      metadata: ConnectorsWithExpandedMetadata,
      connectorName: ConnectorName
  ): Task[JConnectorStatus] =
    // The metadata getter can return null for a connector it lacks. Option(...) sends that case to
    // the fallback branch, which costs one extra client call for that connector.
    Option(metadata.getStatusForConnector(connectorName)) match {
      case Some(status) => ZIO.succeed(status)
      case None         => kafkaConnectClient.getConnectorStatus(connectorName)
    }

  // Uses the definition from the expanded metadata, querying the connector only when it is missing
  private def getDefinitionOfConnector(
      kafkaConnectClient: KafkaConnectClient,
      metadata: ConnectorsWithExpandedMetadata,
      connectorName: ConnectorName
  ): Task[JConnectorDefinition] =
    // Same null handling as the status lookup above: a missing definition costs one direct
    // getConnectorDefinition call.
    Option(metadata.getDefinitionForConnector(connectorName)) match {
      case Some(definition) => ZIO.succeed(definition)
      case None             => kafkaConnectClient.getConnectorDefinition(connectorName)
    }

  /**
   * The client is built from the connection params with the option's timeout. tapError logs the
   * failure with its cause but does not recover, so the error still reaches the caller.
   */
  override def isReachable(kafkaConnect: KafkaConnectConnectionParams, options: IsReachableOption): Task[Unit] =
    ZIO
      .serviceWithZIO[KafkaConnectClient](
        _.isReachable
      )
      .provideLayer(factory.makeKafkaConnectClient(kafkaConnect, options.getTimeout))
      .tapError(e => ZIO.logErrorCause("KafkaConnectService::isReachable call failed", Cause.fail(e)))

  override def getAllConnectors(clusterId: ClusterId, userIdentity: User): IO[
    KafkaConnectServiceError,
    List[AllConnectorsResult]
  ] =
    // zip runs the two steps in sequence, certificates first and then the cluster's connects
    // visible to the user. If either step fails, the whole call fails.
    certificateRepository
      .listOrganizationCertificateAsPem(userIdentity.organizationId)
      .zip(
        kafkaClusterService
          .kafkaConnectsByClusterId(userIdentity.organizationId, clusterId, userIdentity.userEmail)
          .mapError[KafkaConnectServiceError] {
            // Unauthorized is kept as it is, while every other listing failure becomes
            // GetConnectorsError; the other listing methods apply the same mapping.
            case error: Unauthorized => error
            case other               => KafkaConnectServiceError.GetConnectorsError(other)
          }
      )
      .flatMap { case (certs, connects) =>
        // Per-connect failures are caught and recorded. For connects A and B where B's fetch
        // fails, the result is [ConnectorsFetched(A, ...), ConnectorsFailed(B, error)], and
        // foreachPar keeps the input order.
        ZIO
          .foreachPar(connects.toList) { kc =>
            this
              .getConnectors(kc.toConnectionParams(certs))
              .map[AllConnectorsResult](AllConnectorsResult.ConnectorsFetched(kc, _))
              .catchAll(cause => ZIO.succeed(AllConnectorsResult.ConnectorsFailed(kc, cause)))
          }
          .withParallelism(maxBlockingParallelism)
      }

  /**
   * Unlike getConnectors, this keeps every valid connector name and never makes per-connector
   * calls, so missing metadata shows up as None fields.
   */
  override def getDeployedConnectors(
      kafkaConnect: KafkaConnectConnectionParams
  ): IO[KafkaConnectService.KafkaConnectServiceError, List[DeployedConnector]] =
    ZIO
      .serviceWithZIO[KafkaConnectClient](_.getDeployedConnectors)
      .map { connectors =>
        // Null names and names ConnectorName.make rejects are dropped. A missing or unconvertible
        // definition or status becomes None instead of excluding the connector.
        connectors.getConnectorNames.asScala
          .flatMap(ConnectorName.fromJavaOption)
          .map(connectorName =>
            DeployedConnector(
              connectorName,
              Option(connectors.getDefinitionForConnector(connectorName)).flatMap(ConnectorDefinition.fromJava),
              Option(connectors.getStatusForConnector(connectorName)).flatMap(ConnectorStatus.fromJava)
            )
          )
          .toList
      }
      .provideLayer(factory.makeKafkaConnectClient(kafkaConnect))
      .mapError {
        case error: Unauthorized => error
        case other               => GetConnectorsError(other)
      }

  override def getConnectors(
      kafkaConnect: KafkaConnectConnectionParams
  ): IO[KafkaConnectService.KafkaConnectServiceError, List[Connector]] = {
    // Builds one Connector, fetching status and definition concurrently with <&>. Each falls back
    // to a direct call when the metadata lacks it. The result is None, which drops the connector,
    // when the definition's type is not a known ConnectorType or the status cannot be converted. A
    // failed fetch instead fails the whole getConnectors.
    def transformConnectors(
        kafkaConnectClient: KafkaConnectClient,
        metadata: ConnectorsWithExpandedMetadata,
        connectorName: ConnectorName
    ): Task[Option[Connector]] = {
      val connectorStatus     = getStatusOfConnector(kafkaConnectClient, metadata, connectorName)
      val connectorDefinition = getDefinitionOfConnector(kafkaConnectClient, metadata, connectorName)
      (connectorStatus <&> connectorDefinition).map { case (status, definition) =>
        for {
          // Both Options must be defined to build a Connector. The task count is the size of the
          // definition's task list, so three tasks give 3.
          connectorType <- io.alrelin.devtools.api.core.model.ConnectorType
            .withValueOpt(definition.getType)
          connectorStatus <- ConnectorStatus.fromJava(status)
        } yield Connector(
          connectorName,
          connectorType,
          definition.getConfig.asScala.toMap,
          primitives.Natural.unsafe(definition.getTasks.size()),
          connectorStatus
        )
      }
    }

    ZIO
      .service[KafkaConnectClient]
      .flatMap(kafkaConnectClient =>
        for {
          // A single call returns names, definitions and statuses together, so transformConnectors
          // needs per-connector calls only for entries the metadata lacks.
          connectorsWithExpandedMetadata <- kafkaConnectClient.getDeployedConnectors
          connectorNames = connectorsWithExpandedMetadata.getConnectorNames.asScala.toList
            .flatMap(ConnectorName.fromJavaOption)
          connectors <- ZIO
            .foreachPar(connectorNames) { connectorName =>
              transformConnectors(kafkaConnectClient, connectorsWithExpandedMetadata, connectorName)
            }
            .withParallelism(maxBlockingParallelism)
        } yield connectors.flatten
      )
      .provideLayer(factory.makeKafkaConnectClient(kafkaConnect))
      .mapError {
        case error: Unauthorized => error
        case other               => GetConnectorsError(other)
      }
  }

  override def getTopics(
      kafkaConnect: KafkaConnectConnectionParams,
      connectorName: ConnectorName,
      connectorConfig: Map[String, String]
  ): IO[KafkaConnectService.KafkaConnectServiceError, List[TopicName]] = {
    // Fallback topic list read from the connector config. Values of kafka.topic, kafka.topics,
    // topic and topics are split on commas and trimmed, and entries TopicName.make rejects are
    // dropped. For example, topics -> "orders, payments" gives orders and payments. Duplicates
    // across keys are kept.
    def getTopicsFromConfig: List[TopicName] =
      connectorConfig.view
        .filterKeys(k => k == "kafka.topic" || k == "kafka.topics" || k == "topic" || k == "topics")
        .values
        .flatMap(value => value.split(",").map(_.trim))
        .flatMap(TopicName.make(_).toOption)
        .toList

    ZIO
      .serviceWithZIO[KafkaConnectClient] { kafkaConnectClient =>
        kafkaConnectClient
          .getConnectorTopics(connectorName)
          .map { connectorTopics =>
            // Topics reported by the server go through TopicName.unsafeAll, not through make as in
            // the fallback.
            TopicName.unsafeAll(connectorTopics.getTopics.asScala.toList)
          }
          .catchSome { // fallback to parsing configuration
            // Only an InvalidRequest whose first field is 0 and whose cause has a null message
            // triggers the config fallback. Any other error, including other InvalidRequest
            // values, still fails and is mapped below.
            case InvalidRequest(0, _, _, cause) if cause.getMessage == null =>
              ZIO.succeed(getTopicsFromConfig)
          }
      }
      .provideLayer(factory.makeKafkaConnectClient(kafkaConnect))
      .mapError {
        case error: Unauthorized => error
        case other               => GetConnectorTopicsError(connectorName, other)
      }
  }

  override def getConnect(
      id: KafkaConnectId,
      userIdentity: User
  ): IO[KafkaConnectServiceError, KafkaConnectWithId] =
    // Delegates to byId, so an unknown id yields KafkaConnectNotFound.
    byId(id, userIdentity)

  def validateConnectorPluginConfig(
      kafkaConnectId: KafkaConnectId,
      userIdentity: User,
      connectorConfiguration: Map[String, String]
  ): IO[
    KafkaConnectServiceError,
    ConnectorPluginConfigValidation
  ] =
    for {
      // connector.class is checked before any lookup. A configuration without a valid class fails
      // with ConnectorClassNameNotFound without touching the cluster service or Kafka Connect.
      className <- ZIO.getOrFailWith(ConnectorClassNameNotFound)(
        connectorConfiguration
          .get("connector.class")
          .flatMap(ConnectorClassName.make(_).toOption)
      )
      kafkaConnect <- byId(kafkaConnectId, userIdentity)
      certificates <- certificateRepository
        .listOrganizationCertificateAsPem(userIdentity.organizationId)
      // The full configuration, connector.class included, is sent together with the parsed class
      // name, and the response is converted with ConnectorPluginConfigValidation.fromJava.
      results <- widenError(
        ZIO
          .serviceWithZIO[KafkaConnectClient] { kafkaConnectClient =>
            kafkaConnectClient.validateConnectorPluginConfig(className, connectorConfiguration)
          }
      ).provideLayer(factory.makeKafkaConnectClient(kafkaConnect.toConnectionParams(certificates)))
        .map[ConnectorPluginConfigValidation](ConnectorPluginConfigValidation.fromJava)
    } yield results

  override def getConnector(kafkaConnect: KafkaConnectConnectionParams, connectorName: ConnectorName): IO[
    KafkaConnectServiceError,
    Option[Connector]
  ] =
    // Loads every connector of the connect and picks the one with a matching name. None therefore
    // covers both an absent connector and one that getConnectors dropped during conversion.
    getConnectors(kafkaConnect).map(_.find(_.name == connectorName))

  override def addOrUpdateConnector(
      kafkaConnectId: KafkaConnectId,
      userIdentity: User,
      connectorName: ConnectorName,
      configuration: Map[String, String]
  ): IO[
    KafkaConnectServiceError,
    ConnectorDefinition
  ] =
    // Sequence: resolve the connect, load certificates, send the update, then convert the returned
    // definition. A failure at any step stops the later steps.
    for {
      kafkaConnect <- byId(kafkaConnectId, userIdentity)
      certificate  <- certificateRepository.listOrganizationCertificateAsPem(userIdentity.organizationId)
      javaConnectorDefinition <- widenError(
        ZIO
          .serviceWithZIO[KafkaConnectClient] { kafkaConnectClient =>
            kafkaConnectClient.updateConnector(connectorName, configuration)
          }
      ).provideLayer(factory.makeKafkaConnectClient(kafkaConnect.toConnectionParams(certificate)))
      // By this point the update call has succeeded. A definition that fails conversion still
      // yields ConnectorDefinitionConversionError.
      connectorDefinition <- ConnectorDefinition.fromJava(javaConnectorDefinition) match {
        case Some(connectorDefinition) => ZIO.succeed(connectorDefinition)
        case None                      => ZIO.fail(KafkaConnectServiceError.ConnectorDefinitionConversionError)
      }
    } yield connectorDefinition

  override def pauseConnector(
      kafkaConnectId: KafkaConnectId,
      userIdentity: User,
      connectorName: ConnectorName
  ): IO[KafkaConnectServiceError, Unit] =
    // Certificates are loaded before the connect lookup here, while resume and delete do the
    // reverse. The order only decides which failure surfaces first when both would fail.
    for {
      certificate <- certificateRepository.listOrganizationCertificateAsPem(userIdentity.organizationId)
      kafkaConnect <- byId(kafkaConnectId, userIdentity)
      // A call that succeeds but returns false becomes PauseConnectorError; a failing call keeps
      // its client error.
      _ <- widenError(
        ZIO
          .serviceWithZIO[KafkaConnectClient] { kafkaConnectClient =>
            kafkaConnectClient.pauseConnector(connectorName)
          }
      ).provideLayer(factory.makeKafkaConnectClient(kafkaConnect.toConnectionParams(certificate)))
        .filterOrFail[KafkaConnectServiceError](paused => paused)(KafkaConnectServiceError.PauseConnectorError(connectorName))
    } yield ()

  override def resumeConnector(
      kafkaConnectId: KafkaConnectId,
      userIdentity: User,
      connectorName: ConnectorName
  ): IO[KafkaConnectServiceError, Unit] =
    // Same flow as pauseConnector, with the connect resolved before the certificates are loaded.
    for {
      kafkaConnect <- byId(kafkaConnectId, userIdentity)
      certificate  <- certificateRepository.listOrganizationCertificateAsPem(userIdentity.organizationId)
      // A false result becomes ResumeConnectorError.
      _ <- widenError(
        ZIO
          .serviceWithZIO[KafkaConnectClient] { kafkaConnectClient =>
            kafkaConnectClient.resumeConnector(connectorName)
          }
      ).provideLayer(factory.makeKafkaConnectClient(kafkaConnect.toConnectionParams(certificate)))
        .filterOrFail[KafkaConnectServiceError](resumed => resumed)(KafkaConnectServiceError.ResumeConnectorError(connectorName))
    } yield ()

  override def deleteConnector(
      kafkaConnectId: KafkaConnectId,
      userIdentity: User,
      connectorName: ConnectorName
  ): IO[KafkaConnectServiceError, Unit] =
    // Same flow as resumeConnector.
    for {
      kafkaConnect <- byId(kafkaConnectId, userIdentity)
      certificate  <- certificateRepository.listOrganizationCertificateAsPem(userIdentity.organizationId)
      // A false result becomes DeleteConnectorError.
      _ <- widenError(
        ZIO
          .serviceWithZIO[KafkaConnectClient] { kafkaConnectClient =>
            kafkaConnectClient.deleteConnector(connectorName)
          }
      ).provideLayer(factory.makeKafkaConnectClient(kafkaConnect.toConnectionParams(certificate)))
        .filterOrFail[KafkaConnectServiceError](deleted => deleted)(KafkaConnectServiceError.DeleteConnectorError(connectorName))
    } yield ()

  override def restartConnector(
      kafkaConnectId: KafkaConnectId,
      userIdentity: User,
      connectorName: ConnectorName
  ): IO[KafkaConnectServiceError, Unit] =
    // Restarts the connector only; individual tasks are restarted through restartConnectorTask.
    for {
      certificate  <- certificateRepository.listOrganizationCertificateAsPem(userIdentity.organizationId)
      kafkaConnect <- byId(kafkaConnectId, userIdentity)
      // A false result becomes RestartConnectorError.
      _ <- widenError(
        ZIO
          .serviceWithZIO[KafkaConnectClient] { kafkaConnectClient =>
            kafkaConnectClient.restartConnector(connectorName)
          }
      ).provideLayer(factory.makeKafkaConnectClient(kafkaConnect.toConnectionParams(certificate)))
        .filterOrFail[KafkaConnectServiceError](restarted => restarted)(KafkaConnectServiceError.RestartConnectorError(connectorName))
    } yield ()

  override def restartConnectorTask(
      kafkaConnectId: KafkaConnectId,
      userIdentity: User,
      connectorName: ConnectorName,
      taskId: TaskId
  ): IO[KafkaConnectServiceError, Unit] =
    for {
      certificate  <- certificateRepository.listOrganizationCertificateAsPem(userIdentity.organizationId)
      kafkaConnect <- byId(kafkaConnectId, userIdentity)
      // A false result becomes RestartConnectorTaskError, which carries both the connector name
      // and the task id.
      _ <- widenError(
        ZIO
          .serviceWithZIO[KafkaConnectClient] { kafkaConnectClient =>
            kafkaConnectClient.restartConnectorTask(connectorName, taskId)
          }
      ).provideLayer(factory.makeKafkaConnectClient(kafkaConnect.toConnectionParams(certificate)))
        .filterOrFail[KafkaConnectServiceError](restarted => restarted)(
          KafkaConnectServiceError.RestartConnectorTaskError(connectorName, taskId)
        )
    } yield ()

  override def resetConnectorTopics(
      kafkaConnectId: KafkaConnectId,
      userIdentity: User,
      connectorName: ConnectorName
  ): IO[KafkaConnectServiceError, Unit] =
    for {
      certificate  <- certificateRepository.listOrganizationCertificateAsPem(userIdentity.organizationId)
      kafkaConnect <- byId(kafkaConnectId, userIdentity)
      // A false result becomes ResetConnectorTopicsError.
      _ <- widenError(
        ZIO
          .serviceWithZIO[KafkaConnectClient] { kafkaConnectClient =>
            kafkaConnectClient.resetConnectorTopics(connectorName)
          }
      ).provideLayer(factory.makeKafkaConnectClient(kafkaConnect.toConnectionParams(certificate)))
        .filterOrFail[KafkaConnectServiceError](reseted => reseted)(KafkaConnectServiceError.ResetConnectorTopicsError(connectorName))
    } yield ()

  override def connectorExists(
      kafkaConnectId: KafkaConnectId,
      userIdentity: User,
      connectorName: ConnectorName
  ): IO[KafkaConnectServiceError, Boolean] =
    for {
      certificate  <- certificateRepository.listOrganizationCertificateAsPem(userIdentity.organizationId)
      kafkaConnect <- byId(kafkaConnectId, userIdentity)
      // Existence is probed by fetching the definition. Success means true and ResourceNotFound
      // means false; every other error, such as Unauthorized, still fails the call.
      connectorExist <- widenError(
        ZIO
          .serviceWithZIO[KafkaConnectClient] { kafkaConnectClient =>
            kafkaConnectClient.getConnectorDefinition(connectorName)
          }
      ).provideLayer(factory.makeKafkaConnectClient(kafkaConnect.toConnectionParams(certificate)))
        .as(true)
        .catchSome { case ResourceNotFound(_, _, _) =>
          ZIO.succeed(false)
        }
    } yield connectorExist

  override def getStatusOfConnector(
      kafkaConnect: KafkaConnectConnectionParams,
      connectorName: ConnectorName
  ): Task[Option[ConnectorStatus]] =
    ZIO
      .serviceWithZIO[KafkaConnectClient] { kafkaConnectClient =>
        // A status that ConnectorStatus.fromJava cannot convert yields None, just as
        // ResourceNotFound does below, so None does not prove the connector is absent.
        kafkaConnectClient.getConnectorStatus(connectorName).map(ConnectorStatus.fromJava)
      }
      .provideLayer(factory.makeKafkaConnectClient(kafkaConnect))
      .catchSome { case ResourceNotFound(_, _, _) => ZIO.none }

  override def getConnectorPlugins(
      kafkaConnect: KafkaConnectConnectionParams
  ): IO[KafkaConnectServiceError, List[ConnectorPlugin]] =
    // Client errors are returned as they are, without the Unauthorized or GetConnectorsError
    // mapping that the listing methods apply.
    ZIO
      .serviceWithZIO[KafkaConnectClient](_.getConnectorPlugins())
      .provideLayer(factory.makeKafkaConnectClient(kafkaConnect))
}

/**
 * Adds audit events to create or update, pause, resume, restart, task restart and delete, and
 * forwards every other call unchanged to delegator. auditLogService is taken implicitly for the
 * auditLog syntax.
 */
final class AuditLoggedConnectServiceLive(
                                            kafkaClusterService: KafkaClusterService,
                                            delegator: KafkaConnectService
                                          )(implicit auditLogService: AuditLogService) extends KafkaConnectService {

  /**
   * Finds the first cluster visible to the user whose kafkaConnects include the id. If none match,
   * the operation fails with KafkaConnectNotFound before delegator is called. A listing failure
   * becomes KafkaConnectServiceFailure.
   */
  private def resolveClusterId(kafkaConnectId: KafkaConnectId, userIdentity: User): IO[KafkaConnectServiceError, ClusterId] =
    kafkaClusterService.listClusterVisibleByUser(userIdentity.userEmail, userIdentity.organizationId, None)
      .map { clusters =>
      clusters
        .find(_.kafkaConnects.exists(_.id == kafkaConnectId))
        .map(_.id)
    }.mapError(error => KafkaConnectServiceFailure(kafkaConnectId, error))
      .someOrFail(KafkaConnectServiceError.KafkaConnectNotFound(kafkaConnectId))

  /**
   * Read-only and probing calls are forwarded as they are, with no cluster resolution and no audit
   * event.
   */
  override def isReachable(kafkaConnect: KafkaConnectConnectionParams,
                           options: IsReachableOption): Task[Unit] = delegator.isReachable(kafkaConnect, options)

  override def getDeployedConnectors(kafkaConnect: KafkaConnectConnectionParams): IO[KafkaConnectServiceError, List[DeployedConnector]] = delegator.getDeployedConnectors(kafkaConnect)

  override def getConnectors(kafkaConnect: KafkaConnectConnectionParams): IO[KafkaConnectServiceError, List[Connector]] = delegator.getConnectors(kafkaConnect)

  override def getAllConnectors(clusterId: ClusterId, userIdentity: User): IO[KafkaConnectServiceError, List[AllConnectorsResult]] = delegator.getAllConnectors(clusterId, userIdentity)

  override def getTopics(kafkaConnect: KafkaConnectConnectionParams, connectorName: ConnectorName, connectorConfig: Map[String, String]): IO[KafkaConnectServiceError, List[TopicName]] = delegator.getTopics(kafkaConnect, connectorName, connectorConfig)

  override def getConnect(id: KafkaConnectId, userIdentity: User): IO[KafkaConnectServiceError, KafkaConnectWithId] = delegator.getConnect(id, userIdentity)

  override def validateConnectorPluginConfig(id: KafkaConnectId, userIdentity: User, connectorConfiguration: Map[String, String])
  : IO[KafkaConnectServiceError, ConnectorPluginConfigValidation] =
    delegator.validateConnectorPluginConfig(id, userIdentity, connectorConfiguration)

  override def getConnector(kafkaConnect: KafkaConnectConnectionParams,
                            connectorName: ConnectorName): IO[KafkaConnectServiceError, Option[Connector]] =
    delegator.getConnector(kafkaConnect, connectorName)

  override def addOrUpdateConnector(kafkaConnectId: KafkaConnectId,
                                    userIdentity: User,
                                    connectorName: ConnectorName,
                                    configuration: Map[String, String]): IO[KafkaConnectServiceError, ConnectorDefinition] =
    for {
      clusterId <- resolveClusterId(kafkaConnectId, userIdentity)
      // Existence is checked before the update to choose the event: an existing connector is
      // logged as updated, a new one as created. This costs one extra definition fetch per call.
      connectorExists <- delegator.connectorExists(kafkaConnectId, userIdentity, connectorName)
      // The event is built from values resolved before the delegated call, so it names the cluster
      // found by resolveClusterId.
      res <- delegator.addOrUpdateConnector(kafkaConnectId, userIdentity, connectorName, configuration).auditLog(
        if (connectorExists)
          AuditLogEvent.Connector.updated(clusterId, kafkaConnectId, connectorName, userIdentity)
        else
          AuditLogEvent.Connector.created(clusterId, kafkaConnectId, connectorName, userIdentity)
      )
    } yield res

  override def pauseConnector(kafkaConnectId: KafkaConnectId, userIdentity: User, connectorName: ConnectorName): IO[KafkaConnectServiceError, Unit] =
    for {
      clusterId <- resolveClusterId(kafkaConnectId, userIdentity)
      // Pause, resume and delete below all follow this pattern: resolve the cluster, then run the
      // delegated call with its matching audit event.
      _ <- delegator.pauseConnector(kafkaConnectId, userIdentity, connectorName).auditLog(
        AuditLogEvent.Connector.paused(clusterId, kafkaConnectId, connectorName, userIdentity)
      )
    } yield ()

  override def resumeConnector(kafkaConnectId: KafkaConnectId, userIdentity: User, connectorName: ConnectorName): IO[KafkaConnectServiceError, Unit] =
    for {
      clusterId <- resolveClusterId(kafkaConnectId, userIdentity)
      _ <- delegator.resumeConnector(kafkaConnectId, userIdentity, connectorName).auditLog(
        AuditLogEvent.Connector.resumed(clusterId, kafkaConnectId, connectorName, userIdentity)
      )
    } yield ()

  override def restartConnector(kafkaConnectId: KafkaConnectId, userIdentity: User, connectorName: ConnectorName): IO[KafkaConnectServiceError, Unit] =
    for {
      clusterId <- resolveClusterId(kafkaConnectId, userIdentity)
      // Restarts requested through this service are recorded with RestartMode.Manual.
      _ <- delegator.restartConnector(kafkaConnectId, userIdentity, connectorName).auditLog(
        AuditLogEvent.Connector.restarted(clusterId, kafkaConnectId, connectorName, userIdentity, RestartMode.Manual)
      )
    } yield ()

  override def deleteConnector(kafkaConnectId: KafkaConnectId, userIdentity: User, connectorName: ConnectorName): IO[KafkaConnectServiceError, Unit] =
    for {
      clusterId <- resolveClusterId(kafkaConnectId, userIdentity)
      _ <- delegator.deleteConnector(kafkaConnectId, userIdentity, connectorName).auditLog(
        AuditLogEvent.Connector.deleted(clusterId, kafkaConnectId, connectorName, userIdentity)
      )
    } yield ()

  override def restartConnectorTask(kafkaConnectId: KafkaConnectId, userIdentity: User, connectorName: ConnectorName, taskId: TaskId): IO[KafkaConnectServiceError, Unit] =
    for {
      clusterId <- resolveClusterId(kafkaConnectId, userIdentity)
      // Task restarts are likewise recorded as Manual and include the task id.
      _ <- delegator.restartConnectorTask(kafkaConnectId, userIdentity, connectorName, taskId).auditLog(
        AuditLogEvent.Connector.restartedTask(clusterId, kafkaConnectId, connectorName, taskId, userIdentity, RestartMode.Manual)
      )
    } yield ()

  /**
   * Forwarded without cluster resolution or an audit event, unlike the other mutating operations
   * above.
   */
  override def resetConnectorTopics(kafkaConnectId: KafkaConnectId, userIdentity: User, connectorName: ConnectorName): IO[KafkaConnectServiceError, Unit] =
    delegator.resetConnectorTopics(kafkaConnectId, userIdentity, connectorName)

  override def connectorExists(kafkaConnectId: KafkaConnectId, userIdentity: User, connectorName: ConnectorName): IO[KafkaConnectServiceError, Boolean] =
    delegator.connectorExists(kafkaConnectId, userIdentity, connectorName)

  override def getStatusOfConnector(kafkaConnect: KafkaConnectConnectionParams, connectorName: ConnectorName): Task[Option[ConnectorStatus]] =
    delegator.getStatusOfConnector(kafkaConnect, connectorName)

  override def getConnectorPlugins(kafkaConnect: KafkaConnectConnectionParams): IO[KafkaConnectServiceError, List[ConnectorPlugin]] =
    delegator.getConnectorPlugins(kafkaConnect)
}

object KafkaConnectServiceLive {
  /**
   * Extension on the ConnectorName companion that lets callers write ConnectorName.fromJavaOption.
   * Being an AnyVal, it avoids allocating a wrapper, and dummy only anchors the extension.
   */
  implicit final class RichConnectorNameType(private val dummy: ConnectorName.type) extends AnyVal { // scalafix:ok
    /**
     * A null from a Java API and a string ConnectorName.make rejects both give None; for example,
     * null gives None.
     */
    def fromJavaOption(maybeNull: String): Option[ConnectorName] =
      if (maybeNull == null) None else ConnectorName.make(maybeNull).toOption
  }

  /**
   * Consumers of KafkaConnectService receive the audited wrapper around the live service, and both
   * share the same KafkaClusterService.
   */
  val layer: URLayer[
    KafkaClientFactory
      with KafkaClusterService
      with AuditLogService
      with CertificateRepository,
    KafkaConnectService
  ] = ZLayer.fromZIO {
    for {
      factory             <- ZIO.service[KafkaClientFactory]
      certificate         <- ZIO.service[CertificateRepository]
      kafkaClusterService <- ZIO.service[KafkaClusterService]
      // AuditLogService is passed explicitly to the wrapper's implicit parameter list.
      auditLogService     <- ZIO.service[AuditLogService]
    } yield new AuditLoggedConnectServiceLive(
      kafkaClusterService,
      new KafkaConnectServiceLive(
        factory,
        kafkaClusterService,
        certificate
      )
    )(auditLogService)
  }
}
