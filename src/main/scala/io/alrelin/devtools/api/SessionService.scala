package io.alrelin.devtools.api

import caliban._
import caliban.interop.tapir.WebSocketInterpreter
import caliban.ws.WebSocketHooks
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.devtools.api.common.types.common.EnableGraphQLIntrospection
import io.alrelin.devtools.api.gql.ErrorInfo
import sttp.tapir.json.circe._
import zio._

/** Holds the current user information.
  */
trait SessionService {

  /** The logged user for this particular request.
    * For websocket, in needs to be set first.
    */
  def currentUser: IO[ErrorInfo.UnauthorizedError, ApiCaller.User]

  /** Internal (protected).
    * Should be called by the Websocket init, if we want to use the current user.
    */
  protected[api] def set(lazyUser: IO[ErrorInfo.UnauthorizedError, ApiCaller.User]): UIO[Unit]
}

object SessionService {

  /** Create an implementation containing a FiberRef that holds the current user. This way, it is only accessible
    * from within requests.
    */
  private[api] def httpSessionService: URIO[Scope, SessionService] =
    for {
      // The default fails, so currentUser is unauthorized until set has been called on this fiber.
      fiberRef <- FiberRef.make[IO[ErrorInfo.UnauthorizedError, ApiCaller.User]](
                    ZIO.fail(ErrorInfo.UnauthorizedError())
                  )
    } yield new SessionService {
      override protected[api] def set(lazyUser: IO[ErrorInfo.UnauthorizedError, ApiCaller.User]): UIO[Unit] =
        fiberRef.set(lazyUser)

      // Each call runs the stored effect again; only a memoized effect, as the websocket stores,
      // avoids repeating authentication.
      override def currentUser: IO[ErrorInfo.UnauthorizedError, ApiCaller.User] = fiberRef.get.flatten
    }

  /**
   * Scoped because creating the FiberRef needs a Scope.
   */
  val http = ZLayer.scoped[Any](httpSessionService)

  object WebSockets {
    def makeWebSocketInterpreter[R <: AuthenticatorService](
        interpreter: GraphQLInterpreter[R, CalibanError],
        enableIntrospection: EnableGraphQLIntrospection
    ) = {
      val webSocketHooks: WebSocketHooks[R with AuthenticatorService with Server.Session, ErrorInfo.UnauthorizedError] =
        WebSocketHooks.init[R with AuthenticatorService with Server.Session, ErrorInfo.UnauthorizedError] { (input: InputValue) =>
          for {
            // Memoized and not run here, so authentication runs at most once per connection, on
            // the first currentUser read. Its failure shows up there, not at init.
            lazyUser <- ZIO.serviceWithZIO[AuthenticatorService](_.fromWebsocketRequest(input).memoize)
            _        <- ZIO.serviceWithZIO[SessionService](_.set(lazyUser))
          } yield ()
        }
      WebSocketInterpreter(
        interpreter,
        webSocketHooks = webSocketHooks
      ).configure(Configurator.setEnableIntrospection(enableIntrospection))
    }
  }
}
