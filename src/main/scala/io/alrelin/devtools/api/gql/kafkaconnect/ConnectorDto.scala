/*
 * Turns Kafka Connect connectors from the core model into GraphQL DTOs for a Caliban schema. There
 * are two entry points. One lists every connector of a Kafka Connect, keeping only those the
 * caller may describe. The other fetches a single connector by name. Both first load the
 * organization's certificate PEMs, which are needed to build connection params. They then hand
 * each connector to fromCoreAndKafkaConnect. The config, topics and autoRestart fields are effects
 * that run only when a query selects them, each with its own service requirement.
 */
package io.alrelin.devtools.api.gql.kafkaconnect

import caliban.schema.Schema
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.core.domain.auth.ApiCaller.User
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.durationSchema
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectId
import io.alrelin.core.domain.cluster.KafkaConnectWithId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.platform.PlatformPermission.*
import io.alrelin.core.domain.clusters.values.KafkaServerCaPem
import io.alrelin.core.service.platform.{Check, PlatformPermissionService, Resource}
import io.alrelin.core.service.platform.Resource.KafkaConnectNamespace.ClusterIdAndConnectId
import io.alrelin.devtools.api.Server.ApiRIO
import io.alrelin.devtools.api.common.LanguageExtensions.*
import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName
import io.alrelin.devtools.api.common.types.kafkaconnect.TaskId
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.core.model.ConnectorState
import io.alrelin.devtools.api.core.model.ConnectorType
import io.alrelin.devtools.api.core.model.TaskState
import io.alrelin.devtools.api.core.model.{Connector => ModelConnector}
import io.alrelin.devtools.api.core.model.{ConnectorDefinition => ModelConnectorDefinition}
import io.alrelin.devtools.api.core.model.{TaskDefinition => ModelTaskDefinition}
import io.alrelin.devtools.api.core.model.TaskStatus
import io.alrelin.devtools.api.core.service.{KafkaConnectAutoRestartService, KafkaConnectService}
import io.alrelin.devtools.api.gql.ApiSchema
import io.alrelin.devtools.api.gql.ErrorInfo.ZIOErrInfoOpts
import zio.{Duration, ZIO}

/**
 * The plain fields are copied from the core connector when the DTO is built; the three ApiRIO
 * fields stay unevaluated until Caliban resolves them.
 */
final case class ConnectorDto(
    name: ConnectorName,
    kafkaConnectId: KafkaConnectId,
    connectorClass: Option[String],
    `type`: ConnectorType,
    config: ApiRIO[PlatformPermissionService, Map[String, String]],
    workerId: String,
    topics: ApiRIO[KafkaConnectService, List[TopicName]],
    status: ConnectorState,
    tasks: List[TaskDto],
    autoRestart: ApiRIO[KafkaConnectAutoRestartService, Option[Duration]]
)

