/*
 * Shared logic for the Kafka Connect routes: each operation resolves the cluster by slug through
 * KafkaClusterService, then usually the Kafka Connect by slug inside that cluster, checks a
 * platform permission, and only then calls KafkaConnectService, the auto-restart service or the
 * metadata repository. Service and permission failures are turned into ErrorInfo with
 * `.errorInfo`. listConnectors merges two sources: connectors deployed on the live Connect
 * clusters, and rows of the metadata database index. It filters both by the caller's describe
 * permission, sorts the merged list and paginates it in memory.
 */
package io.alrelin.devtools.api.rest.connectors

import io.alrelin.admin.api.common.ConsoleErrorInfoEncoder.consoleErrorInfoEncoder
import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.admin.api.common.ErrorInfoEncoder.ZIOErrInfoOps
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.api.public.connectors.{
  AutoRestartRequest,
  ConnectorAction,
  ConnectorFilter,
  ConnectorResponse,
  ConnectorSort,
  IndexedConnector,
  NotIndexedConnector,
  Task,
  ConnectorState => PublicConnectorState
}
import io.alrelin.api.public.dtos.ConnectorValidationGroup
import io.alrelin.common.utils.{Page, PageRequest}
import io.alrelin.core.domain
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.auth.ApiCaller.User
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectId, KafkaConnectSlug}
import io.alrelin.core.domain.cluster.{KafkaCluster, KafkaConnectWithId}
import io.alrelin.core.domain.connect.ConnectorPlugin
import io.alrelin.core.domain.values.{Email, ItemsPerPage}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.service.platform.{Check, PlatformPermission, PlatformPermissionService, Resource}
import io.alrelin.devtools.api.common.LanguageExtensions.*
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.common.types.kafkaconnect.{ConnectorName, TaskId}
import io.alrelin.devtools.api.core.model.{ConnectorState, ConnectorType}
import io.alrelin.devtools.api.core.model.kafkaconnect.DeployedConnector
import io.alrelin.devtools.api.core.service.{KafkaConnectAutoRestartService, KafkaConnectService}
import io.alrelin.devtools.api.db.repository.AutoRestartJobRepository
import _root_.io.alrelin.metadata.db.models.ConnectorInfo
import io.alrelin.metadata.db.repository.ConnectMetadataRepository
import io.alrelin.metadata.db.repository.ConnectMetadataRepository.{ConnectorFilterDb, ConnectorSortDb}
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import zio.prelude.NonEmptySet
import zio.{URIO, ZIO, durationLong}

object SharedRoutesLogic {

  /**
   * Each domain connector state maps to the public state of the same name; listConnectors uses it
   * on the live status of deployed connectors.
   */
  extension (state: ConnectorState)
    def toApiConnectorState: PublicConnectorState = state match {
      case ConnectorState.Running    => PublicConnectorState.RUNNING
      case ConnectorState.Paused     => PublicConnectorState.PAUSED
      case ConnectorState.Failed     => PublicConnectorState.FAILED
      case ConnectorState.Unassigned => PublicConnectorState.UNASSIGNED
      case ConnectorState.Destroyed  => PublicConnectorState.DESTROYED
      case ConnectorState.Restarting => PublicConnectorState.RESTARTING
    }

  /**
   * Sorts by the key `f` with the given ordering, or with its reverse when `desc` is true. sortBy
   * is stable, so elements with equal keys keep their input order in both directions.
   */
  private def sortByDescCond[E, O](toSort: List[E], desc: Boolean)(f: E => O)(implicit ord: Ordering[O]): List[E] = {
    toSort.sortBy(f)(ord match {
      case ord if desc  => ord.reverse
      case ord @ _      => ord
    })
  }

