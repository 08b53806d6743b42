/*
 * Models a topic's configuration as a set of entries kept sorted by key, built from Kafka admin
 * ConfigEntry values, alongside fixed lookup tables of topic keys with their docs and defaults.
 * TopicConfigs wraps a SortedSet whose order comes from TopicConfigEntry.ordering. Its from method
 * turns each admin entry into a TopicConfigEntry, which resolves the broker-level key through
 * brokerKeyName and works out a default value. The Ops class turns the set into maps and can
 * replace cleanup.policy with a dynamic override, while caliban derives GraphQL schemas for
 * entries and sets.
 */
package io.alrelin.devtools.api.core.model

import caliban.schema.Schema
import caliban.schema.Schema.gen
import io.alrelin.devtools.api.common.types.cluster.{BrokerConfigKey, TopicConfigKey, TopicConfigValue}
import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import org.apache.kafka.clients.admin.ConfigEntry
import org.apache.kafka.clients.admin.ConfigEntry.ConfigSource.DYNAMIC_TOPIC_CONFIG
import org.apache.kafka.common.config.TopicConfig
import org.apache.kafka.storage.internals.log.LogConfig
import zio.kafka.admin.AdminClient.KafkaConfig
import zio.prelude.Subtype

import java.lang.reflect.Field
import scala.collection.immutable.SortedSet
import scala.jdk.CollectionConverters.{ListHasAsScala, MapHasAsScala}
import scala.jdk.OptionConverters.RichOptional

object TopicConfigs extends Subtype[SortedSet[TopicConfigEntry]] with ExtendedSub[SortedSet[TopicConfigEntry]] {
  val empty: TopicConfigs = TopicConfigs(SortedSet.empty)

  // Pairs each static *_CONFIG constant of TopicConfig (the key) with its *_DOC / *_DOCS constant (the documentation)
  val availableKeysAndDoc: Map[TopicConfigKey, String] = classOf[TopicConfig].getDeclaredFields
    .filter(f => java.lang.reflect.Modifier.isStatic(f.getModifiers) && (f.getName.endsWith("CONFIG") || f.getName.endsWith("DOC") || f.getName.endsWith("DOCS")))
    .map(f => f.getName -> staticFieldValue(f))
    .groupBy { case (key, _) => key.replaceAll("(_CONFIG$)|(_DOC$)|(_DOCS$)", "") }
    .map { case (_, Array((key0, value0), (_, value1))) =>
      // Fields are grouped by their name minus the suffix, so SEGMENT_BYTES_CONFIG and
      // SEGMENT_BYTES_DOC both group under SEGMENT_BYTES. Each group must hold exactly two fields
      // for the pattern to match. Field order is not fixed, so the name's ending decides which
      // value is the key and which is the doc.
      if (key0.endsWith("CONFIG")) (TopicConfigKey(value0), value1)
      else (TopicConfigKey(value1), value0)
    }

  /**
   * Lookup table of default values by topic key, where each value is kept as a string.
   */
  val defaultValues: Map[TopicConfigKey, String] = {
    // A null ConfigKey is stored as the text "null", not as a missing value.
    val logConfigDefaultValues                                 = LogConfig.configKeys().asScala.map { case (s, key) => if (key == null) (TopicConfigKey(s), "null") else (TopicConfigKey(s), key.defaultValue.toString) }.toMap
    val kafkaV3MissingDefaultValues: Map[TopicConfigKey, String] = Map(
      TopicConfigKey("local.retention.ms")    -> "-2",
      TopicConfigKey("local.retention.bytes") -> "-2",
      TopicConfigKey("remote.storage.enable") -> "false"
    )
    val confluentDefaultValues: Map[TopicConfigKey, String]      = Map(
      TopicConfigKey("confluent.key.schema.validation")                  -> "false",
      TopicConfigKey("confluent.key.subject.name.strategy")              -> "io.confluent.kafka.serializers.subject.TopicNameStrategy",
      TopicConfigKey("confluent.tier.enable")                            -> "false",
      TopicConfigKey("confluent.tier.local.hotset.bytes")                -> "-1",
      TopicConfigKey("confluent.tier.local.hotset.ms")                   -> "86400000",
      TopicConfigKey("confluent.value.schema.validation")                -> "false",
      TopicConfigKey("confluent.value.subject.name.strategy")            -> "io.confluent.kafka.serializers.subject.TopicNameStrategy",
      TopicConfigKey("confluent.tier.cleaner.min.cleanable.ratio")       -> "0.75",
      TopicConfigKey("confluent.tier.cleaner.compact.segment.min.bytes") -> "20971520",
      TopicConfigKey("confluent.tier.cleaner.dual.compaction")           -> "false",
      TopicConfigKey("confluent.tier.cleaner.compact.min.efficiency")    -> "0.5",
      TopicConfigKey("confluent.tier.cleaner.enable")                    -> "false",
      TopicConfigKey("confluent.tier.segment.hotset.roll.min.bytes")     -> "104857600",
      TopicConfigKey("confluent.prefer.tier.fetch.ms")                   -> "-1",
      TopicConfigKey("confluent.placement.constraints")                  -> "",
      TopicConfigKey("confluent.segment.speculative.prefetch.enable")    -> "false"
    )
    // With ++, the right-hand map wins on a duplicate key, so the two explicit maps override
    // LogConfig for any key they share.
    logConfigDefaultValues ++ kafkaV3MissingDefaultValues ++ confluentDefaultValues
  }

