/*
 * Resolves a bearer token to an ApiCaller by querying the user-token table and the admin-token
 * table in one database run, and prefers a user match. A user row also needs a valid email. Every
 * failure to resolve a token is a 401 with the same title. checkUser builds on checkApiCaller and
 * keeps only user callers.
 */
package io.alrelin.admin.api.common.adapters

import doobie.implicits.*
import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.admin.api.common.dtos.AuthToken
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.database.schemas.AdminDataSource
import io.alrelin.db.DoobieUtils
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio.{IO, URLayer, ZIO}

/** Looks the token up in `cdk_admin.user_tokens`, then in `cdk_admin.admin_tokens`. */
final class PostgresAuthenticationChecker(val database: Database) extends AuthenticationChecker with DoobieUtils {

  private val unauthorized = ErrorInfo.Unauthorized("Invalid token")

  override def checkApiCaller(token: NonEmptyString): IO[ErrorInfo, ApiCaller] =
    run {
      for {
        // Both lookups always run. If the same token is in both tables, the user row wins in the
        // match below.
        user <- sql"select organization_id, user_email from cdk_admin.user_tokens where token = ${token.value}"
          .query[(Int, String)]
          .option
        admin <- sql"select organization_id, name from cdk_admin.admin_tokens where token = ${token.value}"
          .query[(Int, String)]
          .option
      } yield (user, admin)
    }.flatMap {
      // A stored email that fails Email.make is refused as an invalid token, not raised as a
      // server error.
      case (Some((org, email)), _) =>
        ZIO
          .fromEither(Email.make(email).toEither)
          .mapBoth(_ => unauthorized, ApiCaller.User(_, OrganizationId.wrap(org)))
      case (None, Some((org, name))) => ZIO.succeed(ApiCaller.Token.AdminToken(OrganizationId.wrap(org), name))
      case (None, None)              => ZIO.fail(unauthorized)
    }

  override def checkUser(token: AuthToken): IO[ErrorInfo, Email] =
    checkApiCaller(token.value).flatMap {
      case user: ApiCaller.User => ZIO.succeed(user.userEmail)
      // An admin token is refused here with 401, not 403.
      case _                    => ZIO.fail(ErrorInfo.Unauthorized("Only a user token is accepted"))
    }
}

object PostgresAuthenticationChecker {
  val layer: URLayer[AdminDataSource, AuthenticationChecker] =
    DoobieUtils.buildLayer((_: AdminDataSource).datasource)(new PostgresAuthenticationChecker(_))
}