  /**
   * Raised by getConnect, and by listConnectors when an explicit connect slug matches no Kafka
   * Connect of the cluster.
   */
  final case class KafkaConnectNotFound(clusterSlug: ClusterSlug, connectSlug: KafkaConnectSlug)
      extends ConsoleError(
        ConsoleErrorKind.NotFound,
        "Kafka Connect cluster not found",
        s"Kafka Connect $connectSlug was not found in cluster $clusterSlug",
        None
      )
  /**
   * Raised by listConnectorTasks and getConnectorConfiguration when the service returns no
   * connector for the name.
   */
  final case class ConnectorNotFound(clusterSlug: ClusterSlug, connectSlug: KafkaConnectSlug, connector: String)
      extends ConsoleError(
        ConsoleErrorKind.NotFound,
        "Connector not found",
        s"Connector $connector was not found in cluster $clusterSlug on Kafka Connect $connectSlug",
        None
      )
  /**
   * Raised by autoRestart when a request enables auto-restart without intervalMinutes.
   */
  object IntervalNotSet
      extends ConsoleError(
        ConsoleErrorKind.BadRequest,
        "Interval must be set when enabled is true",
        "",
        None
      )

  /**
   * Builds one summary for each Kafka Connect of the cluster, listing the indexed connectors the
   * user may describe, sorted by name ascending.
   */
  def listConnects(
      organizationId: OrganizationId,
      userEmail: Email,
      clusterSlug: ClusterSlug
  ): ZIO[
    KafkaClusterService with ConnectMetadataRepository with PlatformPermissionService,
    ErrorInfo,
    List[io.alrelin.api.public.connectors.KafkaConnectSummary]
  ] = for {
    cluster <- getCluster(organizationId, clusterSlug)

    apiCaller = User(userEmail, organizationId)
    // No filters and showAll = false: every connector name the index holds for the cluster, as
    // (connect id, name) pairs.
    connects <- ZIO.serviceWithZIO[ConnectMetadataRepository](
      _.listConnectorNameByCluster(organizationId, cluster.id, Set.empty, showAll = false)
    )
    // The email is always given here, so the permission filter always applies.
    filteredConnects <- filterConnectorByPermissions(cluster, Some(userEmail), organizationId, connects)

    // Rows are grouped by their connect value, and the yield looks the groups up by connect.slug;
    // a connect with no allowed rows gets an empty connector list.
    dbConnects <- ZIO
      .serviceWithZIO[ConnectMetadataRepository](
        _.getFilteredConnectors(
          organizationId,
          cluster.id,
          filteredConnects,
          ConnectorSortDb.ByName,
          false
        )
      )
      .map(_.groupBy(_.connectCluster))
  } yield cluster.kafkaConnects
    .map(connect => {
      val s: String = connect.name.value
      io.alrelin.api.public.connectors.KafkaConnectSummary(
        s,
        connect.slug,
        dbConnects
          .getOrElse(connect.slug, List.empty)
          .map(connector =>
            io.alrelin.api.public.connectors.ConnectorSummary(
              connector.name,
              connector.state.map(s => PublicConnectorState.fromString(s)),
              connector.runningTasks,
              connector.failedTasks
            )
          )
      )
    })
    .toList

