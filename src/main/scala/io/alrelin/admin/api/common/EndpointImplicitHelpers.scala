/*
 * Adds a bearer-token security stage to public tapir endpoints. AuthenticationChecker resolves the
 * token to an ApiCaller, and the caller is then narrowed to the kind the endpoint accepts. Only
 * after that does the endpoint logic run, with that caller and the decoded input. A missing or
 * empty token fails with 401, and a caller of the wrong kind fails with 403.
 */
package io.alrelin.admin.api.common

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.core.domain.auth.ApiCaller
import sttp.tapir.*
import sttp.tapir.ztapir.*
import zio.ZIO

/** Binds an endpoint to its logic behind a bearer token checked by AuthenticationChecker. */
object EndpointImplicitHelpers {

  extension [I, O, C](endpoint: PublicEndpoint[I, ErrorInfo, O, C]) {

    /** Only user tokens pass. */
    def internalApi[R](logic: ApiCaller.User => I => ZIO[R, ErrorInfo, O]): ZServerEndpoint[R & AuthenticationChecker, C] =
      secured(caller =>
        caller match {
          case user: ApiCaller.User => ZIO.succeed(user)
          case _                    => ZIO.fail(ErrorInfo.Forbidden("This endpoint needs a user token"))
        }
      ).serverLogic[R](user => input => logic(user)(input))

    /** Only admin tokens pass. */
    def publicApi[R](logic: ApiCaller.Token.AdminToken => I => ZIO[R, ErrorInfo, O]): ZServerEndpoint[R & AuthenticationChecker, C] =
      secured(caller =>
        caller match {
          case token: ApiCaller.Token.AdminToken => ZIO.succeed(token)
          case _                                 => ZIO.fail(ErrorInfo.Forbidden("This endpoint needs an admin token"))
        }
      ).serverLogic[R](token => input => logic(token)(input))

    /**
     * Both entry points share this stage. An empty bearer string is refused before any lookup, so
     * the checker only sees non-empty tokens. A checker failure passes through unchanged, and
     * select runs only when the check succeeds.
     */
    private def secured[U](select: ApiCaller => zio.IO[ErrorInfo, U]) =
      endpoint
        .securityIn(auth.bearer[String]())
        .zServerSecurityLogic[AuthenticationChecker, U](token =>
          NonEmptyString.from(token) match {
            case Left(_)      => ZIO.fail(ErrorInfo.Unauthorized("Missing token"))
            case Right(value) => ZIO.serviceWithZIO[AuthenticationChecker](_.checkApiCaller(value)).flatMap(select)
          }
        )
  }
}
