/*
 * Mirrors the config value types of Kafka's admin client as an enumeratum enum, so config entries
 * read from Kafka can be converted with from and exposed through a Caliban GraphQL schema; the
 * sealed trait at the end is the entry type that every case object extends.
 */
package io.alrelin.devtools.api.core.model

import caliban.schema.Schema
import enumeratum.{Enum, EnumEntry}
import org.apache.kafka.clients.admin.ConfigEntry

object ConfigType extends Enum[ConfigType] {
  /**
   * Maps each of the ten Kafka constants to the case object of the same name; a constant not
   * listed here would fail with a MatchError.
   */
  def from(configType: ConfigEntry.ConfigType): ConfigType = configType match {
    case ConfigEntry.ConfigType.UNKNOWN  => UNKNOWN
    case ConfigEntry.ConfigType.BOOLEAN  => BOOLEAN
    case ConfigEntry.ConfigType.STRING   => STRING
    case ConfigEntry.ConfigType.INT      => INT
    case ConfigEntry.ConfigType.SHORT    => SHORT
    case ConfigEntry.ConfigType.LONG     => LONG
    case ConfigEntry.ConfigType.DOUBLE   => DOUBLE
    case ConfigEntry.ConfigType.LIST     => LIST
    case ConfigEntry.ConfigType.CLASS    => CLASS
    case ConfigEntry.ConfigType.PASSWORD => PASSWORD
  }

  case object UNKNOWN  extends ConfigType
  case object BOOLEAN  extends ConfigType
  case object STRING   extends ConfigType
  case object INT      extends ConfigType
  case object SHORT    extends ConfigType
  case object LONG     extends ConfigType
  case object DOUBLE   extends ConfigType
  case object LIST     extends ConfigType
  case object CLASS    extends ConfigType
  case object PASSWORD extends ConfigType

  /**
   * findValues gathers the case objects declared in this object, in declaration order, so values
   * starts with UNKNOWN.
   */
  override val values: IndexedSeq[ConfigType] = findValues

  /**
   * Auto-derivation renders this sealed trait of case objects as a GraphQL enum named after the
   * case objects.
   */
  given schema: Schema[Any, ConfigType] = Schema.Auto.derived
}

sealed trait ConfigType extends EnumEntry
