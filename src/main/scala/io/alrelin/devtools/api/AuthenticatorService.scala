/*
 * Declares two ways to turn a request into an authenticated User, from HTTP headers or from a
 * websocket input value, failing with UnauthorizedError.
 */
package io.alrelin.devtools.api

import caliban.InputValue
import io.alrelin.core.domain.auth.ApiCaller.User
import io.alrelin.devtools.api.gql.ErrorInfo.UnauthorizedError
import sttp.model.Header
import zio.IO

trait AuthenticatorService {
    def fromHttpHeaders(request: List[Header]): IO[UnauthorizedError, User]
    def fromWebsocketRequest(inputValue: InputValue): IO[UnauthorizedError, User]
}
