/*
 * Converts the raw string fields of an ACL-creation request into validated core ACL values,
 * wrapping each validation failure in a CreateAclsInputError variant. Empty strings become
 * wildcard values instead of errors. createAcl builds an AclBinding from the converted principal
 * and host plus an already-converted resource name, and stops at the first failure.
 */
package io.alrelin.devtools.api.gql.acl

import cats.implicits.catsSyntaxEither
import io.alrelin.devtools.api.core.model.acl._
import io.alrelin.devtools.api.gql.acl.CreateAclsInputError.HostInputError
import io.alrelin.devtools.api.gql.acl.CreateAclsInputError.PrincipalInputError
import io.alrelin.devtools.api.gql.acl.CreateAclsInputError.ResourceNameInputError

private[acl] object CreateAclsUtils {

  def principalToCore(principal: String): Either[CreateAclsInputError, AclPrincipal] =
    // An empty principal means any user rather than a parse error.
    if (principal == "") {
      Right(AclPrincipal(AclPrincipalType.user, AclPrincipalName.wildcard))
    } else if (principal.contains(":")) {
      AclPrincipal.fromJavaString(principal).toEither.leftMap(error => PrincipalInputError(error.getMessage))
    } else {
      // A name with no colon is taken as a user, so "alice" is parsed as "User:alice"; one with a
      // colon, such as "Group:x", is parsed unchanged.
      AclPrincipal.fromJavaString(s"User:$principal").toEither.leftMap(error => PrincipalInputError(error.getMessage))
    }

  def hostToCore(host: String): Either[CreateAclsInputError, AclHost] =
    if (host.isEmpty) {
      Right(AclHost.wildcard)
    } else {
      AclHost
        .make(host)
        .toEither
        .leftMap(errors => HostInputError(errors.toChunk.mkString(", ")))
    }

  def resourceNameToCore(
      resourceName: String,
      resourceType: Option[ResourceType] = None
  ): Either[CreateAclsInputError, ResourceName] =
    resourceType match {
      // For the Cluster type the given name is ignored, so even an empty name yields the cluster
      // name rather than the wildcard.
      case Some(ResourceType.ResourceTypeForResourcePattern.Cluster) => Right(ResourceName.kafkaCluster)
      case _ =>
        if (resourceName.isEmpty) {
          Right(ResourceName.wildcard)
        } else {
          ResourceName
            .make(resourceName)
            .toEither
            .leftMap(errors => ResourceNameInputError(errors.toChunk.mkString(", ")))
        }
    }

  def createAcl(
      principal: String,
      host: String,
      patternType: PatternTypeInput,
      resourceName: ResourceName,
      resourceType: ResourceType.ResourceTypeForResourcePattern,
      operation: AclOperation.AclOperationForAccessControlEntry,
      permissionType: AclPermissionType.AclPermissionTypeForAccessControlEntry
  ): Either[CreateAclsInputError, AclBinding] = {

    val aclPatternType: PatternType.PatternTypeForResourcePattern = patternType match {
      case PatternTypeInput.Literal  => PatternType.PatternTypeForResourcePattern.Literal
      case PatternTypeInput.Prefixed => PatternType.PatternTypeForResourcePattern.Prefixed
    }

    // Either short-circuits, so a bad principal returns its error without the host being checked.
    for {
      aclPrincipal <- principalToCore(principal)
      aclHost      <- hostToCore(host)
    } yield AclBinding(
      ResourcePattern(
        resourceType,
        resourceName,
        aclPatternType
      ),
      AccessControlEntry(
        aclPrincipal,
        aclHost,
        operation,
        permissionType
      )
    )
  }

}