  /**
   * Paginated connector list for one cluster, or for one Kafka Connect when connectSlug is set.
   * Live connectors are the base, filters apply to live data, and database rows add indexed
   * details. Live connectors with no database row are still returned.
   */
  def listConnectors(
      userEmail: Option[Email],
      organizationId: OrganizationId,
      clusterSlug: ClusterSlug,
      connectSlug: Option[KafkaConnectSlug],
      page: domain.values.Page,
      itemsPerPage: ItemsPerPage,
      sort: ConnectorSort,
      filters: Set[ConnectorFilter],
      descSort: Option[Boolean]
  ): ZIO[
    ConnectMetadataRepository
      with KafkaClusterService
      with PlatformPermissionService
      with KafkaConnectService
      with CertificateRepository
      with AutoRestartJobRepository,
    ErrorInfo,
    Page[ConnectorResponse]
  ] = for {
    cluster <- getCluster(organizationId, clusterSlug)
    // None keeps every connect of the cluster. Some(slug) keeps the single match, failing with
    // KafkaConnectNotFound when the set is empty.
    kafkaConnects <- connectSlug
      .fold(ZIO.succeed(cluster.kafkaConnects))(slug =>
        ZIO
          .succeed(cluster.kafkaConnects.find(_.slug == slug).toSet)
          .filterOrFail(_.nonEmpty)(KafkaConnectNotFound(clusterSlug, slug))
      )
      .errorInfo

    // The organization's PEM certificates are read once and passed to the connection parameters of
    // every connect queried below.
    certificates    <- ZIO.serviceWithZIO[CertificateRepository](_.listOrganizationCertificateAsPem(organizationId))
    // Without an explicit direction the sort is ascending.
    finalDescSort = descSort.getOrElse(false)

    // Pairs of (connect id, connector name) that have an auto-restart job; both live and indexed
    // connectors test membership in this set.
    autoRestarted <- ZIO
      .serviceWithZIO[AutoRestartJobRepository](
        _.getAllByConnectAndOrganization(kafkaConnects.map(_.id), organizationId)
      )
      .mapC(autorestart => autorestart.kafkaConnectId -> autorestart.connectorName)
      .map(_.toSet)

    // We list all connectors deployed on live Kafka connect cluster
    filteredLiveConnectors <- ZIO
      .foreachPar(kafkaConnects.toList)(connect => {
        // Each connect is queried in parallel, and a failure of any one fails the whole listing.
        // The results are flattened in the order of kafkaConnects, after the request filters drop
        // connectors.
        ZIO
          .serviceWithZIO[KafkaConnectService](_.getDeployedConnectors(connect.toConnectionParams(certificates)))
          .map(
            _.filter(c => filterLiveDeployedConnectors(c, connect.slug, filters))
              .map(connector =>
                NotIndexedConnector(
                  connector.name,
                  connect.slug,
                  connect.id,
                  connector.status.map(_.state.toApiConnectorState),
                  autoRestarted.contains(connect.id -> connector.name)
                )
              )
          )
      })
      .map(_.flatten)
      .errorInfo

    // Permission is checked on the live identifiers only, so a database row whose connector is not
    // deployed on a queried connect is never returned.
    allowedConnectorNames <- filterConnectorByPermissions(
      cluster,
      userEmail,
      organizationId,
      filteredLiveConnectors.map(_.identifier)
    )
    // The index is asked only for the allowed connectors, already sorted in the database by the
    // mapped sort key and direction.
    dbConnectors <- ZIO.serviceWithZIO[ConnectMetadataRepository](
      _.getFilteredConnectors(organizationId, cluster.id, allowedConnectorNames, toDBSort(sort), finalDescSort)
    )
  } yield {
    // Keeps the live connectors whose identifier survived the permission filter; used both for
    // live states and for the missing list.
    val liveConnectorsWithPermissions =
      filteredLiveConnectors.filter(live => allowedConnectorNames.contains(live.identifier))
    // Each database row takes its state from the live connector with the same name and connect id;
    // the state is None when no live match exists.
    val indexedConnectors = dbConnectors.map { info =>
      val liveState = liveConnectorsWithPermissions
        .find(live => live.instanceName == info.name && live.connectClusterId == info.connectClusterId)
        .flatMap(_.state)
      // Falls back to "n/a" when the row's connect id is not among the selected connects.
      val kafkaConnectName = kafkaConnects.find(_.id == info.connectClusterId).map(_.name.value)
      toIndexedConnector(
        info,
        liveState,
        kafkaConnectName.getOrElse("n/a"),
        autoRestarted.contains(info.connectClusterId -> ConnectorName.unsafe(info.name))
      )
    }
    // A live connector counts as indexed when its identifier equals that of some indexed
    // connector. Only the others are added as NotIndexedConnector.
    val indexedNames      = indexedConnectors.map(_.identifier)
    // live connectors that are not present in the database index
    val missingConnectors = liveConnectorsWithPermissions.filterNot(live => indexedNames.contains(live.identifier))
    // Pagination runs after the full merge, so each request builds the whole list before slicing
    // out one page.
    PageRequest(page, itemsPerPage).paginate(mergeAndSort(indexedConnectors, missingConnectors, sort, finalDescSort))
  }

  /**
   * Only KafkaClusterService.NotFound becomes an ErrorInfo.NotFound with the message as both
   * texts; every other failure is passed through identity and turned into a defect.
   */
  private def getCluster(
      organizationId: OrganizationId,
      clusterSlug: ClusterSlug
  ): ZIO[KafkaClusterService, ErrorInfo, KafkaCluster] =
    ZIO
      .serviceWithZIO[KafkaClusterService](_.get(clusterSlug, organizationId))
      .refineOrDieWith { case KafkaClusterService.NotFound(msg) =>
        ErrorInfo.NotFound(msg, Some(msg))
      }(identity)

