/*
 * Validated string subtypes and string-coded enums for Aiven service-account names and ACL
 * entries. Regex assertions gate construction of each subtype, and the enums' lowercase entry
 * names are what the Circe codecs read and write.
 */
package io.alrelin.devtools.api.common.types

import enumeratum._
import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.Assertion._
import zio.prelude.Subtype

object aiven {
  object AivenSAUsername extends Subtype[String] with ExtendedSub[String] {
    /**
     * Inline so zio-prelude can check literals at compile time; the whole value must be non-empty
     * letters, digits, hyphen, dot or underscore.
     */
    override inline def assertion =
      matches("^[a-zA-Z0-9\\-\\._]+$")
  }
  type AivenSAUsername = AivenSAUsername.Type

  object AivenSAUsernamePattern extends Subtype[String] with ExtendedSub[String] {
    /**
     * Also allows * and ?, so "svc-*" passes here but not as an AivenSAUsername.
     */
    override inline def assertion =
      matches("^[a-zA-Z0-9\\-\\._\\*\\?]+$")
  }
  type AivenSAUsernamePattern = AivenSAUsernamePattern.Type

  /**
   * Entry names become "read", "write", "readwrite" and "admin".
   */
  sealed trait AivenAclPermission extends EnumEntry with EnumEntry.Lowercase
  object AivenAclPermission extends Enum[AivenAclPermission] with CirceEnum[AivenAclPermission] {
    case object Read             extends AivenAclPermission
    case object Write            extends AivenAclPermission
    case object ReadWrite        extends AivenAclPermission
    case object Admin            extends AivenAclPermission

    override def values: IndexedSeq[AivenAclPermission] = findValues
  }

  /**
   * The mixins compose, so SchemaRegistryRead encodes as "schema_registry_read".
   */
  sealed trait AivenSchemaRegistryAclPermission extends EnumEntry with EnumEntry.Snakecase with EnumEntry.Lowercase
  object AivenSchemaRegistryAclPermission
      extends Enum[AivenSchemaRegistryAclPermission]
      with CirceEnum[AivenSchemaRegistryAclPermission] {
    case object SchemaRegistryRead  extends AivenSchemaRegistryAclPermission
    case object SchemaRegistryWrite extends AivenSchemaRegistryAclPermission

    override def values: IndexedSeq[AivenSchemaRegistryAclPermission] = findValues
  }

  object AivenAclResource extends Subtype[String] with ExtendedSub[String] {
    override inline def assertion =
      // Same character set as AivenSAUsernamePattern, so "orders.*" is accepted.
      matches("^[a-zA-Z0-9\\-\\._\\*\\?]+$")
  }
  type AivenAclResource = AivenAclResource.Type

  object AivenSRAclResource extends Subtype[String] with ExtendedSub[String] {
    override inline def assertion =
      matches("^Config:|Subject:[a-zA-Z0-9\\-\\._\\*\\?]+$")
  }
  type AivenSRAclResource = AivenSRAclResource.Type
}
