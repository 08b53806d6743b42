/*
 * Implements the gateway client over HTTP with sttp. Every request goes to the configured base URL
 * with basic authentication from the same config. Read calls decode the JSON body into wrapper
 * types from the companion and unwrap the set or version. Write calls check the status code and
 * map failures to the error types of GatewayRestClientService. Interceptor paths are scoped to the
 * configured virtual cluster.
 */
package io.alrelin.devtools.api.core.adapters

import io.circe.Decoder
import io.circe.derivation.ConfiguredDecoder
import io.circe.derivation.ConfiguredEncoder
import io.alrelin.consoleplus.model.KafkaFlavor
import io.alrelin.devtools.api.core.adapters.GatewayRestClientService.ConflictName
import io.alrelin.devtools.api.core.adapters.GatewayRestClientService.ErrorOnGateway
import io.alrelin.devtools.api.core.adapters.GatewayRestClientService.GatewayError
import io.alrelin.devtools.api.core.adapters.GatewayRestClientService.NotFound
import io.alrelin.devtools.api.core.adapters.GatewayRestClientService.UnexpectedErrorCode
import io.alrelin.devtools.api.core.adapters.GatewayRestClientServiceLive._
import io.alrelin.devtools.api.core.model.gateway.Interceptor
import io.alrelin.devtools.api.core.model.gateway.PluginWithReadme
import io.alrelin.devtools.api.core.model.gateway.UpdateInterceptor
import io.circe.Json
import io.circe.parser._
import sttp.client3._
import sttp.client3.circe._
import sttp.model.StatusCode
import zio.Task
import zio.ZIO

class GatewayRestClientServiceLive(backend: SttpBackend[Task, Any], config: KafkaFlavor.Gateway)
    extends GatewayRestClientService {

  /**
   * Collapses either side of a response body into one string; each call site maps the Left to an
   * error message first.
   */
  private def eitherToString(either: Either[String, String]): String = either.fold(identity, identity)

  /**
   * Reads the health endpoint and reports the build version. getRight makes the effect fail,
   * rather than yield a Left, when the response is an error or does not decode. This is the only
   * call that logs a warning on failure before passing the error on.
   */
  override def getGatewayInfo: zio.Task[String] = basicRequest
    .get(uri"${config.url}/health")
    .auth
    .basic(config.user, config.password)
    .response(asJson[GetHealthResponse].getRight)
    .send(backend)
    .flatMap[Any, Throwable, Response[GetHealthResponse]] { r =>
      if (r.code.isSuccess) ZIO.succeed(r) else ZIO.fail(UnexpectedErrorCode(r.code))
    }
    .map(_.body.version)
    .tapError(e => ZIO.logWarning(s"Error while getting gateway info: $e"))

  /**
   * Duplicate interceptors in the response collapse into the decoded Set.
   */
  override def listInterceptors: ZIO[Any, Throwable, Set[Interceptor]] =
    basicRequest
      .get(uri"${config.url}/admin/interceptors/v1/vcluster/${config.virtualCluster}/interceptors")
      .auth
      .basic(config.user, config.password)
      .response(asJson[GetInterceptorsResponse].getRight)
      .send(backend)
      .flatMap[Any, Throwable, Response[GetInterceptorsResponse]] { r =>
        if (r.code.isSuccess) ZIO.succeed(r) else ZIO.fail(UnexpectedErrorCode(r.code))
      }
      .map(_.body.interceptors)

  override def listPlugins: ZIO[Any, Throwable, Set[PluginWithReadme]] =
    basicRequest
      .get(uri"${config.url}/admin/plugins/v1/extended")
      .auth
      .basic(config.user, config.password)
      .response(asJson[GetPluginsResponse].getRight)
      .send(backend)
      .flatMap[Any, Throwable, Response[GetPluginsResponse]] { r =>
        if (r.code.isSuccess) ZIO.succeed(r) else ZIO.fail(UnexpectedErrorCode(r.code))
      }
      .map(_.body.plugins)

  /**
   * Posts the interceptor with its name in the path; the JSON body leaves the name out and carries
   * only plugin class, priority and config.
   */
  override def createInterceptor(interceptor: Interceptor): ZIO[Any, Throwable, Unit] =
    basicRequest
      .post(
        uri"${config.url}/admin/interceptors/v1/vcluster/${config.virtualCluster}/interceptor/${interceptor.name}"
      )
      .auth
      .basic(config.user, config.password)
      .body(CreateInterceptor.fromInterceptor(interceptor))
      .send(backend)
      .flatMap[Any, Throwable, Unit] {
        // Cases are tried in order: success first, then 409 becomes ConflictName, and any other
        // status becomes ErrorOnGateway with the parsed body. For example, a 400 with body
        // {"message":"bad config"} fails with message bad config, while a plain text body is kept
        // as is.
        _ match {
          case r if r.code.isSuccess                => ZIO.unit
          case Response(_, StatusCode.Conflict, _, _, _, _) =>
            ZIO.fail(ConflictName(interceptor.name))
          case r =>
            val bodyMessage = eitherToString(r.body.left.map(parseErrorMessage))
            ZIO.fail(ErrorOnGateway(r.code, bodyMessage))
        }
      }

  override def updateInterceptor(
      name: String,
      interceptor: UpdateInterceptor
  ): ZIO[Any, Throwable, Unit] =
    basicRequest
      .put(uri"${config.url}/admin/interceptors/v1/vcluster/${config.virtualCluster}/interceptor/$name")
      .auth
      .basic(config.user, config.password)
      .body(interceptor)
      .send(backend)
      .flatMap[Any, Throwable, Unit] {
        // Same shape as createInterceptor, except that a 404 maps to NotFound for the given name.
        _ match {
          case r if r.code.isSuccess                => ZIO.unit
          case Response(_, StatusCode.NotFound, _, _, _, _) => ZIO.fail(NotFound(name))
          case r                                    =>
            val bodyMessage = eitherToString(r.body.left.map(parseErrorMessage))
            ZIO.fail(ErrorOnGateway(r.code, bodyMessage))
        }
      }

  override def deleteInterceptor(
      name: String
  ): ZIO[Any, Throwable, Unit] = basicRequest
    .delete(uri"${config.url}/admin/interceptors/v1/vcluster/${config.virtualCluster}/interceptor/$name")
    .auth
    .basic(config.user, config.password)
    .send(backend)
    .flatMap[Any, Throwable, Unit] {
      // Unlike create and update, statuses other than 404 drop the body and report only the code.
      case r if r.code.isSuccess                        => ZIO.unit
      case Response(_, StatusCode.NotFound, _, _, _, _) => ZIO.fail(NotFound(name))
      case r                                            => ZIO.fail(UnexpectedErrorCode(r.code))
    }

  // Falls back to the raw body when it is not a gateway error payload
  private def parseErrorMessage(body: String): String =
    // A parse failure and a decode failure both fall through to getOrElse, so any non-JSON or
    // differently shaped body is returned unchanged.
    parse(body)
      .flatMap(_.as[GatewayError])
      .map(_.message)
      .getOrElse(body)
}