  /**
   * The first Kafka Connect of the cluster whose slug equals the requested one, or
   * KafkaConnectNotFound as ErrorInfo.
   */
  private def getConnect(
      cluster: KafkaCluster,
      connectSlug: KafkaConnectSlug
  ): ZIO[Any, ErrorInfo, KafkaConnectWithId] =
    ZIO
      .succeed(cluster.kafkaConnects.find(_.slug == connectSlug))
      .someOrFail(KafkaConnectNotFound(cluster.clusterSlug, connectSlug))
      .errorInfo

  /**
   * Distinct connector classes of the indexed connectors the user may describe, optionally
   * restricted to one connect slug. Rows without a class are dropped by flatMap. distinct keeps
   * the first occurrence, so the order follows the name-sorted rows.
   */
  def listConnectorsClass(
      userEmail: Option[Email],
      organizationId: OrganizationId,
      clusterSlug: ClusterSlug,
      connectSlug: Option[KafkaConnectSlug]
  ): ZIO[ConnectMetadataRepository & KafkaClusterService & PlatformPermissionService, ErrorInfo, List[String]] =
    for {
      cluster <- getCluster(organizationId, clusterSlug)
      connectorsByCluster <- ZIO.serviceWithZIO[ConnectMetadataRepository](
        _.listConnectorNameByCluster(
          organizationId,
          cluster.id,
          connectSlug.map(slug => ConnectorFilterDb.OnConnectCluster(NonEmptySet.single(slug.value))).toSet,
          showAll = false
        )
      )
      filteredConnectorsByCluster <- filterConnectorByPermissions(cluster, userEmail, organizationId, connectorsByCluster)
      c <- ZIO.serviceWithZIO[ConnectMetadataRepository](
        _.getFilteredConnectors(
          organizationId,
          cluster.id,
          filteredConnectorsByCluster,
          ConnectorSortDb.ByName,
          false
        )
      )
    } yield c.flatMap(_.`class`).distinct

  /**
   * Plugins of one Kafka Connect. The check is KafkaClustersConnect on the whole cluster resource,
   * not a connector-scoped checkRight.
   */
  def listConnectorPlugins(
      userEmail: Email,
      organizationId: OrganizationId,
      clusterSlug: ClusterSlug,
      connectSlug: KafkaConnectSlug
  ): ZIO[
    KafkaConnectService & CertificateRepository & PlatformPermissionService & KafkaClusterService,
    ErrorInfo,
    List[ConnectorPlugin]
  ] = for {
    cluster      <- getCluster(organizationId, clusterSlug)
    kafkaConnect <- getConnect(cluster, connectSlug)
    _ <- Check
      .that(organizationId, userEmail)
      .hasPermission(PlatformPermission.KafkaClustersConnect)
      .onResource(Resource.Cluster(cluster.id.toString))
      .hasAllPermissionsOrFail
      .errorInfo
    certificates <- ZIO.serviceWithZIO[CertificateRepository](_.listOrganizationCertificateAsPem(organizationId))
    plugins <- ZIO
      .serviceWithZIO[KafkaConnectService](_.getConnectorPlugins(kafkaConnect.toConnectionParams(certificates)))
      .errorInfo
  } yield plugins