object ConnectorDto extends ApiSchema[KafkaConnectAutoRestartService & KafkaConnectService & PlatformPermissionService]:
  /**
   * The schema is generated with the combined environment of the object's type parameter, so every
   * effectful field can find its service.
   */
  given SchemaR[ConnectorDto] = customSchema.gen

  /**
   * Builds DTOs for every connector of one Kafka Connect the user is allowed to describe; errors
   * from the whole chain pass through errorInfo.
   */
  def fromCore(userIdentity: User, clusterId: ClusterId)(
      kafkaConnect: KafkaConnectWithId
  ): ApiRIO[KafkaConnectService & CertificateRepository, List[ConnectorDto]] =
    (for {
      // The certificates are loaded before anything else because they are needed to connect, and
      // they are reused later by each DTO's topics effect.
      certificates <- ZIO.serviceWithZIO[CertificateRepository](
        _.listOrganizationCertificateAsPem(userIdentity.organizationId)
      )
      connectors <- ZIO
        .serviceWithZIO[KafkaConnectService](service => service.getConnectors(kafkaConnect.toConnectionParams(certificates)))
      // Drops connectors the user lacks KafkaConnectsDescribe on; each resource is keyed by
      // cluster id as a string, the connect id and the connector name.
      authorizedConnectors <- ZIO.serviceWithZIO[PlatformPermissionService](
        _.filterResourcesWithPermissions(
          organizationId = userIdentity.organizationId,
          email = userIdentity.userEmail,
          resources = connectors
        )(Set(KafkaConnectsDescribe))(c =>
          Resource.KafkaConnect(ClusterIdAndConnectId(clusterId.toString, kafkaConnect.id), c.name)
        )
      )
      // memoize yields an effect that fetches the auto-restart jobs at most once and shares the
      // result, or the failure, across every connector's autoRestart field. Without it, each
      // connector would query again.
      autoRestarts <- ZIO
        .serviceWithZIO[KafkaConnectAutoRestartService](_.getAutoRestartJobs(kafkaConnect.id, userIdentity))
        .errorInfo
        .memoize
    } yield authorizedConnectors.map(connector =>
      val autoRestart =
        for { autoRestarts <- autoRestarts } yield autoRestarts.collectFirst {
          // Takes the first job whose connector name matches. With jobs for "a" and "b", connector
          // "b" gets b's interval; a connector with no job gets None.
          case job if job.connectorName == connector.name => job.interval
        }
      ConnectorDto.fromCoreAndKafkaConnect(
        userIdentity.organizationId,
        userIdentity.userEmail,
        clusterId,
        kafkaConnect,
        certificates
      )(autoRestart)(connector)
    )).errorInfo

  /**
   * Single-connector variant; the result is None when getConnector finds nothing under that name.
   */
  def fromCore(clusterId: ClusterId, connectorName: ConnectorName, userIdentity: User)(
      kafkaConnect: KafkaConnectWithId
  ): ApiRIO[KafkaConnectService & CertificateRepository, Option[ConnectorDto]] = for {
    // Loaded first, as in the list variant, because the connection params need them.
    certificates <- ZIO.serviceWithZIO[CertificateRepository](
      _.listOrganizationCertificateAsPem(userIdentity.organizationId)
    )
    // Bound with "=", not "<-", so the job lookup only runs when the autoRestart field is
    // resolved; mapC turns the optional job into its optional interval.
    autoRestart = ZIO
      .serviceWithZIO[KafkaConnectAutoRestartService](
        _.getAutoRestartJob(kafkaConnect.id, userIdentity, connectorName)
      )
      .mapC(_.interval)
      .errorInfo
    // mapC maps the optional connector, so a missing connector stays None instead of becoming a
    // DTO.
    connector <- ZIO
      .serviceWithZIO[KafkaConnectService](service =>
        service.getConnector(kafkaConnect.toConnectionParams(certificates), connectorName)
      )
      .mapC(connector =>
        fromCoreAndKafkaConnect(
          organizationId = userIdentity.organizationId,
          email = userIdentity.userEmail,
          clusterId = clusterId,
          kafkaConnect = kafkaConnect,
          certificates = certificates
        )(autoRestart)(connector)
      )
      .errorInfo
  } yield connector

  // For one kafka connect
  def fromCoreAndKafkaConnect(
      organizationId: OrganizationId,
      email: Email,
      clusterId: ClusterId,
      kafkaConnect: KafkaConnectWithId,
      certificates: List[KafkaServerCaPem]
  )(autoRestart: ApiRIO[KafkaConnectAutoRestartService, Option[Duration]])(
      connector: ModelConnector
  ): ConnectorDto = ConnectorDto(
    name = connector.name,
    kafkaConnectId = kafkaConnect.id,
    connectorClass = connector.config.get("connector.class"),
    `type` = connector.`type`,
    // the config is only exposed to callers allowed to view it on this connector
    config = Check
      .that(organizationId, email)
      .hasPermission(KafkaConnectsConfigView)
      .onResource(Resource.KafkaConnect(ClusterIdAndConnectId(clusterId.toString, kafkaConnect.id), connector.name))
      .hasAllPermissionsOrFail
      .errorInfo
      .as(connector.config),
    workerId = connector.status.workerId,
    topics = ZIO
      .serviceWithZIO[KafkaConnectService](
        _.getTopics(kafkaConnect.toConnectionParams(certificates), connector.name, connector.config)
      )
      .errorInfo,
    status = connector.status.state,
    tasks = connector.status.tasks.map(TaskDto.fromCore),
    autoRestart = autoRestart
  )

/**
 * Task status as exposed to GraphQL; error is None when the core status carries none.
 */
final case class TaskDto(
    taskId: Int,
    workerId: String,
    status: TaskState,
    error: Option[String]
) derives Schema.SemiAuto

object TaskDto:
  /**
   * Field-by-field copy with no lookups or checks.
   */
  def fromCore(task: TaskStatus): TaskDto = TaskDto(
    taskId = task.id,
    workerId = task.workerId,
    status = task.state,
    error = task.error
  )

/**
 * Static connector definition; unlike ConnectorDto, config here is returned without a permission
 * check.
 */
final case class ConnectorDefinitionDto(
    name: ConnectorName,
    `type`: ConnectorType,
    config: Map[String, String],
    tasks: List[TaskDefinitionDto]
) derives Schema.SemiAuto

object ConnectorDefinitionDto:
  /**
   * Tasks are converted one by one, keeping their order.
   */
  def fromCore(connectorDefinition: ModelConnectorDefinition): ConnectorDefinitionDto = ConnectorDefinitionDto(
    name = connectorDefinition.name,
    `type` = connectorDefinition.`type`,
    config = connectorDefinition.config,
    tasks = connectorDefinition.tasks.map(TaskDefinitionDto.fromCore)
  )

final case class TaskDefinitionDto(
    id: TaskId,
    connector: ConnectorName
) derives Schema.SemiAuto

object TaskDefinitionDto:
  /**
   * Copies the task id and the owning connector name.
   */
  def fromCore(taskDefinition: ModelTaskDefinition): TaskDefinitionDto =
    TaskDefinitionDto(id = taskDefinition.id, connector = taskDefinition.connector)
