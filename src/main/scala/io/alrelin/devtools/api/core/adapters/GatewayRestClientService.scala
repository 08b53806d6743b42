/*
 * Defines the client contract for a gateway's admin API: reading its version, listing interceptors
 * and plugins, and creating, updating or deleting interceptors by name. Each call is a ZIO effect
 * that fails with a Throwable. The companion holds the error types that implementations fail with,
 * and a decoder for the gateway's JSON error payload.
 */
package io.alrelin.devtools.api.core.adapters

import io.circe.Decoder
import io.circe.derivation.ConfiguredDecoder
import io.alrelin.devtools.api.core.model.gateway.Interceptor
import io.alrelin.devtools.api.core.model.gateway.PluginWithReadme
import io.alrelin.devtools.api.core.model.gateway.UpdateInterceptor
import sttp.model.StatusCode
import zio.ZIO

trait GatewayRestClientService {
  def getGatewayInfo: zio.Task[String]

  def listInterceptors: ZIO[Any, Throwable, Set[Interceptor]]
  def listPlugins: ZIO[Any, Throwable, Set[PluginWithReadme]]

  def createInterceptor(interceptor: Interceptor): ZIO[Any, Throwable, Unit]

  def updateInterceptor(
      name: String,
      interceptor: UpdateInterceptor
  ): ZIO[Any, Throwable, Unit]

  def deleteInterceptor(name: String): ZIO[Any, Throwable, Unit]
}

object GatewayRestClientService {
  /**
   * Default circe derivation settings, which must be in scope for the configured decoder
   * derivation below.
   */
  private given io.circe.derivation.Configuration = io.circe.derivation.Configuration.default
  final case class ConflictName(name: String)
      extends Throwable(s"An interceptor with the name $name already exists")
  final case class NotFound(name: String) extends Throwable(s"Interceptor with the name $name does not exist")
  final case class ErrorOnGateway(code: StatusCode, message: String)
      extends Throwable(s"receive code $code with $message")
  final case class UnexpectedErrorCode(code: StatusCode) extends Throwable(s"Unexpected error code $code")

  /**
   * Shape of a JSON error body from the gateway; only its message field is read.
   */
  final case class GatewayError(message: String)

  implicit val errorDecoder: Decoder[GatewayError] = ConfiguredDecoder.derived[GatewayError]
}