  /**
   * Enables or updates auto-restart for one connector, or stops it, after checking
   * KafkaConnectsRestart on that connector.
   */
  def autoRestart(
      userEmail: Email,
      organizationId: OrganizationId,
      clusterSlug: ClusterSlug,
      connectSlug: KafkaConnectSlug,
      connectorName: ConnectorName,
      request: AutoRestartRequest
  ): ZIO[KafkaConnectAutoRestartService & PlatformPermissionService & KafkaClusterService, ErrorInfo, Unit] =
    for {
      cluster      <- getCluster(organizationId, clusterSlug)
      kafkaConnect <- getConnect(cluster, connectSlug)
      apiCaller = User(userEmail, organizationId)
      _ <- Check
        .that(apiCaller)
        .hasPermission(PlatformPermission.KafkaConnectsRestart)
        .onResource(
          Resource.KafkaConnect(
            Resource.KafkaConnectNamespace.ClusterIdAndConnectId(cluster.id.toString, kafkaConnect.id),
            connectorName
          )
        )
        .hasAllPermissionsOrFail
        .errorInfo
      // When enabled, intervalMinutes must be present and becomes a duration; for example 15 gives
      // 15 minutes. When disabled, any interval in the request is ignored and the job is stopped.
      _ <-
        if (request.enabled)
          ZIO
            .succeed(request.intervalMinutes)
            .someOrFail(IntervalNotSet)
            .flatMap(interval =>
              ZIO.serviceWithZIO[KafkaConnectAutoRestartService](
                _.activateOrUpdateAutoRestart(kafkaConnect.id, apiCaller, connectorName, interval.minutes)
              )
            )
            .errorInfo
        else
          ZIO
            .serviceWithZIO[KafkaConnectAutoRestartService](
              _.stopAutoRestart(kafkaConnect.id, apiCaller, connectorName)
            )
            .errorInfo
    } yield ()

  /**
   * Connector-scoped check: the resource is the connector name under the cluster id and connect
   * id. Missing permissions fail as ErrorInfo before any following step runs.
   */
  private def checkRight(
      permission: PlatformPermission,
      apiCaller: ApiCaller,
      clusterId: ClusterId,
      connectId: KafkaConnectId,
      connectorName: ConnectorName
  ): ZIO[PlatformPermissionService, ErrorInfo, Unit] =
    Check
      .that(apiCaller)
      .hasPermission(permission)
      .onResource(
        Resource.KafkaConnect(
          Resource.KafkaConnectNamespace.ClusterIdAndConnectId(clusterId.toString, connectId),
          connectorName
        )
      )
      .hasAllPermissionsOrFail
      .errorInfo

  /**
   * Restarts a single task. It needs the same KafkaConnectsRestart permission as a restart of the
   * whole connector.
   */
  def restartConnectorsTask(
      organizationId: OrganizationId,
      userEmail: Email,
      clusterSlug: ClusterSlug,
      connectSlug: KafkaConnectSlug,
      connectorName: ConnectorName,
      taskId: TaskId
  ): ZIO[KafkaClusterService & PlatformPermissionService & KafkaConnectService, ErrorInfo, Unit] =
    for {
      cluster <- getCluster(organizationId, clusterSlug)
      apiCaller = User(userEmail, organizationId)
      kafkaConnect <- getConnect(cluster, connectSlug)
      _ <- checkRight(PlatformPermission.KafkaConnectsRestart, apiCaller, cluster.id, kafkaConnect.id, connectorName)
      _ <- ZIO
        .serviceWithZIO[KafkaConnectService](
          _.restartConnectorTask(kafkaConnect.id, apiCaller, connectorName, taskId)
        )
        .errorInfo
    } yield ()

  /**
   * Reads the connector's configuration first and then asks for its topics with it. An absent
   * connector yields an empty configuration rather than an error.
   */
  def listConnectorTopics(
      organizationId: OrganizationId,
      userEmail: Email,
      clusterSlug: ClusterSlug,
      connectSlug: KafkaConnectSlug,
      connectorName: ConnectorName
  ): ZIO[
    KafkaClusterService & PlatformPermissionService & KafkaConnectService & CertificateRepository,
    ErrorInfo,
    List[TopicName]
  ] = for {
    cluster <- getCluster(organizationId, clusterSlug)
    apiCaller = User(userEmail, organizationId)
    certificates <- ZIO.serviceWithZIO[CertificateRepository](_.listOrganizationCertificateAsPem(organizationId))
    kafkaConnect <- getConnect(cluster, connectSlug)
    _ <- checkRight(PlatformPermission.KafkaConnectsDescribe, apiCaller, cluster.id, kafkaConnect.id, connectorName)
    configs <- ZIO
      .serviceWithZIO[KafkaConnectService](
        _.getConnector(kafkaConnect.toConnectionParams(certificates), connectorName)
      )
      .map(_.fold(Map.empty[String, String])(_.config))
      .errorInfo
    topics <- ZIO
      .serviceWithZIO[KafkaConnectService](
        _.getTopics(kafkaConnect.toConnectionParams(certificates), connectorName, configs)
      )
      .errorInfo
  } yield topics

