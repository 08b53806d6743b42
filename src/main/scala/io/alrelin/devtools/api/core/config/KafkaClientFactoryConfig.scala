/*
 * Builds the settings used when creating Kafka-related clients: parallel call limits, cache sizes
 * and TTLs for admin, schema registry and Glue clients, and batch and record size limits. A fixed
 * default holds every value. The ZIO layer copies that default and replaces only the three
 * batch-related fields with values read from ConsoleConfig.
 */
package io.alrelin.devtools.api.core.config

import eu.timepit.refined.api.Refined
import io.alrelin.config.input.ConsoleConfig
import io.alrelin.devtools.api.common.types.primitives._
import zio.{Duration, URLayer, ZLayer, durationInt}

object KafkaClientFactoryConfig {

  // Starts from the defaults and takes the Kafka admin batch settings from the console config
  def layer: URLayer[ConsoleConfig, KafkaClientFactoryConfig] = ZLayer.fromFunction { (consoleConfig: ConsoleConfig) =>
    // Refined.value unwraps the console's refined number so PosInt.unsafe can wrap it again in
    // this module's PosInt type.
    val listConsumerGroupOffsetsBatchSize: PosInt = PosInt.unsafe(
      Refined.value(consoleConfig.kafkaAdminConfig.listConsumerGroupOffsetsBatchSize)
    )
    val batchParallelSize: PosInt = PosInt.unsafe(Refined.value(consoleConfig.kafkaAdminConfig.batchParallelSize))
    val recordSizeLimitInBytes: PosInt = PosInt.unsafe(
      Refined.value(consoleConfig.kafkaAdminConfig.recordSizeLimitInBytes)
    )
    // The copy keeps all other default fields, so console config cannot change cache sizes, TTLs
    // or admin call parallelism.
    KafkaClientFactoryConfig.default
      .copy(
        listConsumerGroupOffsetsBatchSize = listConsumerGroupOffsetsBatchSize,
        batchParallelSize = batchParallelSize,
        recordSizeLimitInBytes = recordSizeLimitInBytes,
      )
  }
  /**
   * In these fallback values, 102400 bytes is 100 KiB. A failed Glue client is held for only 2
   * seconds, while a working one is kept for 30 minutes.
   */
  val default: KafkaClientFactoryConfig = KafkaClientFactoryConfig(
    adminClientMaxCallInParallel = PosInt(1000),
    adminClientCacheConfig = AdminClientCacheConfig(
      maxCacheSize = PosInt(50),
      ttlOnSuccessfulClient = 5.minutes,
    ),
    schemaRegistryClientCacheConfig = SchemaRegistryClientCacheConfig(PosInt(100), 30.minutes),
    glueClientCacheConfig =
      GlueClientCacheConfig(maxCacheSize = PosInt(100), ttlOnSuccessfulClient = 30.minutes, ttlOnFailedClient = 2.seconds),
    listConsumerGroupOffsetsBatchSize = PosInt(100),
    batchParallelSize = PosInt(5),
    recordSizeLimitInBytes = PosInt(102400)
  )
}

final case class SchemaRegistryClientCacheConfig(
  capacity: PosInt,
  ttl: Duration
)

final case class AdminClientCacheConfig(
  maxCacheSize: PosInt,
  ttlOnSuccessfulClient: Duration,
)

/**
 * Separate success and failure TTLs let a failed client expire on its own schedule, apart from a
 * working one.
 */
final case class GlueClientCacheConfig(
  maxCacheSize: PosInt,
  ttlOnSuccessfulClient: Duration,
  ttlOnFailedClient: Duration,
)

final case class KafkaClientFactoryConfig(
  adminClientMaxCallInParallel: PosInt,
  adminClientCacheConfig: AdminClientCacheConfig,
  schemaRegistryClientCacheConfig: SchemaRegistryClientCacheConfig,
  glueClientCacheConfig: GlueClientCacheConfig,
  listConsumerGroupOffsetsBatchSize: PosInt,
  batchParallelSize: PosInt,
  recordSizeLimitInBytes: PosInt
)
