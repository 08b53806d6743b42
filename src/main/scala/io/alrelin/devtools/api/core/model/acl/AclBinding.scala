/*
 * Models Kafka ACL bindings for the GraphQL API and converts them to and from zio-kafka's admin
 * types. A binding pairs a resource pattern with an access control entry. Their enum fields use
 * narrowed types that leave out filter-only values. fromKafka checks those cases plus the name,
 * principal and host assertions, and returns a Failure instead of throwing. toKafka and toFilter
 * go the other way, and Caliban schemas and argument builders are derived for every model.
 */
package io.alrelin.devtools.api.core.model.acl

import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.devtools.api.core.model.acl.AclOperation.AclOperationForAccessControlEntry
import io.alrelin.devtools.api.core.model.acl.AclPermissionType.AclPermissionTypeForAccessControlEntry
import io.alrelin.devtools.api.core.model.acl.PatternType.PatternTypeForResourcePattern
import io.alrelin.devtools.api.core.model.acl.ResourceType.ResourceTypeForResourcePattern

import scala.util.{Failure, Success, Try}

/** A principal in Kafka's `Type:name` form, e.g. `User:alice`. */
final case class AclPrincipal(principalType: AclPrincipalType, name: AclPrincipalName) {
  /**
   * fromJavaString splits on the first colon only, so a name that itself contains colons survives
   * the round trip.
   */
  def toJavaString: String = s"$principalType:$name"
}

object AclPrincipal {
  def fromJavaString(principal: String): Try[AclPrincipal] =
    // The limit of 2 splits only on the first colon, so `User:CN=a:b` gives type `User` and name
    // `CN=a:b`. A string with no colon gives one element and reaches the failure case.
    principal.split(":", 2) match {
      // Only the type is checked; the name goes through `wrap`, which runs no assertion.
      case Array(principalType, name) =>
        AclPrincipalType
          .make(principalType)
          .toEither
          .fold(
            errors => Failure(new IllegalArgumentException(s"Invalid principal type in $principal: ${errors.mkString(", ")}")),
            t => Success(AclPrincipal(t, AclPrincipalName.wrap(name)))
          )
      case _ => Failure(new IllegalArgumentException(s"Expected a principal of the form Type:name, got $principal"))
    }

  given schema: Schema[Any, AclPrincipal]  = Schema.gen
  given argBuilder: ArgBuilder[AclPrincipal] = ArgBuilder.gen
}

final case class ResourcePattern(
    resourceType: ResourceTypeForResourcePattern,
    name: ResourceName,
    patternType: PatternTypeForResourcePattern
) {
  def toKafka: zio.kafka.admin.resource.ResourcePattern =
    zio.kafka.admin.resource.ResourcePattern(resourceType.toKafka, name, patternType.toKafka)

  /**
   * Copies the same three values into a filter, so it selects exactly this pattern.
   */
  def toFilter: ResourcePatternFilter = ResourcePatternFilter(resourceType, name, patternType)
}

object ResourcePattern {
  /** Fails on the filter-only values (Any, Match) and on an empty name. */
  def fromKafka(pattern: zio.kafka.admin.resource.ResourcePattern): Try[ResourcePattern] =
    (ResourceType.fromKafka(pattern.resourceType), PatternType.fromKafka(pattern.patternType)) match {
      // Both typed patterns must match. A filter-only value from either conversion falls to the
      // failure case.
      case (resourceType: ResourceTypeForResourcePattern, patternType: PatternTypeForResourcePattern) =>
        // `make` gathers every assertion error, and they are joined with commas into the message.
        ResourceName
          .make(pattern.name)
          .toEither
          .fold(
            errors => Failure(new IllegalArgumentException(s"Invalid resource name: ${errors.mkString(", ")}")),
            name => Success(ResourcePattern(resourceType, name, patternType))
          )
      case _ => Failure(new IllegalArgumentException(s"Not a resource pattern of an ACL: $pattern"))
    }

