/*
 * Builds the API's HTTP surface: one Caliban GraphQL schema made from several feature schemas,
 * served through tapir as HTTP and websocket endpoints, plus two lists of REST endpoints, one
 * internal and one public. A GraphQL request flows through the wrapped `api`, then an interpreter
 * whose errors `withErrorCodeExtensions` rewrites, then the endpoints from `graphqlEndpoint`. On
 * the HTTP path, request headers are first turned into a memoized user lookup stored in the
 * session, and any security check is left to the GraphQL layer. The type aliases fix the
 * environment and the `ErrorInfo` error type that the resolver effects share.
 */
package io.alrelin.devtools.api

import caliban.ResponseValue.ObjectValue
import caliban.{
  CalibanError,
  Configurator,
  GraphQL,
  GraphQLInterpreter,
  GraphQLRequest,
  GraphQLResponse,
  ResponseValue
}
import caliban.Value
import caliban.interop.tapir.{HttpInterpreter, StreamConstructor}
import caliban.wrappers.Wrapper.OverallWrapper
import caliban.wrappers.Wrappers
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.devtools.api.core.adapters.KafkaClientFactory
import io.alrelin.devtools.api.gql._
import io.alrelin.devtools.api.rest.{RestApi, accounts, connectors, consumergroups, plugins, schemaregistries, topics}
import io.alrelin.devtools.api.utils.CalibanUtils
import sttp.capabilities.WebSockets
import sttp.capabilities.zio.ZioStreams
import sttp.tapir.server.ServerEndpoint
import io.alrelin.devtools.api.common.types.common.EnableGraphQLIntrospection
import zio._
import zio.stream.ZStream

object Server {

  // Handy type aliases to have all services accessible in the environment
  type Session     = SessionService
  type Permissions = PlatformPermissionService
  type Metrics     = zio.metrics.connectors.prometheus.PrometheusPublisher

  type Services = ClustersGraphQL.Env
    with TagGraphQL.Env
    with AppConfigurationGraphQL.Env
    with GeneratedDataGraphQL.Env
    with KafkaConnectGraphQL.Env
    with SchemaRegistryGraphQL.Env
    with RestApi.Env

  type ApiEnv = Permissions
  type SecureEnv = ApiEnv with Session
  type AppEnv = SecureEnv
    with AuthenticatorService
    with Metrics
    with Services
    with RestApi.Env

  /**
   * Failures typed as `ErrorInfo` reach `withErrorCodeExtensions` as the inner throwable of an
   * `ExecutionError`, which is how their code and title get into the response extensions.
   */
  type ApiTask[+A]                     = ZIO[ApiEnv, ErrorInfo, A]
  type ApiRIO[-R, +A]                  = ZIO[R with ApiEnv, ErrorInfo, A]
  type ApiStream[-R, +A]               = ZStream[R with ApiEnv, ErrorInfo, A]
  type SecureTask[+A]                  = ZIO[SecureEnv, ErrorInfo, A]
  type SecureRequest[R, +A]            = ZIO[R with SecureEnv, ErrorInfo, A]
  type SecureStream[R, +A]             = ZStream[R with SecureEnv, ErrorInfo, A]

  /**
   * The feature schemas are merged with `|+|`, then wrapped. Queries selecting more than 200
   * fields or nesting deeper than 30 levels are rejected before they run. A running query is cut
   * off after 3 minutes, and any query slower than 500 ms is logged.
   */
  val api: GraphQL[AppEnv] =
    (ClustersGraphQL.api |+| SchemaRegistryGraphQL.api |+| KafkaConnectGraphQL.api |+| GeneratedDataGraphQL.api |+| DocumentationGraphQL.api |+| TagGraphQL.api |+| AppConfigurationGraphQL.api) @@
      Wrappers.maxFields(200) @@ // query analyzer that limit query fields
      Wrappers.maxDepth(30) @@ // query analyzer that limit query depth
      Wrappers.timeout(3.minutes) @@ // wrapper that will timeout the query after 3 minutes
      logSlowQueries(500.millis) @@ // wrapper that will log slow queries
      logErrors @@ CalibanUtils.onZioThreadPool // wrapper that logs errors