  /**
   * Errors from the status call become defects through orDie. A missing connector becomes
   * ConnectorNotFound, and each task's state is sent as its string value.
   */
  def listConnectorTasks(
      organizationId: OrganizationId,
      userEmail: Email,
      clusterSlug: ClusterSlug,
      connectSlug: KafkaConnectSlug,
      connectorName: ConnectorName
  ): ZIO[
    KafkaClusterService & PlatformPermissionService & KafkaConnectService & CertificateRepository,
    ErrorInfo,
    List[Task]
  ] = for {
    cluster <- getCluster(organizationId, clusterSlug)
    apiCaller = User(userEmail, organizationId)
    certificates <- ZIO.serviceWithZIO[CertificateRepository](_.listOrganizationCertificateAsPem(organizationId))
    kafkaConnect <- getConnect(cluster, connectSlug)
    _ <- checkRight(PlatformPermission.KafkaConnectsDescribe, apiCaller, cluster.id, kafkaConnect.id, connectorName)
    connector <- ZIO
      .serviceWithZIO[KafkaConnectService](
        _.getStatusOfConnector(kafkaConnect.toConnectionParams(certificates), connectorName)
      )
      .orDie
      .someOrFail(ConnectorNotFound(clusterSlug, connectSlug, connectorName))
      .errorInfo
  } yield connector.tasks.map(task => Task(task.id, task.workerId, task.state.value, task.error))

  /**
   * The permission depends on the action: pause and resume need KafkaConnectsPauseOrResume, while
   * restart and topic reset both need KafkaConnectsRestart. The *> sequencing skips the action
   * when the check fails.
   */
  def performActionOnConnector(
      organizationId: OrganizationId,
      userEmail: Email,
      clusterSlug: ClusterSlug,
      connectSlug: KafkaConnectSlug,
      connectorName: ConnectorName,
      action: ConnectorAction
  ): ZIO[KafkaClusterService & PlatformPermissionService & KafkaConnectService, ErrorInfo, Unit] =
    for {
      cluster <- getCluster(organizationId, clusterSlug)
      apiCaller = User(userEmail, organizationId)
      kafkaConnect <- getConnect(cluster, connectSlug)
      _ <- action match {
        case ConnectorAction.Pause =>
          checkRight(PlatformPermission.KafkaConnectsPauseOrResume, apiCaller, cluster.id, kafkaConnect.id, connectorName) *>
            ZIO
              .serviceWithZIO[KafkaConnectService](_.pauseConnector(kafkaConnect.id, apiCaller, connectorName))
              .errorInfo
        case ConnectorAction.Restart =>
          checkRight(PlatformPermission.KafkaConnectsRestart, apiCaller, cluster.id, kafkaConnect.id, connectorName) *>
            ZIO
              .serviceWithZIO[KafkaConnectService](_.restartConnector(kafkaConnect.id, apiCaller, connectorName))
              .errorInfo
        case ConnectorAction.ResetTopics =>
          checkRight(PlatformPermission.KafkaConnectsRestart, apiCaller, cluster.id, kafkaConnect.id, connectorName) *>
            ZIO
              .serviceWithZIO[KafkaConnectService](_.resetConnectorTopics(kafkaConnect.id, apiCaller, connectorName))
              .errorInfo
        case ConnectorAction.Resume =>
          checkRight(PlatformPermission.KafkaConnectsPauseOrResume, apiCaller, cluster.id, kafkaConnect.id, connectorName) *>
            ZIO
              .serviceWithZIO[KafkaConnectService](_.resumeConnector(kafkaConnect.id, apiCaller, connectorName))
              .errorInfo
      }
    } yield ()

  /**
   * Deletion needs KafkaConnectsDelete on the connector.
   */
  def deleteConnector(
      organizationId: OrganizationId,
      userEmail: Email,
      clusterSlug: ClusterSlug,
      connectSlug: KafkaConnectSlug,
      connectorName: ConnectorName
  ): ZIO[KafkaClusterService & PlatformPermissionService & KafkaConnectService, ErrorInfo, Unit] =
    for {
      cluster <- getCluster(organizationId, clusterSlug)
      apiCaller = User(userEmail, organizationId)
      kafkaConnect <- getConnect(cluster, connectSlug)
      _ <- checkRight(PlatformPermission.KafkaConnectsDelete, apiCaller, cluster.id, kafkaConnect.id, connectorName)
      _ <- ZIO
        .serviceWithZIO[KafkaConnectService](_.deleteConnector(kafkaConnect.id, apiCaller, connectorName))
        .errorInfo
    } yield ()

