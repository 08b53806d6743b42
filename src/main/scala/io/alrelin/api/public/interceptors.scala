/*
 * Declares the tapir endpoints for a gateway cluster's version, interceptors and plugins, all
 * under clusters/{clusterSlug}. Interceptors are created from a full body, and they are patched or
 * deleted by name.
 */
package io.alrelin.api.public

import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.devtools.api.core.model.gateway.{Interceptor, Plugin, PluginWithReadme, UpdateInterceptor}
import sttp.tapir.*
import sttp.tapir.json.circe.*

/** Interceptors and plugins of a gateway cluster. */
object interceptors {
  private val cluster      = endpoint.errorOut(ErrorInfo.output).in("clusters" / path[ClusterSlug]("clusterSlug"))
  private val interceptors = cluster.in("interceptors")

  val getGatewayInfo: PublicEndpoint[ClusterSlug, ErrorInfo, String, Any] =
    // The version is returned as a plain-text body, not JSON.
    cluster.get.in("gateway" / "version").out(stringBody)

  val listInterceptors: PublicEndpoint[ClusterSlug, ErrorInfo, Set[Interceptor], Any] =
    interceptors.get.out(jsonBody[Set[Interceptor]])

  val listPlugins: PublicEndpoint[ClusterSlug, ErrorInfo, Set[Plugin], Any] =
    cluster.get.in("plugins").out(jsonBody[Set[Plugin]])

  val getPlugin: PublicEndpoint[(ClusterSlug, String), ErrorInfo, PluginWithReadme, Any] =
    cluster.get.in("plugins" / path[String]("pluginId")).out(jsonBody[PluginWithReadme])

  val createInterceptor: PublicEndpoint[(ClusterSlug, Interceptor), ErrorInfo, Unit, Any] =
    interceptors.post.in(jsonBody[Interceptor])

  val updateInterceptor: PublicEndpoint[(ClusterSlug, String, UpdateInterceptor), ErrorInfo, Unit, Any] =
    // PATCH takes the name from the path and only the changes from the UpdateInterceptor body, so
    // the inputs are (ClusterSlug, name, body) in that order.
    interceptors.patch.in(path[String]("name")).in(jsonBody[UpdateInterceptor])

  val deleteInterceptor: PublicEndpoint[(ClusterSlug, String), ErrorInfo, Unit, Any] =
    interceptors.delete.in(path[String]("name"))
}
