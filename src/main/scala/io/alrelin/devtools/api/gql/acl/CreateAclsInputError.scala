/*
 * Defines the rejections for ACL-creation input: each case builds a detail text that the sealed
 * base wraps, under one shared title, in a PublicErrorMessage for DevtoolsError.
 */
package io.alrelin.devtools.api.gql.acl

import io.alrelin.devtools.api.core.model.{DevtoolsError, PublicErrorMessage}
import io.alrelin.devtools.api.core.model.acl.{AclOperation, ResourceType}

/**
 * The cause defaults to null, and no case below passes one.
 */
sealed abstract class CreateAclsInputError(message: String, cause: Throwable = null)
    extends DevtoolsError(
      PublicErrorMessage("Invalid input for creating ACL", message),
      cause
    )

object CreateAclsInputError {
  final case class PrincipalInputError(message: String)
      extends CreateAclsInputError(
        s"Invalid value for principal: $message"
      )

  final case class HostInputError(message: String)
      extends CreateAclsInputError(
        s"Invalid value for host: $message"
      )

  final case class ResourceNameInputError(message: String)
      extends CreateAclsInputError(
        s"Invalid value for resource name: $message"
      )

  /**
   * Passes the message through unchanged, with no field prefix like the cases above.
   */
  final case class InvalidInputError(message: String) extends CreateAclsInputError(message)

  /**
   * Keeps the rejected pair as fields, but neither appears in the message text.
   */
  final case class InvalidCustomAcl(
      resourceType: ResourceType.ResourceTypeForResourcePattern,
      operation: AclOperation.AclOperationForAccessControlEntry
  ) extends CreateAclsInputError(
        s"The custom ACL has a wrong combination resource / operation"
      )
}
