package io.alrelin.admin.api.common.adapters

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.admin.api.common.dtos.AuthToken
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.values.Email
import zio.IO

/** Checks a bearer token against the user tokens and admin tokens stored in `cdk_admin`. */
trait AuthenticationChecker {

  /** A user token gives the user, an admin token the organization's admin caller; anything else fails. */
  def checkApiCaller(token: NonEmptyString): IO[ErrorInfo, ApiCaller]

  /** Only a user token passes. */
  def checkUser(token: AuthToken): IO[ErrorInfo, Email]
}