  /**
   * Same construction as `graphqlEndpoints`, but the result is typed as plain tapir
   * `ServerEndpoint`s, using a type lambda for the effect, and the environment is any `E` that
   * provides the introspection flag.
   */
  def graphqlEndpoints2[E <: EnableGraphQLIntrospection] : ZIO[E, CalibanError.ValidationError, List[ServerEndpoint[WebSockets with ZioStreams, ({ type lambda[x] = RIO[AppEnv, x] })#lambda]]] = for {
    enableGraphQLIntrospection <- ZIO.service[EnableGraphQLIntrospection]
    graphqlEndpoints <- api
      .interpreter
      .map(withErrorCodeExtensions)
      .map(graphqlEndpoint(_, enableGraphQLIntrospection))
  } yield graphqlEndpoints

  import sttp.tapir.ztapir._

  /**
   * Reads the introspection flag from the environment and builds the interpreter, which fails with
   * a `ValidationError` if the merged schema is invalid. It then rewrites the interpreter's errors
   * and returns the endpoint list with the websocket endpoint first.
   */
  def graphqlEndpoints : ZIO[EnableGraphQLIntrospection, CalibanError.ValidationError, List[ZServerEndpoint[AppEnv, ZioStreams with WebSockets]]] = for {
    enableGraphQLIntrospection <- ZIO.service[EnableGraphQLIntrospection]
    graphqlEndpoints <- api
      .interpreter
      .map(withErrorCodeExtensions)
      .map(graphqlEndpoint(_, enableGraphQLIntrospection))
  } yield graphqlEndpoints

  /**
   * Logs at debug level only, with the elapsed time and the full query text, so slow queries stay
   * hidden unless debug logging is on.
   */
  private def logSlowQueries(duration: Duration) =
    Wrappers.onSlowQueries[Any](duration)((time, query) =>
      ZIO.logDebug(s"Slow query took ${time.render}:\n$query")
    )

  /**
   * Works on the whole request. Errors raised inside response streams surface only while the
   * stream is consumed, after this wrapper has returned, so those streams get their own logging
   * hook. Errors already present in the response are logged together as a single warning, one line
   * per stack entry.
   */
  lazy val logErrors: OverallWrapper[Any] =
    new OverallWrapper[Any] {
      def wrap[R1 <: Any](
                           process: GraphQLRequest => ZIO[R1, Nothing, GraphQLResponse[CalibanError]]
                         ): GraphQLRequest => ZIO[R1, Nothing, GraphQLResponse[CalibanError]] =
        request =>
          process(request)
            .map(g => g.copy(data = logErrorOnStream(g.data)))
            .tap(g =>
              ZIO.when(g.errors.nonEmpty)(
                ZIO.logWarning(g.errors.flatMap(prettyStackStrace).mkString("", "\n", "\n"))
            ))

      // Attaches a warning log to every stream nested in the response
      private def logErrorOnStream(response: ResponseValue): ResponseValue = {
        // Rebuilds the response tree. Lists and object fields are walked recursively, each stream
        // gets a `tapError` log, and scalar `Value`s come back unchanged. For example, an object
        // whose field holds a list of two streams comes back with both streams wrapped.
        def rec(responseValue: ResponseValue): ResponseValue =
          responseValue match {
            case ResponseValue.StreamValue(stream) =>
              ResponseValue.StreamValue(
                stream.tapError(error => ZIO.logWarningCause("Error on response stream", Cause.fail(error)))
              )
            case ResponseValue.ListValue(values) =>
              ResponseValue.ListValue(values.map(rec))
            case ObjectValue(fields) =>
              ObjectValue(fields.map { case (name, value) => name -> rec(value) })
            case value: Value => value
          }

        rec(response)
      }

      // Flattens a throwable and its chain of causes into lines. For each throwable it emits its
      // `toString`, then one tab-indented "at" line per stack frame. It stops when `getCause`
      // returns null.
      private def prettyStackStrace(t: Throwable): Chunk[String] = {
        def go(acc: Chunk[String], t: Throwable): Chunk[String] =
          if (t eq null) acc
          else {
            val s = t.toString
            go(
              acc ++ (s +: Chunk.fromArray(t.getStackTrace).map(e => s"\tat ${e.toString}")),
              t.getCause
            )
          }

        // The seed entry is an empty string, so when the lines are joined with newlines each error
        // starts on a fresh line after a blank one. An error with one frame whose cause has one
        // frame gives "", err, "\tat f1", cause, "\tat f2".
        go(Chunk(""), t)
      }
  }

  /**
   * Every error gets a cleaned message and extensions with a code and title. The cases are tried
   * in order, so the `ErrorInfo` case must stay above the general `ExecutionError` case; otherwise
   * application codes would be replaced by EXECUTION_ERROR.
   */
  private[api] def withErrorCodeExtensions[R](
                                  graphQLInterpreter: GraphQLInterpreter[R, CalibanError]
                                ): GraphQLInterpreter[R, CalibanError] =
    graphQLInterpreter.mapError {
      case error @ CalibanError.ExecutionError(_, _, _, Some(errorInfo: ErrorInfo), _) =>
        error.copy(
          msg = ErrorHandler.replaceUselessCalibanMessage(error.msg),
          extensions = ErrorHandler.extensions(
            errorInfo.errorCode,
            errorInfo.title,
            Some(errorInfo.msgWithHelp),
            errorInfo.cause
          )
        )

      // This is the fallback for execution errors without an `ErrorInfo`. The detail is the inner
      // throwable's message, and it is None when there is no inner throwable.
      case error: CalibanError.ExecutionError =>
        error.copy(
          msg = ErrorHandler.replaceUselessCalibanMessage(error.msg),
          extensions = ErrorHandler.extensions(
            "EXECUTION_ERROR",
            "Unexpected error",
            error.innerThrowable.map(_.getMessage),
            error.innerThrowable
          )
        )

      // Validation errors carry a fixed code and title but no detail and no cause.
      case error: CalibanError.ValidationError =>
        error.copy(
          msg = ErrorHandler.replaceUselessCalibanMessage(error.msg),
          extensions = ErrorHandler.extensions("VALIDATION_ERROR", "Validation error", None, None)
        )

      case error: CalibanError.ParsingError =>
        error.copy(
          msg = ErrorHandler.replaceUselessCalibanMessage(error.msg),
          extensions = ErrorHandler.extensions(
            "PARSING_ERROR",
            "Parsing error",
            error.innerThrowable.map(_.getMessage),
            error.innerThrowable
          )
        )
  }

  private def graphqlEndpoint(
                       interpreter: GraphQLInterpreter[AppEnv, CalibanError],
                       enableIntrospection: EnableGraphQLIntrospection
                     ): List[ServerEndpoint[ZioStreams with WebSockets, RIO[AppEnv, *]]] = {

    // Mounts the Caliban endpoint under api/graphql and adds request headers as an extra security
    // input. The authentication effect is memoized, so it runs at most once per request and only
    // if something asks for the user. It always returns `Right`, so no request is rejected at this
    // stage.
    def prependAuth(calibanEndpoint: ServerEndpoint[ZioStreams with WebSockets, RIO[AppEnv, *]]) = {
      calibanEndpoint.prependSecurityIn(endpoint.in("api").in("graphql").input)
        .prependSecurity(sttp.tapir.ztapir.headers, emptyOutput)(
          headers =>
            for {
              lazyUser <- ZIO
                .serviceWithZIO[AuthenticatorService](_.fromHttpHeaders(headers).memoize)
              _ <- ZIO.serviceWithZIO[Session](_.set(lazyUser))
            } yield Right(()) // no security logic done in tapir, will be done at the graphql level
        )
    }

    // Each HTTP endpoint produced by Caliban's tapir interop is wrapped by `prependAuth`, and each
    // uses the same introspection setting.
    val mutationAndRequestCalibanEndpoint =
      HttpInterpreter(interpreter)
        .configure(Configurator.setEnableIntrospection(enableIntrospection))
        .serverEndpoints[AppEnv, ZioStreams](ZioStreams)(StreamConstructor.zioStreams)
        .map(prependAuth)

    // The websocket endpoint is mounted under ws/graphql. It gets only the path prefix, not the
    // header hook from `prependAuth`.
    val websocketEndpoint = SessionService.WebSockets
      .makeWebSocketInterpreter(interpreter, enableIntrospection)
      .serverEndpoint[AppEnv]
      .prependSecurityIn(endpoint.in("ws").in("graphql").input)

    websocketEndpoint :: mutationAndRequestCalibanEndpoint
  }

  /**
   * Concatenates the internal route lists of every REST module. `widen[R]` lifts each list's
   * environment to the shared `R`, so they can be combined into one list.
   */
  def internalRestApiEndpoint[
    R <:
      accounts.Routes.Env
      with topics.Routes.Env
      with consumergroups.Routes.Env
      with KafkaClientFactory
      with CertificateRepository
      with connectors.Routes.Env
      with schemaregistries.ShemaRegistryRoutes.Env
      with plugins.Routes.Env
    ]: List[ZServerEndpoint[R, ZioStreams with WebSockets]] = {
    io.alrelin.devtools.api.rest.accounts.Routes.endpoints.map(_.widen[R]) ++
      io.alrelin.devtools.api.rest.acl.Routes.endpoints.map(_.widen[R]) ++
      io.alrelin.devtools.api.rest.interceptors.Routes.endpoints.map(_.widen[R]) ++
      io.alrelin.devtools.api.rest.topics.Routes.endpoints.map(_.widen[R]) ++
      io.alrelin.devtools.api.rest.schemaregistries.ShemaRegistryRoutes.endpoints.map(_.widen[R]) ++
      io.alrelin.devtools.api.rest.consumergroups.Routes.endpoints.map(_.widen[R]) ++
      io.alrelin.devtools.api.rest.ksqldbs.Routes.endpoints.map(_.widen[R]) ++
      io.alrelin.devtools.api.rest.connectors.Routes.endpoints.map(_.widen[R]) ++
      io.alrelin.devtools.api.rest.plugins.Routes.endpoints.map(_.widen[R])
  }

  /**
   * These are the public routes. The capability here is `ZioStreams` only, so none of these
   * endpoints can use websockets.
   */
  def publicRestApiEndpoint[R <:
    accounts.PublicApiRoutes.Env
      with topics.PublicApiRoutes.Env
      with consumergroups.Routes.Env
      with KafkaClientFactory
      with CertificateRepository
    ]: List[ZServerEndpoint[R, ZioStreams]] = {
    io.alrelin.devtools.api.rest.accounts.PublicApiRoutes.endpoints.map(_.widen[R]) ++
      io.alrelin.devtools.api.rest.acl.PublicApiRoutes.endpoints.map(_.widen[R]) ++
      io.alrelin.devtools.api.rest.interceptors.PublicApiRoutes.endpoints.map(_.widen[R]) ++
      io.alrelin.devtools.api.rest.topics.PublicApiRoutes.endpoints.map(_.widen[R]) ++
      io.alrelin.devtools.api.rest.consumergroups.PublicApiRoutes.endpoints.map(_.widen[R]) ++
      io.alrelin.devtools.api.rest.ksqldbs.PublicApiRoutes.endpoints.map(_.widen[R])
  }
}
