/*
 * Connects the shared interceptor endpoint definitions to server logic for the internal API. Each
 * endpoint is wrapped with `internalApi`, which supplies the authenticated caller. The handler
 * then passes the default organization, the caller's email inside `Left`, and the request inputs
 * to the matching function from `SharedRoutesLogic`. All the resulting endpoints need the same
 * environment and are gathered into one list.
 */
package io.alrelin.devtools.api.rest.interceptors
import io.alrelin.admin.api.common.SegmentInterceptorService
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.devtools.api.core.adapters.KafkaClientFactory
import io.alrelin.devtools.api.rest.interceptors.SharedRoutesLogic._
import io.alrelin.api.public.interceptors
import io.alrelin.admin.api.common.EndpointImplicitHelpers.*
import sttp.tapir.ztapir._

object Routes {
  /**
   * Every service needed by the shared logic and the `internalApi` wrapper is combined here, so
   * all endpoints share one environment type.
   */
  type Env = AuthenticationChecker & PlatformPermissionService & KafkaClusterService & CertificateRepository &
    KafkaClientFactory & SegmentInterceptorService

  val getGatewayInfo: ZServerEndpoint[Env, Any] = interceptors.getGatewayInfo
    .internalApi(apiCaller => { clusterSlug =>
      // The organization is always the default one, never taken from the request. The caller is
      // identified only by email, on the `Left` side of the `Either` the shared logic accepts.
      logicGetGatewayInfo(OrganizationId.defaultOrg, Left(apiCaller.userEmail), clusterSlug)
    })

  val listInterceptors: ZServerEndpoint[Env, Any] = interceptors.listInterceptors
    .internalApi(apiCaller => { clusterSlug =>
      logicListInterceptors(OrganizationId.defaultOrg, Left(apiCaller.userEmail), clusterSlug)
    })

  val listPlugins: ZServerEndpoint[Env, Any] = interceptors.listPlugins
    .internalApi(apiCaller => { clusterSlug =>
      logicListPlugins(OrganizationId.defaultOrg, Left(apiCaller.userEmail), clusterSlug)
    })

  val getPlugin: ZServerEndpoint[Env, Any] = interceptors.getPlugin
    .internalApi(apiCaller => { case (clusterSlug, pluginId) =>
      logicGetPlugin(OrganizationId.defaultOrg, Left(apiCaller.userEmail), clusterSlug, pluginId)
    })

  val createInterceptor: ZServerEndpoint[Env, Any] = interceptors.createInterceptor
    .internalApi(apiCaller => { case (clusterSlug, interceptor) =>
      logicCreateInterceptor(OrganizationId.defaultOrg, Left(apiCaller.userEmail), clusterSlug, interceptor)
    })

  val updateInterceptor: ZServerEndpoint[Env, Any] = interceptors.updateInterceptor
    .internalApi(apiCaller => { case (clusterSlug, name, interceptor) =>
      logicUpdateInterceptor(OrganizationId.defaultOrg, Left(apiCaller.userEmail), clusterSlug, name, interceptor)
    })

  val deleteInterceptor: ZServerEndpoint[Env, Any] = interceptors.deleteInterceptor
    .internalApi(apiCaller => { case (clusterSlug, name) =>
      logicDeleteInterceptor(OrganizationId.defaultOrg, Left(apiCaller.userEmail), clusterSlug, name)
    })

  /**
   * `widen[Env]` gives every element the same environment type, so the list type-checks.
   */
  val endpoints: List[ZServerEndpoint[Env, Any]] = List(
    listInterceptors.widen[Env],
    listPlugins.widen[Env],
    getPlugin.widen[Env],
    createInterceptor.widen[Env],
    updateInterceptor.widen[Env],
    deleteInterceptor.widen[Env],
    getGatewayInfo.widen[Env]
  )
}
