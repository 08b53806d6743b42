/*
 * Models a Kafka ACL permission type as a two-level enumeration and converts it to and from both
 * the Kafka Java client enum and the zio-kafka enum. The inner
 * AclPermissionTypeForAccessControlEntry subset holds Unknown, Deny and Allow, while Any is a
 * direct member of the outer enum. Circe and Tapir codecs come from the outer object's mixins, but
 * GraphQL schema and argument builders are derived only for the inner subset.
 */
package io.alrelin.devtools.api.core.model.acl

import caliban.schema.Schema
import enumeratum.CirceEnum
import enumeratum.{Enum, EnumEntry}
import org.apache.kafka.common.acl.AclPermissionType as JavaAclPermissionType
import caliban.schema.ArgBuilder
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum
import zio.kafka.admin.acl.AclPermissionType as ZioAclPermissionType

case object AclPermissionType extends Enum[AclPermissionType] with CirceEnum[AclPermissionType] with TapirCodecEnumeratum:
  /**
   * Being a subtype of the outer trait lets a value typed on the subset be passed wherever any
   * permission type is accepted.
   */
  sealed trait AclPermissionTypeForAccessControlEntry extends AclPermissionType with EnumEntry

  case object AclPermissionTypeForAccessControlEntry extends Enum[AclPermissionTypeForAccessControlEntry]:
    case object Unknown extends AclPermissionTypeForAccessControlEntry
    case object Deny    extends AclPermissionTypeForAccessControlEntry
    case object Allow   extends AclPermissionTypeForAccessControlEntry

    /**
     * Gives the inner enum its own three-value listing for its own lookups and derivations.
     */
    override val values: IndexedSeq[AclPermissionTypeForAccessControlEntry] = findValues

    /**
     * Derived automatically over the sealed subset, so adding an entry changes the GraphQL type.
     */
    given schema: Schema[Any, AclPermissionTypeForAccessControlEntry] = Schema.Auto.derived[AclPermissionTypeForAccessControlEntry]

    given builder: ArgBuilder[AclPermissionTypeForAccessControlEntry] = ArgBuilder.Auto.derived[AclPermissionTypeForAccessControlEntry]

  /**
   * Lies outside the inner subset, so a parameter typed on that subset cannot receive Any.
   */
  case object Any extends AclPermissionType

  /**
   * Java ANY maps to the outer Any, and each of the other three maps to the same-named inner
   * entry.
   */
  def fromJava(javaAclPermissionType: JavaAclPermissionType): AclPermissionType =
    javaAclPermissionType match
      case JavaAclPermissionType.UNKNOWN => AclPermissionTypeForAccessControlEntry.Unknown
      case JavaAclPermissionType.ANY     => AclPermissionType.Any
      case JavaAclPermissionType.DENY    => AclPermissionTypeForAccessControlEntry.Deny
      case JavaAclPermissionType.ALLOW   => AclPermissionTypeForAccessControlEntry.Allow

  def fromKafka(aclPermissionType: ZioAclPermissionType): AclPermissionType =
    aclPermissionType match
      case ZioAclPermissionType.Unknown => AclPermissionTypeForAccessControlEntry.Unknown
      case ZioAclPermissionType.Any     => AclPermissionType.Any
      case ZioAclPermissionType.Deny    => AclPermissionTypeForAccessControlEntry.Deny
      case ZioAclPermissionType.Allow   => AclPermissionTypeForAccessControlEntry.Allow

  /**
   * Inverse of fromJava, so fromJava(toJava(x)) returns x; the match over the sealed hierarchy
   * covers all four values.
   */
  def toJava(aclPermissionType: AclPermissionType): JavaAclPermissionType =
    aclPermissionType match
      case AclPermissionTypeForAccessControlEntry.Unknown => JavaAclPermissionType.UNKNOWN
      case AclPermissionTypeForAccessControlEntry.Deny    => JavaAclPermissionType.DENY
      case AclPermissionTypeForAccessControlEntry.Allow   => JavaAclPermissionType.ALLOW
      case AclPermissionType.Any                          => JavaAclPermissionType.ANY

  /**
   * Written as an extension so callers can write perm.toKafka; it mirrors fromKafka case by case.
   */
  extension (aclPermissionType: AclPermissionType) def toKafka: ZioAclPermissionType =
    aclPermissionType match
      case AclPermissionTypeForAccessControlEntry.Unknown => ZioAclPermissionType.Unknown
      case AclPermissionTypeForAccessControlEntry.Deny    => ZioAclPermissionType.Deny
      case AclPermissionTypeForAccessControlEntry.Allow   => ZioAclPermissionType.Allow
      case AclPermissionType.Any                          => ZioAclPermissionType.Any

  override val values: IndexedSeq[AclPermissionType] = findValues

/**
 * CanEqual allows == and pattern matching between values under strict equality.
 */
sealed trait AclPermissionType extends EnumEntry derives CanEqual
