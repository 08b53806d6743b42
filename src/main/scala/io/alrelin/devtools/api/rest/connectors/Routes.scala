/*
 * Exposes the connector REST operations as internal ZIO server endpoints for the default
 * organization. Each value takes an endpoint definition from the public connectors API and binds
 * it with internalApi. The handler receives the authenticated caller and the decoded request
 * inputs, then delegates to the matching SharedRoutesLogic method. The one exception reads
 * auto-restart counts straight from KafkaConnectAutoRestartService. The endpoints list at the end
 * gathers all fifteen bindings for registration with the server.
 */
package io.alrelin.devtools.api.rest.connectors

import io.alrelin.admin.api.common.SegmentInterceptorService
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.api.public.connectors
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.devtools.api.core.service.{KafkaConnectAutoRestartService, KafkaConnectService}
import io.alrelin.devtools.api.db.repository.AutoRestartJobRepository
import io.alrelin.metadata.db.repository.ConnectMetadataRepository
import io.alrelin.admin.api.common.EndpointImplicitHelpers.*
import sttp.tapir.ztapir.ZServerEndpoint
import zio._

object Routes {

  /**
   * Intersection of every ZIO service the handlers may require; because each endpoint is typed
   * against Env, a handler whose effect needs a service not listed here will not compile until the
   * service is added.
   */
  type Env = AuthenticationChecker & ConnectMetadataRepository & KafkaClusterService & PlatformPermissionService &
    KafkaConnectService & KafkaConnectAutoRestartService & CertificateRepository & SegmentInterceptorService &
    AutoRestartJobRepository

  /**
   * Cluster-wide listing: the connect slug is passed as None, while listConnectorsOfConnect passes
   * Some(connectSlug) for the same query. Paging, sort, filter and sort direction come unchanged
   * from the decoded request body.
   */
  val listConnectors: ZServerEndpoint[Env, Any] = connectors.listConnectors.internalApi(apiCaller => {
    case (clusterSlug, connectorRequest) =>
      SharedRoutesLogic.listConnectors(
        Some(apiCaller.userEmail),
        OrganizationId.defaultOrg,
        clusterSlug,
        None,
        connectorRequest.page,
        connectorRequest.itemsPerPage,
        connectorRequest.sort,
        connectorRequest.filter,
        connectorRequest.descSort
      )
  })

  /**
   * Same call as listConnectors, differing only in the connect slug taken from the path and
   * wrapped in Some. The caller email and organization come first here, in that order, unlike the
   * task and action endpoints further down.
   */
  val listConnectorsOfConnect: ZServerEndpoint[Env, Any] = connectors.listConnectorsOfConnect.internalApi(apiCaller => {
    case (clusterSlug, connectSlug, connectorRequest) =>
      SharedRoutesLogic.listConnectors(
        Some(apiCaller.userEmail),
        OrganizationId.defaultOrg,
        clusterSlug,
        Some(connectSlug),
        connectorRequest.page,
        connectorRequest.itemsPerPage,
        connectorRequest.sort,
        connectorRequest.filter,
        connectorRequest.descSort
      )
  })

  /**
   * The input here is a single cluster slug rather than a tuple, so the handler is a plain
   * function instead of a pattern-matching case.
   */
  val listConnectorsClass: ZServerEndpoint[Env, Any] = connectors.listConnectorsClass.internalApi(apiCaller =>
    clusterSlug =>
      SharedRoutesLogic.listConnectorsClass(Some(apiCaller.userEmail), OrganizationId.defaultOrg, clusterSlug, None)
  )

  val listConnectorsClassOfConnect: ZServerEndpoint[Env, Any] =
    connectors.listConnectorsClassOfConnect.internalApi(apiCaller => {
      case (clusterSlug, connectSlug) =>
        SharedRoutesLogic.listConnectorsClass(
          Some(apiCaller.userEmail),
          OrganizationId.defaultOrg,
          clusterSlug,
          Some(connectSlug)
        )
    })

  /**
   * SharedRoutesLogic.listConnectorPlugins takes the email unwrapped, not in Some, and requires a
   * connect slug; there is no cluster-wide variant.
   */
  val listConnectorPluginsOfConnect: ZServerEndpoint[Env, Any] =
    connectors.listConnectorPluginsOfConnect.internalApi(apiCaller => {
      case (clusterSlug, connectSlug) =>
        SharedRoutesLogic.listConnectorPlugins(apiCaller.userEmail, OrganizationId.defaultOrg, clusterSlug, connectSlug)
    })

  /**
   * Both the caller and the request input are ignored. The count therefore covers the whole
   * default organization and is not narrowed by user or cluster.
   */
  val countAutorestartJobs: ZServerEndpoint[Env, Any] =
    connectors.countAutorestartJobs.internalApi(_ =>
      _ =>
        ZIO.serviceWithZIO[KafkaConnectAutoRestartService](
          _.countAllOrganizationAutoRestartJob(OrganizationId.defaultOrg)
        )
    )

