/*
 * Implements AuthenticatorService by taking a bearer token from either an HTTP authorization
 * header or the Authorization field of a websocket object value, then asking AuthenticationChecker
 * to validate it. A caller is accepted only when the checker returns it as ApiCaller.User; a
 * checker error or any other caller kind becomes UnauthorizedError. The companion supplies the
 * case-insensitive header lookup used by the header path and a layer that builds the service from
 * an AuthenticationChecker.
 */
package io.alrelin.devtools.api

import caliban.InputValue
import caliban.Value.StringValue
import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.devtools.api.gql.ErrorInfo.UnauthorizedError
import io.alrelin.devtools.api.AuthenticatorServiceLive.HeadersOps
import sttp.model.Header
import zio.{IO, URLayer, ZIO, ZLayer}

final class AuthenticatorServiceLive(authenticationChecker: AuthenticationChecker) extends AuthenticatorService {

    private val unauthorized: IO[UnauthorizedError, Nothing] = ZIO.fail(UnauthorizedError())

    override def fromHttpHeaders(headers: List[Header]): IO[UnauthorizedError, ApiCaller.User] =
        for {
            bearer <- headers.getValue("authorization") match {
                // The scheme is compared ignoring case, so "bearer abc" yields the token "abc"; a
                // value with no space or an empty token falls through to the failure.
                case Some(s"$authType $token") if authType.equalsIgnoreCase("bearer") && token.nonEmpty => ZIO.succeed(token)
                case _                                                                => unauthorized
            }
            // unsafeFrom cannot throw here because the guard above ensured a non-empty token;
            // checker errors become an UnauthorizedError with an empty message.
            caller <- authenticationChecker
                .checkApiCaller(NonEmptyString.unsafeFrom(bearer))
                .mapError(_ => UnauthorizedError(""))
                .collect(UnauthorizedError("ApiToken is not authorized for Gql")) { case u: ApiCaller.User => u }
        } yield caller

    override def fromWebsocketRequest(inputValue: InputValue): IO[UnauthorizedError, ApiCaller.User] =
        inputValue match {
            case InputValue.ObjectValue(fields) =>
                fields.get("Authorization") match {
                    // Unlike the header path, both the field name and the "Bearer " prefix are
                    // matched case-sensitively here.
                    case Some(StringValue(s"Bearer $raw")) if raw.nonEmpty =>
                        {
                            for {
                                caller <- authenticationChecker
                                    .checkApiCaller(NonEmptyString.unsafeFrom(raw))
                                    .mapError(_ => UnauthorizedError(""))
                                    .collect(UnauthorizedError("ApiToken is not authorized for Gql")) {
                                        case u: ApiCaller.User => u
                                    }
                            } yield caller
                        }
                    // An empty token is rejected like a missing one. Rejections are logged only at debug level, and the caller gets the same
                    // UnauthorizedError either way.
                    case Some(_) => ZIO.logDebug("authorization field is not string") *> unauthorized
                    case None    => ZIO.logDebug("Missing authorization field") *> unauthorized
                }
            case _ => ZIO.logDebug("Input value is not an object") *> unauthorized
        }

}

object AuthenticatorServiceLive {
    implicit class HeadersOps(private val headers: List[Header]) extends AnyVal {
        /**
         * Returns the value of the first header whose name matches ignoring case, or None when no
         * header matches.
         */
        def getValue(name: String): Option[String] =
            headers.find(_.name.equalsIgnoreCase(name)).map(_.value)
    }

    val layer: URLayer[AuthenticationChecker, AuthenticatorService] =
        ZLayer.fromFunction(new AuthenticatorServiceLive(_))

    val `X-Organization-Id`: String = "X-Organization-Id"

    val `X-Organization-Slug`: String = "X-Organization-Slug"
}