object GatewayRestClientServiceLive {
  /**
   * Default derivation settings, required in scope by each configured decoder and encoder derived
   * below.
   */
  private given io.circe.derivation.Configuration = io.circe.derivation.Configuration.default
  final case class GetInterceptorsResponse(interceptors: Set[Interceptor])
  object GetInterceptorsResponse {
    implicit val decoder: Decoder[GetInterceptorsResponse] =
      ConfiguredDecoder.derived[GetInterceptorsResponse]
  }

  final case class GetHealthResponse(status: String, checks: List[HealthCheck], outcome: String) {
    /**
     * Takes the first check whose id is buildInfo and returns its version; with no such check or
     * absent data the result is n/a.
     */
    def version: String = checks
      .find(_.id == "buildInfo")
      .flatMap(_.data.map(_.version))
      .getOrElse("n/a")

  }
  final case class HealthCheck(id: String, status: String, data: Option[HealthCheckData])
  final case class HealthCheckData(version: String, time: String, commit: String)

  object GetHealthResponse {
    /**
     * The data and check decoders are defined here so the derived GetHealthResponse decoder can
     * find them for its nested fields.
     */
    implicit val decoderData: Decoder[HealthCheckData] = ConfiguredDecoder.derived[HealthCheckData]
    implicit val decoder: Decoder[HealthCheck]         = ConfiguredDecoder.derived[HealthCheck]
    implicit val decoderResponse: Decoder[GetHealthResponse] =
      ConfiguredDecoder.derived[GetHealthResponse]
  }

  final case class GetPluginsResponse(plugins: Set[PluginWithReadme])
  object GetPluginsResponse {
    implicit val decoder: Decoder[GetPluginsResponse] =
      ConfiguredDecoder.derived[GetPluginsResponse]
  }

  final case class CreateInterceptor(pluginClass: String, priority: Int, config: Json)

  object CreateInterceptor {
    def fromInterceptor(interceptor: Interceptor): CreateInterceptor =
      CreateInterceptor(
        pluginClass = interceptor.pluginClass,
        priority = interceptor.priority,
        config = interceptor.config
      )
    /**
     * Encodes the request body with the field names as declared: pluginClass, priority and config.
     */
    implicit val encoder: io.circe.Encoder[CreateInterceptor] =
      ConfiguredEncoder.derived[CreateInterceptor]
  }
}