  /**
   * The map's own keys are ignored and each entry is keyed by its ConfigEntry name. Entries with
   * the same name collapse into one, because the set compares by key.
   */
  def from(cfg: KafkaConfig): TopicConfigs =
    wrap(SortedSet.from(cfg.entries.map { case (_, c) => TopicConfigEntry.from(c) }))

  /**
   * Yields None when LogConfig has no server-level name for the topic key.
   */
  def brokerKeyName(topicKey: TopicConfigKey): Option[BrokerConfigKey] =
    BrokerConfigKey.wrapAll(LogConfig.serverConfigName(topicKey).toScala)

  /**
   * Reads a static field, which is why the receiver is null, and casts its value to String.
   */
  private def staticFieldValue(field: Field): String =
    field.get(null).asInstanceOf[String]

  final implicit class TopicConfigsOps(private val self: TopicConfigs) extends AnyVal {
    /**
     * A missing value becomes null in the resulting map, not an absent key.
     */
    def asKeyValueNullMap: Map[String, String] =
      self.map(c => c.key -> c.value.orNull).toMap

    def asKeyValueOptionMap: Map[String, Option[String]] =
      self.map(c => c.key -> c.value).toMap

    /**
     * Any existing cleanup.policy entry is dropped first, so the set ends up holding only the new
     * overridden one. Its default still comes from defaultValues.
     */
    def setCleanupPolicy(cleanupPolicy: CleanupPolicy): TopicConfigs = {
      val key = TopicConfigKey("cleanup.policy")
      wrap(
        self.filterNot(_.key == key) + TopicConfigEntry(
          key = key,
          value = TopicConfigValue.wrapAll(Option(cleanupPolicy.value)),
          `type` = ConfigType.LIST,
          isOverridden = true,
          source = SourceConfig.DYNAMIC_TOPIC_CONFIG,
          brokerKey = brokerKeyName(key),
          defaultValue = defaultValues.get(key),
          readOnly = false
        )
      )
    }
  }
}

final case class TopicConfigEntry(
    key: TopicConfigKey,
    value: Option[TopicConfigValue],
    `type`: ConfigType,
    isOverridden: Boolean,
    source: SourceConfig,
    brokerKey: Option[String],
    defaultValue: Option[String],
    readOnly: Boolean
)

object TopicConfigEntry {
  /**
   * Only the key is compared, so two entries with the same key count as one member of a SortedSet.
   */
  implicit val ordering: Ordering[TopicConfigEntry] = Ordering.by(_.key)

  implicit lazy val schema: Schema[Any, TopicConfigEntry] = gen

  /**
   * Reuses the derived entry schema for the sorted sets held by TopicConfigs.
   */
  given sortedSetSchema: Schema[Any, SortedSet[TopicConfigEntry]] = Schema.setSchema(schema).contramap(identity)

  /**
   * An entry counts as overridden only when its source is DYNAMIC_TOPIC_CONFIG. If it is not
   * overridden, its current value is reported as the default. If it is overridden, the default is
   * the first synonym from any other source, so a topic override with a broker-level synonym of 7
   * shows defaultValue 7. A null value becomes the text "null".
   */
  def from(config: ConfigEntry): TopicConfigEntry = {
    val key          = TopicConfigKey(config.name)
    val isOverridden = config.source == DYNAMIC_TOPIC_CONFIG
    TopicConfigEntry(
      key = key,
      value = TopicConfigValue.wrapAll(Option(config.value)),
      `type` = ConfigType.from(config.`type`),
      isOverridden = isOverridden,
      source = SourceConfig.from(config.source),
      brokerKey = TopicConfigs.brokerKeyName(key),
      defaultValue =
        if (!isOverridden) Some(if (config.value == null) "null" else config.value)
        else
          config.synonyms.asScala
            .find(_.source != DYNAMIC_TOPIC_CONFIG)
            .map(e => if (e.value == null) "null" else e.value),
      readOnly = config.isReadOnly
    )
  }
}

final case class TopicConfigDefaultValue(
    key: TopicConfigKey,
    doc: String,
    defaultValue: Option[String]
)

object TopicConfigDefaultValue {
  /**
   * Sorts default-value rows by key only, in the same way as TopicConfigEntry.
   */
  implicit val ordering: Ordering[TopicConfigDefaultValue] = Ordering.by(_.key)

  implicit lazy val schema: Schema[Any, TopicConfigDefaultValue] = gen
}
