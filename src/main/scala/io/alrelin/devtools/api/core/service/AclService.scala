/*
 * Defines the operations for reading and changing a broker's ACLs and the errors they can fail
 * with. Each operation takes the broker connection parameters on every call and fails only with
 * the sealed Error type from the companion object. Every error extends ConsoleError with a kind, a
 * title and a message. The delete and create error families fix their own title and turn an
 * optional cause into an Option.
 */
package io.alrelin.devtools.api.core.service

import io.alrelin.devtools.api.common.model.BrokerConnectionParams
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.core.model.acl.{AclBinding, AclPrincipal, AllAclForPrincipal}
import io.alrelin.devtools.api.core.service.AclService.Error
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import zio.IO
import zio.prelude.NonEmptySet

trait AclService {
  /**
   * Curried so the topic can be fixed first and the connection parameters supplied later; the
   * result is a List, unlike the Set the other lookups return.
   */
  def aclForTopic(topicName: TopicName)(
    brokerConnectionParams: BrokerConnectionParams
  ): IO[Error, List[AclBinding]]

  def allAcl(brokerConnectionParams: BrokerConnectionParams): IO[Error, Set[AclBinding]]

  /** Create the acls given by parameters
    *
    * @return
    *   The successfully created acls
    */
  def createAcls(
    brokerConnectionParams: BrokerConnectionParams,
    acls: NonEmptySet[AclBinding]
  ): IO[Error, NonEmptySet[AclBinding]]

  /** Fails with an Error if any error occurs, including if an acl to delete does not exist or could not be deleted
    */
  def deleteAcls(brokerConnectionParams: BrokerConnectionParams, acls: NonEmptySet[AclBinding]): IO[Error, Unit]

  def aclForPrincipal(
    brokerConnectionParams: BrokerConnectionParams,
    aclPrincipal: AclPrincipal
  ): IO[Error, Set[AclBinding]]

  /**
   * In AclServiceLive this reconciles the principal's ACLs with the given ones: it creates the
   * missing bindings and deletes the existing bindings that were not asked for.
   */
  def setAclForPrincipal(
    brokerConnectionParams: BrokerConnectionParams,
    allAclForPrincipal: AllAclForPrincipal
  ): IO[Error, Unit]
}

object AclService {
  /**
   * The cause defaults to None, so errors built without one carry no underlying throwable.
   */
  sealed abstract class Error(
    kind: ConsoleErrorKind,
    title: String,
    message: String,
    cause: Option[Throwable] = None
  ) extends ConsoleError(kind, title, message, cause)

  case object SecurityNotEnabledOnServer
      extends Error(
        kind = ConsoleErrorKind.ExternalError,
        title = "Security disabled",
        message = "No security enable on cluster therefore we can't fetch acl"
      )

  /**
   * The cause defaults to null and is wrapped with Option(cause), so a subclass that passes no
   * cause ends up with None rather than Some(null).
   */
  sealed abstract class DeleteAclsError(
    kind: ConsoleErrorKind,
    message: String,
    cause: Throwable = null
  ) extends Error(
      kind = kind,
      title = "Error while deleting ACLs",
      message = message,
      cause = Option(cause)
    )

  object DeleteAclsError {
    final case class FailedToDeleteAcl(acl: AclBinding, errorCause: Throwable)
        extends DeleteAclsError(
          kind = ConsoleErrorKind.ExternalError,
          message = s"Failed to delete the following acl: $acl",
          cause = errorCause
        )

    /**
     * No cause is passed, so this error reports kind NotFound with an empty cause.
     */
    final case class AclNotFoundWhileDeleting(acl: AclBinding)
        extends DeleteAclsError(
          kind = ConsoleErrorKind.NotFound,
          message = s"The following ACL was not found during its deletion: $acl"
        )
  }

  sealed abstract class CreateAclsError(
    kind: ConsoleErrorKind,
    message: String,
    cause: Throwable = null
  ) extends Error(
      kind = kind,
      title = "Error while creating ACL",
      message = message,
      cause = Option(cause)
    )

  object CreateAclsError {
    /**
     * The message joins every binding with ", ", so a set of two bindings a and b reads "Failed to
     * create the following acls: a, b".
     */
    final case class FailedToCreateAcls(acls: NonEmptySet[AclBinding], errorCause: Throwable)
        extends CreateAclsError(
          kind = ConsoleErrorKind.ExternalError,
          message = s"Failed to create the following acls: ${acls.toSet.mkString(", ")}",
          cause = errorCause
        )
  }
}
