package io.alrelin.config.input

import eu.timepit.refined.types.numeric.PosInt
import zio.*

import java.nio.file.{Path, Paths}

/** Settings of the console read from the environment: the plugins folder and the Kafka admin batching. */
final case class ConsoleConfig(pluginsDir: Path, kafkaAdminConfig: ConsoleConfig.KafkaAdminConfig)

object ConsoleConfig {
  final case class KafkaAdminConfig(
    listConsumerGroupOffsetsBatchSize: PosInt,
    batchParallelSize: PosInt,
    recordSizeLimitInBytes: PosInt
  )

  private def posInt(name: String, default: Int): Config[PosInt] =
    Config
      .int(name)
      .withDefault(default)
      .mapOrFail(PosInt.from(_).left.map(error => Config.Error.InvalidData(Chunk(name), error)))

  // Unset variables fall back to the defaults of KafkaClientFactoryConfig.default.
  val config: Config[ConsoleConfig] =
    (Config.string("PLUGINS_DIR").withDefault("plugins").map(Paths.get(_)) ++
      (posInt("KAFKA_ADMIN_LIST_CONSUMER_GROUP_OFFSETS_BATCH_SIZE", 100) ++
        posInt("KAFKA_ADMIN_BATCH_PARALLEL_SIZE", 5) ++
        posInt("KAFKA_ADMIN_RECORD_SIZE_LIMIT_IN_BYTES", 102400)).map(KafkaAdminConfig.apply.tupled))
      .map(ConsoleConfig.apply.tupled)

  val layer: ZLayer[Any, Config.Error, ConsoleConfig] =
    ZLayer.fromZIO(ConfigProvider.fromEnv().load(config))
}
