/*
 * Turns a Kafka admin client's broker configuration into a key-sorted set of entries with GraphQL
 * schemas. Each Kafka ConfigEntry is converted into a BrokerConfigEntry, and the entries are
 * collected into a SortedSet that the BrokerConfigs subtype wraps.
 */
package io.alrelin.devtools.api.core.model

import caliban.schema.Schema
import io.alrelin.devtools.api.common.types.cluster.{BrokerConfigKey, BrokerConfigValue}
import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import org.apache.kafka.clients.admin.ConfigEntry
import zio.kafka.admin.AdminClient.KafkaConfig
import zio.prelude.Subtype

import scala.collection.immutable.SortedSet

object BrokerConfigs extends Subtype[SortedSet[BrokerConfigEntry]] with ExtendedSub[SortedSet[BrokerConfigEntry]] {
  def from(kafkaConfig: KafkaConfig): BrokerConfigs =
    // The map keys are dropped. The set orders entries by key, so two entries with the same key
    // would keep only one.
    wrap(SortedSet.from(kafkaConfig.entries.map { case (_, configEntry) => BrokerConfigEntry.from(configEntry) }))
}
final case class BrokerConfigEntry(
    key: BrokerConfigKey,
    value: Option[BrokerConfigValue],
    isSensitive: Boolean,
    `type`: ConfigType,
    source: SourceConfig,
    readOnly: Boolean
)

object BrokerConfigEntry {

  /**
   * Comparing by key alone decides both the sort order and which entries the SortedSet treats as
   * duplicates.
   */
  implicit val ordering: Ordering[BrokerConfigEntry] = Ordering.by[BrokerConfigEntry, BrokerConfigKey](_.key)

  implicit lazy val schema: Schema[Any, BrokerConfigEntry] = Schema.gen

  /**
   * Reuses the plain set schema built from the entry schema, so sorted sets are exposed like any
   * set.
   */
  given sortedSetSchema: Schema[Any, SortedSet[BrokerConfigEntry]] = Schema.setSchema(schema).contramap(identity)

  /**
   * Option turns a null config value into None.
   */
  def from(config: ConfigEntry): BrokerConfigEntry =
    BrokerConfigEntry(
      BrokerConfigKey(config.name),
      Option(config.value).map(BrokerConfigValue(_)),
      config.isSensitive,
      ConfigType.from(config.`type`),
      SourceConfig.from(config.source),
      config.isReadOnly
    )
}
