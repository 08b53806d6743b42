/*
 * Exposes interceptor and plugin management on the public API: listing interceptors, listing and
 * fetching plugins, and creating, updating and deleting interceptors. Each endpoint is
 * authenticated by an admin token and forwards to a matching method of the shared logic. The
 * arguments are the token's organization, the token itself wrapped in Right, the cluster slug and
 * any path or body values. The collected list widens every endpoint to one environment so they can
 * be mounted together.
 */
package io.alrelin.devtools.api.rest.interceptors

import io.alrelin.admin.api.common.SegmentInterceptorService
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.api.public
import io.alrelin.admin.api.common.EndpointImplicitHelpers.*
import io.alrelin.core.domain
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.devtools.api.core.adapters.KafkaClientFactory
import io.alrelin.devtools.api.core.model.gateway.{Interceptor, UpdateInterceptor}
import sttp.tapir.ztapir.{ZServerEndpoint, _}

object PublicApiRoutes {

  /**
   * Union of everything the six handlers may need, including certificates and a Kafka client
   * factory; an endpoint needing less still fits after widening.
   */
  type Env = AuthenticationChecker with PlatformPermissionService with KafkaClusterService with CertificateRepository with KafkaClientFactory with SegmentInterceptorService

  /**
   * Right(token) passes the caller to the shared logic as a token, while the organization is also
   * passed separately, read from that same token.
   */
  val listInterceptors: ZServerEndpoint[Env, Any] = public.interceptors.listInterceptors.publicApi(
    (token: domain.auth.ApiCaller.Token.AdminToken) =>
      (
        (
          clusterSlug
        ) => SharedRoutesLogic.logicListInterceptors(token.organizationId, Right(token), clusterSlug)
      )
  )

  val listPlugins: ZServerEndpoint[Env, Any] = public.interceptors.listPlugins.publicApi(
    (token: domain.auth.ApiCaller.Token.AdminToken) =>
      (
        (
          clusterSlug
        ) => SharedRoutesLogic.logicListPlugins(token.organizationId, Right(token), clusterSlug)
      )
  )

  val getPlugin: ZServerEndpoint[Env, Any] = public.interceptors.getPlugin.publicApi(
    (token: domain.auth.ApiCaller.Token.AdminToken) =>
      (
        (
          clusterSlug,
          pluginId: String
        ) => SharedRoutesLogic.logicGetPlugin(token.organizationId, Right(token), clusterSlug, pluginId)
      )
  )

  val createInterceptor: ZServerEndpoint[Env, Any] = public.interceptors.createInterceptor.publicApi(
    (token: domain.auth.ApiCaller.Token.AdminToken) =>
      (
        (
          clusterSlug,
          interceptor: Interceptor
        ) =>
          SharedRoutesLogic.logicCreateInterceptor(token.organizationId, Right(token), clusterSlug, interceptor)
      )
  )

  /**
   * The path name picks the interceptor to change, and the UpdateInterceptor body carries the new
   * values.
   */
  val updateInterceptor: ZServerEndpoint[Env, Any] = public.interceptors.updateInterceptor.publicApi(
    (token: domain.auth.ApiCaller.Token.AdminToken) =>
      (
        (
          clusterSlug,
          name: String,
          interceptor: UpdateInterceptor
        ) =>
          SharedRoutesLogic
            .logicUpdateInterceptor(token.organizationId, Right(token), clusterSlug, name, interceptor)
      )
  )

  val deleteInterceptor: ZServerEndpoint[Env, Any] = public.interceptors.deleteInterceptor.publicApi(
    (token: domain.auth.ApiCaller.Token.AdminToken) =>
      (
        (
          clusterSlug,
          name: String
        ) => SharedRoutesLogic.logicDeleteInterceptor(token.organizationId, Right(token), clusterSlug, name)
      )
  )

  /**
   * widen[Env] lifts each endpoint's environment type to Env so all six share one element type in
   * the list.
   */
  val endpoints: List[ZServerEndpoint[Env, Any]] = List(
    listInterceptors.widen[Env],
    listPlugins.widen[Env],
    getPlugin.widen[Env],
    createInterceptor.widen[Env],
    updateInterceptor.widen[Env],
    deleteInterceptor.widen[Env]
  )
}
