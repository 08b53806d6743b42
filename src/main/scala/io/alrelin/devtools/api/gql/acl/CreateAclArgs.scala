/*
 * Reads the GraphQL arguments for creating a single ACL and turns them into a domain AclBinding.
 * Caliban derives the schema and argument builder, so the case class is built straight from the
 * request. toAcl first checks that the operation suits the resource type. It then converts the
 * principal, host and resource name through CreateAclsUtils and builds the resource pattern and
 * access-control entry. The first step that fails stops the chain, and its RuntimeException comes
 * back as a Left.
 */
package io.alrelin.devtools.api.gql.acl

import caliban.schema.Schema.auto.*
import caliban.schema.{ArgBuilder, Schema}
import cats.implicits.catsSyntaxOptionId
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.*
import io.alrelin.devtools.api.core.model.acl.*
import io.alrelin.devtools.api.core.model.acl.AclOperation.AclOperationForAccessControlEntry
import io.alrelin.devtools.api.core.model.acl.AclPermissionType.AclPermissionTypeForAccessControlEntry
import io.alrelin.devtools.api.core.model.acl.PatternType.PatternTypeForResourcePattern
import io.alrelin.devtools.api.core.model.acl.ResourceType.ResourceTypeForResourcePattern

/**
 * principal, host and resourceName stay raw strings here; toAcl parses them, so no instance is
 * checked until toAcl is called.
 */
final case class CreateAclArgs(
    clusterId: ClusterId,
    principal: String,
    host: String,
    resourceType: ResourceTypeForResourcePattern,
    resourceName: String,
    patternType: PatternTypeForResourcePattern,
    operation: AclOperationForAccessControlEntry,
    permissionType: AclPermissionTypeForAccessControlEntry
) derives Schema.SemiAuto, ArgBuilder {
  /**
   * Acts as an allow-list of operation per resource type, where each case lists the operations
   * accepted for one resource type. For example, Group with Read matches a case and gives
   * Right(()), while Group with Write matches none and gives Left(InvalidCustomAcl(Group, Write)).
   * To permit a new pair, add the operation to that type's alternatives.
   */
  private def validateArgsConsistency: Either[RuntimeException, Unit] =
    (resourceType, operation) match {
      case (
            ResourceType.ResourceTypeForResourcePattern.Topic,
            AclOperation.AclOperationForAccessControlEntry.All |
            AclOperation.AclOperationForAccessControlEntry.Alter |
            AclOperation.AclOperationForAccessControlEntry.AlterConfigs |
            AclOperation.AclOperationForAccessControlEntry.Create |
            AclOperation.AclOperationForAccessControlEntry.Delete |
            AclOperation.AclOperationForAccessControlEntry.DescribeConfigs |
            AclOperation.AclOperationForAccessControlEntry.Describe |
            AclOperation.AclOperationForAccessControlEntry.Read |
            AclOperation.AclOperationForAccessControlEntry.Write
          ) =>
        Right(())
      case (
            ResourceType.ResourceTypeForResourcePattern.Group,
            AclOperation.AclOperationForAccessControlEntry.All |
            AclOperation.AclOperationForAccessControlEntry.Delete |
            AclOperation.AclOperationForAccessControlEntry.Describe |
            AclOperation.AclOperationForAccessControlEntry.Read
          ) =>
        Right(())
      case (
            ResourceType.ResourceTypeForResourcePattern.Cluster,
            AclOperation.AclOperationForAccessControlEntry.All |
            AclOperation.AclOperationForAccessControlEntry.Alter |
            AclOperation.AclOperationForAccessControlEntry.AlterConfigs |
            AclOperation.AclOperationForAccessControlEntry.ClusterAction |
            AclOperation.AclOperationForAccessControlEntry.Create |
            AclOperation.AclOperationForAccessControlEntry.Describe |
            AclOperation.AclOperationForAccessControlEntry.DescribeConfigs |
            AclOperation.AclOperationForAccessControlEntry.IdempotentWrite
          ) =>
        Right(())
      case (
            ResourceType.ResourceTypeForResourcePattern.TransactionalId,
            AclOperation.AclOperationForAccessControlEntry.All |
            AclOperation.AclOperationForAccessControlEntry.Describe |
            AclOperation.AclOperationForAccessControlEntry.Write
          ) =>
        Right(())
      case (
            ResourceType.ResourceTypeForResourcePattern.DelegationToken,
            (AclOperation.AclOperationForAccessControlEntry.All | AclOperation.AclOperationForAccessControlEntry.Describe)
          ) =>
        // DelegationToken is the narrowest case, accepting only All or Describe.
        Right(())
      // any other resource type / operation combination is rejected
      case (pattern, entry) => Left(CreateAclsInputError.InvalidCustomAcl(pattern, entry))
    }

  /**
   * The pair check runs first, so a mismatched resource type and operation is reported before any
   * string is parsed. The resource type is round-tripped through toKafka and
   * ResourceType.fromKafka and wrapped in Some, which gives resourceNameToCore the type it takes.
   */
  def toAcl: Either[RuntimeException, AclBinding] =
    for {
      _            <- validateArgsConsistency
      aclPrincipal <- CreateAclsUtils.principalToCore(principal)
      aclHost      <- CreateAclsUtils.hostToCore(host)
      aclResourceName <- CreateAclsUtils.resourceNameToCore(
        resourceName = resourceName,
        resourceType = ResourceType.fromKafka(resourceType.toKafka).some
      )
    } yield AclBinding(
      pattern = ResourcePattern(resourceType = resourceType, name = aclResourceName, patternType = patternType),
      entry = AccessControlEntry(
        principal = aclPrincipal,
        host = aclHost,
        operation = operation,
        permissionType = permissionType
      )
    )
}
