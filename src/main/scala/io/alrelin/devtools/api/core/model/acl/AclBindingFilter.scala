/*
 * Models a Kafka ACL binding filter with validated domain types and converts it to and from the
 * zio-kafka admin filter types. Each toKafka builds the zio-kafka value from its parts and cannot
 * fail. The companion constructors go the other way and return Option, so a binding filter is
 * built only when its resource name, principal and host all pass validation.
 */
package io.alrelin.devtools.api.core.model.acl

final case class AclBindingFilter(
  patternFilter: ResourcePatternFilter,
  entryFilter: AccessControlEntryFilter
) {
  def toKafka: zio.kafka.admin.acl.AclBindingFilter =
    zio.kafka.admin.acl.AclBindingFilter(patternFilter.toKafka, entryFilter.toKafka)

}

object AclBindingFilter {
  def fromJava(aclBindingFilter: zio.kafka.admin.acl.AclBindingFilter): Option[AclBindingFilter] =
    for {
      // The for-comprehension stops at the first None, so the entry filter is not converted when
      // the pattern filter is invalid.
      resourcePattern <- ResourcePatternFilter.fromKafka(aclBindingFilter.patternFilter)
      entryFilter     <- AccessControlEntryFilter.fromKafka(aclBindingFilter.entryFilter)
    } yield AclBindingFilter(resourcePattern, entryFilter)
}

final case class ResourcePatternFilter(
  resourceType: ResourceType,
  name: ResourceName,
  patternType: PatternType
) {
  def toKafka: zio.kafka.admin.resource.ResourcePatternFilter =
    zio.kafka.admin.resource.ResourcePatternFilter(resourceType.toKafka, name, patternType.toKafka)

}

object ResourcePatternFilter {
  def fromKafka(resourcePatternFilter: zio.kafka.admin.resource.ResourcePatternFilter): Option[ResourcePatternFilter] =
    for {
      // A resource name that is not a valid ResourceName yields None
      name          <- ResourceName.make(resourcePatternFilter.name).toOption
      // Resource type and pattern type are bound with = rather than <-, so they cannot make the
      // result None; only the name can.
      resourceType = ResourceType.fromKafka(resourcePatternFilter.resourceType)
      patternFilter = PatternType.fromKafka(resourcePatternFilter.patternType)
    } yield ResourcePatternFilter(resourceType, name, patternFilter)
}

final case class AccessControlEntryFilter(
  principal: AclPrincipal,
  host: AclHost,
  operation: AclOperation,
  permissionType: AclPermissionType
) {
  def toKafka: zio.kafka.admin.acl.AccessControlEntryFilter =
    zio.kafka.admin.acl.AccessControlEntryFilter(
      principal.toJavaString,
      host,
      operation.toKafka,
      permissionType.toKafka
    )

}

object AccessControlEntryFilter {
  def fromKafka(accessControlEntryFilter: zio.kafka.admin.acl.AccessControlEntryFilter): Option[AccessControlEntryFilter] =
    for {
      // A principal string that fails to parse yields None before the host is checked.
      principal <- AclPrincipal.fromJavaString(accessControlEntryFilter.principal).toOption
      // A host that is not a valid AclHost yields None
      host <- AclHost.make(accessControlEntryFilter.host).toOption
      // As with the resource pattern, operation and permission type never cause None.
      operation      = AclOperation.fromKafka(accessControlEntryFilter.operation)
      permissionType = AclPermissionType.fromKafka(accessControlEntryFilter.permissionType)
    } yield AccessControlEntryFilter(principal, host, operation, permissionType)
}
