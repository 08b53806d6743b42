/*
 * Mirrors Kafka's admin ConfigEntry.ConfigSource as an enumeratum enum so that config-source
 * values can appear in a Caliban GraphQL schema. The from method turns each Kafka constant into
 * the case object of the same name, documentation gives a readable description for each value, and
 * the implicit schema lets types holding a SourceConfig derive their GraphQL form.
 */
package io.alrelin.devtools.api.core.model

import caliban.schema.Schema
import enumeratum._
import org.apache.kafka.clients.admin.ConfigEntry.ConfigSource

sealed trait SourceConfig extends EnumEntry

object SourceConfig extends Enum[SourceConfig] {
  /**
   * findValues is an enumeratum macro that collects the case objects declared in this object, in
   * declaration order, at compile time.
   */
  override val values: IndexedSeq[SourceConfig] = findValues
  case object DYNAMIC_TOPIC_CONFIG          extends SourceConfig
  case object DYNAMIC_BROKER_LOGGER_CONFIG  extends SourceConfig
  case object DYNAMIC_BROKER_CONFIG         extends SourceConfig
  case object DYNAMIC_DEFAULT_BROKER_CONFIG extends SourceConfig
  case object STATIC_BROKER_CONFIG          extends SourceConfig
  case object DEFAULT_CONFIG                extends SourceConfig
  case object UNKNOWN                       extends SourceConfig

  /**
   * Maps one to one by name; a Kafka constant not listed here would throw a MatchError.
   */
  def from(configType: ConfigSource): SourceConfig = configType match {
    case ConfigSource.DYNAMIC_TOPIC_CONFIG          => DYNAMIC_TOPIC_CONFIG
    case ConfigSource.DYNAMIC_BROKER_LOGGER_CONFIG  => DYNAMIC_BROKER_LOGGER_CONFIG
    case ConfigSource.DYNAMIC_BROKER_CONFIG         => DYNAMIC_BROKER_CONFIG
    case ConfigSource.DYNAMIC_DEFAULT_BROKER_CONFIG => DYNAMIC_DEFAULT_BROKER_CONFIG
    case ConfigSource.STATIC_BROKER_CONFIG          => STATIC_BROKER_CONFIG
    case ConfigSource.DEFAULT_CONFIG                => DEFAULT_CONFIG
    case ConfigSource.UNKNOWN                       => UNKNOWN
  }

  /**
   * Has an entry for each of the seven values, so a lookup by any SourceConfig finds a
   * description.
   */
  val documentation: Map[SourceConfig, String] = Map(
    DYNAMIC_TOPIC_CONFIG          -> "Dynamic topic config that is configured for a specific topic",
    DYNAMIC_BROKER_LOGGER_CONFIG  -> "Dynamic broker logger config that is configured for a specific broker",
    DYNAMIC_BROKER_CONFIG         -> "Dynamic broker config that is configured for a specific broker",
    DYNAMIC_DEFAULT_BROKER_CONFIG -> "Dynamic broker config that is configured as default for all brokers in the cluster",
    STATIC_BROKER_CONFIG          -> "Static broker config provided as broker properties at start up (e.g. server.properties file)",
    DEFAULT_CONFIG                -> "Built-in default configuration for configs that have a default value",
    UNKNOWN -> "Source unknown e.g. in the ConfigEntry used for alter requests where source is not set"
  )

  /**
   * Implicit, so Caliban finds it wherever a derived schema contains a SourceConfig field.
   */
  implicit lazy val schema: Schema[Any, SourceConfig] = Schema.Auto.derived

}