  /**
   * The submitted configuration is completed by prepareConfigurationForValidation before it is
   * validated. The result groups the validation output by that completed configuration, not by the
   * raw input.
   */
  def validateConnectorConfiguration(
      organizationId: OrganizationId,
      userEmail: Email,
      clusterSlug: ClusterSlug,
      connectSlug: KafkaConnectSlug,
      connectorName: ConnectorName,
      configuration: Map[String, String]
  ): ZIO[
    KafkaConnectService & PlatformPermissionService & KafkaClusterService,
    ErrorInfo,
    List[ConnectorValidationGroup]
  ] = for {
    cluster      <- getCluster(organizationId, clusterSlug)
    kafkaConnect <- getConnect(cluster, connectSlug)
    apiCaller           = User(userEmail, organizationId)
    configForValidation = prepareConfigurationForValidation(configuration, connectorName)
    validation <- ZIO
      .serviceWithZIO[KafkaConnectService](
        _.validateConnectorPluginConfig(kafkaConnect.id, apiCaller, configForValidation)
      )
      .errorInfo
  } yield ConnectorValidationGroup.fromConfigAndValidation(configForValidation, validation)

  /**
   * The "name" entry is removed from the returned configuration; validation adds it back from the
   * route's connector name.
   */
  def getConnectorConfiguration(
      organizationId: OrganizationId,
      userEmail: Email,
      clusterSlug: ClusterSlug,
      connectSlug: KafkaConnectSlug,
      connectorName: ConnectorName
  ): ZIO[
    KafkaConnectService & CertificateRepository & PlatformPermissionService & KafkaClusterService,
    ErrorInfo,
    Map[String, String]
  ] = for {
    cluster <- getCluster(organizationId, clusterSlug)
    apiCaller = User(userEmail, organizationId)
    kafkaConnect <- getConnect(cluster, connectSlug)
    _ <- checkRight(PlatformPermission.KafkaConnectsConfigView, apiCaller, cluster.id, kafkaConnect.id, connectorName)
    certificates <- ZIO.serviceWithZIO[CertificateRepository](_.listOrganizationCertificateAsPem(organizationId))
    connector <- ZIO
      .serviceWithZIO[KafkaConnectService](
        _.getConnector(kafkaConnect.toConnectionParams(certificates), connectorName)
      )
      .someOrFail(ConnectorNotFound(clusterSlug, connectSlug, connectorName))
      .errorInfo
  } yield connector.config - "name"

  /**
   * A connector passes only when every filter holds, so an empty filter set keeps everything. Name
   * matching is a case-insensitive substring test; for example "SQL" matches "my-sql-sink". A
   * connector with no state or class passes those filters. A type filter passes when the connector
   * has no type or the text names no known type. The connect filter compares slugs
   * case-insensitively.
   */
  private def filterLiveDeployedConnectors(
      connector: DeployedConnector,
      connectClusterSlug: KafkaConnectSlug,
      filters: Set[ConnectorFilter]
  ): Boolean =
    filters.forall {
      case ConnectorFilter.OnInstanceName(contains) =>
        connector.name.toLowerCase.contains(contains.toLowerCase)
      case ConnectorFilter.OnState(oneOf) =>
        connector.optState.map(_.value).forall(oneOf.contains)
      case ConnectorFilter.OnClass(oneOf) =>
        connector.optConnectorClass.forall(oneOf.contains)
      case ConnectorFilter.OnType(one) =>
        connector.optType.zip(ConnectorType.withValueOpt(one.toLowerCase)).forall { case (t1, t2) => t1 == t2 }
      case ConnectorFilter.OnConnectCluster(oneOf) =>
        oneOf.map(_.toLowerCase).contains(connectClusterSlug.value.toLowerCase)
    }