  given schema: Schema[Any, ResourcePattern]  = Schema.gen
  given argBuilder: ArgBuilder[ResourcePattern] = ArgBuilder.gen
}

final case class AccessControlEntry(
    principal: AclPrincipal,
    host: AclHost,
    operation: AclOperationForAccessControlEntry,
    permissionType: AclPermissionTypeForAccessControlEntry
) {
  def toKafka: zio.kafka.admin.acl.AccessControlEntry =
    // The principal is sent in its `Type:name` string form; the host is passed as it is.
    zio.kafka.admin.acl.AccessControlEntry(principal.toJavaString, host, operation.toKafka, permissionType.toKafka)

  def toFilter: AccessControlEntryFilter = AccessControlEntryFilter(principal, host, operation, permissionType)
}

object AccessControlEntry {
  /** Fails on the filter-only values (Any) and on an unparsable principal or host. */
  def fromKafka(entry: zio.kafka.admin.acl.AccessControlEntry): Try[AccessControlEntry] =
    // The comprehension stops at the first Failure, so a bad principal is reported before the
    // host, operation or permission are checked.
    for {
      principal <- AclPrincipal.fromJavaString(entry.principal)
      host <- AclHost
                .make(entry.host)
                .toEither
                .fold(errors => Failure(new IllegalArgumentException(s"Invalid host: ${errors.mkString(", ")}")), Success(_))
      // Operation and permission are matched together, so a filter-only value in either one is
      // rejected by the single fallback case.
      result <- (AclOperation.fromKafka(entry.operation), AclPermissionType.fromKafka(entry.permissionType)) match {
                  case (operation: AclOperationForAccessControlEntry, permission: AclPermissionTypeForAccessControlEntry) =>
                    Success(AccessControlEntry(principal, host, operation, permission))
                  case _ => Failure(new IllegalArgumentException(s"Not an access control entry of an ACL: $entry"))
                }
    } yield result

  given schema: Schema[Any, AccessControlEntry]  = Schema.gen
  given argBuilder: ArgBuilder[AccessControlEntry] = ArgBuilder.gen
}

final case class AclBinding(pattern: ResourcePattern, entry: AccessControlEntry) {
  def toKafka: zio.kafka.admin.acl.AclBinding = zio.kafka.admin.acl.AclBinding(pattern.toKafka, entry.toKafka)

  /** The filter that matches exactly this binding. */
  def toFilter: AclBindingFilter = AclBindingFilter(pattern.toFilter, entry.toFilter)
}

object AclBinding {
  /**
   * The pattern is converted before the entry, and the first Failure is returned.
   */
  def fromKafka(aclBinding: zio.kafka.admin.acl.AclBinding): Try[AclBinding] =
    for {
      pattern <- ResourcePattern.fromKafka(aclBinding.pattern)
      entry   <- AccessControlEntry.fromKafka(aclBinding.entry)
    } yield AclBinding(pattern, entry)

  def fromJava(aclBinding: org.apache.kafka.common.acl.AclBinding): Try[AclBinding] =
    // Wraps the Java binding in zio-kafka's type first, so both entry points run the same checks.
    fromKafka(zio.kafka.admin.acl.AclBinding(aclBinding))

  given schema: Schema[Any, AclBinding]  = Schema.gen
  given argBuilder: ArgBuilder[AclBinding] = ArgBuilder.gen
}

/** The ACLs a principal should have: one line per resource pattern and host, with a permission per operation. */
final case class AllAclForPrincipal(aclPrincipal: AclPrincipal, acls: List[AllAclForPrincipal.AclLine])

object AllAclForPrincipal {
  /**
   * Keys are unique in a map, so each operation has at most one permission per line.
   */
  final case class AclLine(
      pattern: ResourcePattern,
      host: AclHost,
      operationStates: Map[AclOperationForAccessControlEntry, AclPermissionTypeForAccessControlEntry]
  )
}
