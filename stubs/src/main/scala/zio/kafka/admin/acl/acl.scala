// Stand-in for zio-kafka's zio.kafka.admin.acl types (zio-kafka not served for Scala 3 here), converting to and from kafka-clients.
package zio.kafka.admin.acl

import org.apache.kafka.clients.admin.{
  CreateAclsOptions as JCreateAclsOptions,
  DeleteAclsOptions as JDeleteAclsOptions,
  DescribeAclsOptions as JDescribeAclsOptions
}
import org.apache.kafka.common.acl.{
  AccessControlEntry as JAccessControlEntry,
  AccessControlEntryFilter as JAccessControlEntryFilter,
  AclBinding as JAclBinding,
  AclBindingFilter as JAclBindingFilter,
  AclOperation as JAclOperation,
  AclPermissionType as JAclPermissionType
}
import zio.Duration
import zio.kafka.admin.resource.{ResourcePattern, ResourcePatternFilter}

enum AclOperation(val asJava: JAclOperation) {
  case Unknown         extends AclOperation(JAclOperation.UNKNOWN)
  case Any             extends AclOperation(JAclOperation.ANY)
  case All             extends AclOperation(JAclOperation.ALL)
  case Read            extends AclOperation(JAclOperation.READ)
  case Write           extends AclOperation(JAclOperation.WRITE)
  case Create          extends AclOperation(JAclOperation.CREATE)
  case Delete          extends AclOperation(JAclOperation.DELETE)
  case Alter           extends AclOperation(JAclOperation.ALTER)
  case Describe        extends AclOperation(JAclOperation.DESCRIBE)
  case ClusterAction   extends AclOperation(JAclOperation.CLUSTER_ACTION)
  case DescribeConfigs extends AclOperation(JAclOperation.DESCRIBE_CONFIGS)
  case AlterConfigs    extends AclOperation(JAclOperation.ALTER_CONFIGS)
  case IdempotentWrite extends AclOperation(JAclOperation.IDEMPOTENT_WRITE)
  case CreateTokens    extends AclOperation(JAclOperation.CREATE_TOKENS)
  case DescribeTokens  extends AclOperation(JAclOperation.DESCRIBE_TOKENS)
}

object AclOperation {
  def fromJava(j: JAclOperation): AclOperation = values.find(_.asJava == j).getOrElse(Unknown)
}

enum AclPermissionType(val asJava: JAclPermissionType) {
  case Unknown extends AclPermissionType(JAclPermissionType.UNKNOWN)
  case Any     extends AclPermissionType(JAclPermissionType.ANY)
  case Deny    extends AclPermissionType(JAclPermissionType.DENY)
  case Allow   extends AclPermissionType(JAclPermissionType.ALLOW)
}

object AclPermissionType {
  def fromJava(j: JAclPermissionType): AclPermissionType = values.find(_.asJava == j).getOrElse(Unknown)
}

final case class AccessControlEntry(principal: String, host: String, operation: AclOperation, permissionType: AclPermissionType) {
  def asJava: JAccessControlEntry = new JAccessControlEntry(principal, host, operation.asJava, permissionType.asJava)
}

object AccessControlEntry {
  def apply(j: JAccessControlEntry): AccessControlEntry =
    AccessControlEntry(j.principal(), j.host(), AclOperation.fromJava(j.operation()), AclPermissionType.fromJava(j.permissionType()))
}

/** A null principal or host matches any. */
final case class AccessControlEntryFilter(principal: String, host: String, operation: AclOperation, permissionType: AclPermissionType) {
  def asJava: JAccessControlEntryFilter = new JAccessControlEntryFilter(principal, host, operation.asJava, permissionType.asJava)
}

object AccessControlEntryFilter {
  def apply(j: JAccessControlEntryFilter): AccessControlEntryFilter =
    AccessControlEntryFilter(j.principal(), j.host(), AclOperation.fromJava(j.operation()), AclPermissionType.fromJava(j.permissionType()))
}

final case class AclBinding(pattern: ResourcePattern, entry: AccessControlEntry) {
  def asJava: JAclBinding = new JAclBinding(pattern.asJava, entry.asJava)
}

object AclBinding {
  def apply(j: JAclBinding): AclBinding = AclBinding(ResourcePattern(j.pattern()), AccessControlEntry(j.entry()))
}

final case class AclBindingFilter(patternFilter: ResourcePatternFilter, entryFilter: AccessControlEntryFilter) {
  def asJava: JAclBindingFilter = new JAclBindingFilter(patternFilter.asJava, entryFilter.asJava)
}

object AclBindingFilter {
  def apply(j: JAclBindingFilter): AclBindingFilter =
    AclBindingFilter(ResourcePatternFilter(j.patternFilter()), AccessControlEntryFilter(j.entryFilter()))
}

final case class CreateAclOptions(timeout: Option[Duration]) {
  def asJava: JCreateAclsOptions = {
    val opts = new JCreateAclsOptions()
    timeout.foreach(t => opts.timeoutMs(t.toMillis.toInt))
    opts
  }
}

final case class DeleteAclsOptions(timeout: Option[Duration]) {
  def asJava: JDeleteAclsOptions = {
    val opts = new JDeleteAclsOptions()
    timeout.foreach(t => opts.timeoutMs(t.toMillis.toInt))
    opts
  }
}

final case class DescribeAclOptions(timeout: Option[Duration]) {
  def asJava: JDescribeAclsOptions = {
    val opts = new JDescribeAclsOptions()
    timeout.foreach(t => opts.timeoutMs(t.toMillis.toInt))
    opts
  }
}