  /**
   * The caller's email is passed before the organization, and the decoded request body is
   * forwarded untouched as the last argument.
   */
  val autoRestart: ZServerEndpoint[Env, Any] = connectors.autoRestart.internalApi(apiCaller => {
    case (clusterSlug, connectSlug, connectorName, request) =>
      SharedRoutesLogic.autoRestart(
        apiCaller.userEmail,
        OrganizationId.defaultOrg,
        clusterSlug,
        connectSlug,
        connectorName,
        request
      )
  })

  /**
   * From here on most handlers pass the organization before the email, so keep the argument order
   * matching each SharedRoutesLogic signature when editing.
   */
  val restartConnectorsTask: ZServerEndpoint[Env, Any] = connectors.restartConnectorsTask.internalApi(apiCaller => {
    case (clusterSlug, connectSlug, connectorName, taskId) =>
      SharedRoutesLogic.restartConnectorsTask(
        OrganizationId.defaultOrg,
        apiCaller.userEmail,
        clusterSlug,
        connectSlug,
        connectorName,
        taskId
      )
  })

  val performActionOnConnector: ZServerEndpoint[Env, Any] =
    connectors.performActionOnConnector.internalApi(apiCaller => {
      case (clusterSlug, connectSlug, connectorName, action) =>
        SharedRoutesLogic.performActionOnConnector(
          OrganizationId.defaultOrg,
          apiCaller.userEmail,
          clusterSlug,
          connectSlug,
          connectorName,
          action
        )
    })

  val listConnectorTopics: ZServerEndpoint[Env, Any] = connectors.listConnectorTopics.internalApi(apiCaller => {
    case (clusterSlug, connectSlug, connectorName) =>
      SharedRoutesLogic.listConnectorTopics(
        OrganizationId.defaultOrg,
        apiCaller.userEmail,
        clusterSlug,
        connectSlug,
        connectorName
      )
  })

  val listConnectorTasks: ZServerEndpoint[Env, Any] = connectors.listConnectorTasks.internalApi(apiCaller => {
    case (clusterSlug, connectSlug, connectorName) =>
      SharedRoutesLogic.listConnectorTasks(
        OrganizationId.defaultOrg,
        apiCaller.userEmail,
        clusterSlug,
        connectSlug,
        connectorName
      )
  })

  /**
   * Takes only a cluster slug and lists the connects within it for the default organization.
   */
  val listConnects: ZServerEndpoint[Env, Any] = connectors.listConnects.internalApi(apiCaller =>
    clusterSlug => SharedRoutesLogic.listConnects(OrganizationId.defaultOrg, apiCaller.userEmail, clusterSlug)
  )

  val deleteConnector: ZServerEndpoint[Env, Any] = connectors.deleteConnector.internalApi(apiCaller => {
    case (clusterSlug, connectSlug, connectorName) =>
      SharedRoutesLogic.deleteConnector(
        OrganizationId.defaultOrg,
        apiCaller.userEmail,
        clusterSlug,
        connectSlug,
        connectorName
      )
  })

  val validateConnectorConfiguration: ZServerEndpoint[Env, Any] =
    connectors.validateConnectorConfiguration.internalApi(apiCaller => {
      case (clusterSlug, connectSlug, connectorName, configuration) =>
        SharedRoutesLogic.validateConnectorConfiguration(
          OrganizationId.defaultOrg,
          apiCaller.userEmail,
          clusterSlug,
          connectSlug,
          connectorName,
          configuration
        )
    })

  val getConnectorConfiguration: ZServerEndpoint[Env, Any] =
    connectors.getConnectorConfiguration.internalApi(apiCaller => {
      case (clusterSlug, connectSlug, connectorName) =>
        SharedRoutesLogic.getConnectorConfiguration(
          OrganizationId.defaultOrg,
          apiCaller.userEmail,
          clusterSlug,
          connectSlug,
          connectorName
        )
    })

  /**
   * Contains every endpoint declared above, but not in declaration order. An endpoint left out of
   * this list is defined yet never served.
   */
  val endpoints: List[ZServerEndpoint[Env, Any]] = List(
    listConnectors,
    listConnectorsOfConnect,
    listConnectorsClass,
    listConnectorsClassOfConnect,
    listConnectorPluginsOfConnect,
    countAutorestartJobs,
    restartConnectorsTask,
    autoRestart,
    performActionOnConnector,
    listConnectorTopics,
    listConnects,
    deleteConnector,
    listConnectorTasks,
    validateConnectorConfiguration,
    getConnectorConfiguration
  )
}