  /**
   * With an email, keeps the (connect id, name) pairs on which the user holds
   * KafkaConnectsDescribe for the connector resource, and permission service errors die. Without
   * an email, the list is returned unchanged.
   */
  private def filterConnectorByPermissions(
      cluster: KafkaCluster,
      userEmail: Option[Email],
      organizationId: OrganizationId,
      connectorNames: List[(KafkaConnectId, String)]
  ): URIO[PlatformPermissionService, List[(KafkaConnectId, String)]] =
    userEmail match {
      case Some(email) =>
        ZIO
          .serviceWithZIO[PlatformPermissionService](
            _.filterResourcesWithPermissions(
              organizationId,
              email,
              connectorNames,
              Set(PlatformPermission.KafkaConnectsDescribe),
              { case (id, connector) =>
                Resource.KafkaConnect(
                  Resource.KafkaConnectNamespace.ClusterIdAndConnectId(cluster.id.toString, id),
                  connector
                )
              }
            )
          )
          .orDie
      case None => ZIO.succeed(connectorNames)
    }

  /**
   * Name, cluster and state sorts are applied to the merged list in memory; a missing state sorts
   * as UNKNOWN.
   */
  private def mergeAndSort(
      indexedConnectors: List[IndexedConnector],
      nonIndexedConnectors: List[NotIndexedConnector],
      sort: ConnectorSort,
      descSort: Boolean
  ): List[ConnectorResponse] =
    sort match {
      case ConnectorSort.ByName =>
        sortByDescCond(indexedConnectors ++ nonIndexedConnectors, descSort)(_.instanceName)
      case ConnectorSort.ByCluster =>
        sortByDescCond(indexedConnectors ++ nonIndexedConnectors, descSort)(_.connectClusterSlug.value)
      case ConnectorSort.ByState =>
        sortByDescCond(indexedConnectors ++ nonIndexedConnectors, descSort)(_.state.getOrElse(PublicConnectorState.UNKNOWN))
      // For type, class, topics and tasks, non-indexed connectors lack those fields, so they are
      // sorted by name alone. They go before the database-ordered rows when ascending and after
      // them when descending.
      case _ =>
        // indexed connectors are already sorted by the database
        val sortedNonIndexedConnectors = sortByDescCond(nonIndexedConnectors, descSort)(_.instanceName)
        if (descSort) indexedConnectors ++ sortedNonIndexedConnectors
        else sortedNonIndexedConnectors ++ indexedConnectors
    }

  /**
   * Each public sort maps to the database sort of the same name.
   */
  private def toDBSort(sort: ConnectorSort) =
    sort match {
      case ConnectorSort.ByCluster => ConnectorSortDb.ByCluster
      case ConnectorSort.ByName    => ConnectorSortDb.ByName
      case ConnectorSort.ByState   => ConnectorSortDb.ByState
      case ConnectorSort.ByType    => ConnectorSortDb.ByType
      case ConnectorSort.ByClass   => ConnectorSortDb.ByClass
      case ConnectorSort.ByTopics  => ConnectorSortDb.ByTopics
      case ConnectorSort.ByTasks   => ConnectorSortDb.ByTasks
    }

  /**
   * The state comes from the live connector, not from the index row; every other field is copied
   * from the row.
   */
  private def toIndexedConnector(
      info: ConnectorInfo,
      liveState: Option[PublicConnectorState],
      connectClusterName: String,
      autoRestart: Boolean
  ): IndexedConnector =
    IndexedConnector(
      info.name,
      connectClusterName,
      info.connectCluster,
      info.connectClusterId,
      info.`class`,
      info.`type`,
      info.topics.toList,
      liveState,
      info.runningTasks,
      info.failedTasks,
      info.maxTasks,
      autoRestart
    )

  /**
   * Adding "name" replaces any name in the submitted map, so the route's connector name always
   * wins.
   */
  private def prepareConfigurationForValidation(
      configuration: Map[String, String],
      connectorName: ConnectorName
  ): Map[String, String] = {
    val configWithName = configuration + ("name" -> connectorName)
    // a configuration with only name and class gets a placeholder topic
    if (configWithName.keySet == Set("name", "connector.class")) configWithName + ("topics" -> "changeme")
    else configWithName
  }

}
