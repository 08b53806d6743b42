/*
 * Exposes the custom deserializer list as an internal API endpoint. Its handler ignores both the
 * caller and the request input and delegates to SharedRoutesLogic.listDeserializers, and endpoints
 * collects the route for registration.
 */
package io.alrelin.devtools.api.rest.plugins

import io.alrelin.admin.api.common.SegmentInterceptorService
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.api.public.plugins
import io.alrelin.admin.api.common.EndpointImplicitHelpers.*
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.plugins.PluginsService
import sttp.capabilities.zio.ZioStreams
import sttp.tapir.ztapir.ZServerEndpoint

object Routes {

  /**
   * The ZIO environment that the endpoints in this object are typed against.
   */
  type Env = AuthenticationChecker
    & PlatformPermissionService
    & PluginsService
    & SegmentInterceptorService

  val listCustomDeserializers: ZServerEndpoint[Env, Any] =
    plugins.listCustomDeserializersEndpoint
      .internalApi(_ => _ => SharedRoutesLogic.listDeserializers())

  val endpoints: List[ZServerEndpoint[Env, ZioStreams]] = List(listCustomDeserializers)
}
