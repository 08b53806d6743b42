/*
 * Holds connection parameters for the broker, schema registry and Kafka Connect at fixed localhost
 * ports. It also holds a layer that builds KafkaClientFactoryLive from its live dependencies, in
 * the Development environment, with the default factory config.
 */
package io.alrelin.testkit

import io.alrelin.config.Environment
import io.alrelin.consumer.kafka.filter.js.service.PredicateJsRunner
import io.alrelin.core.domain.cluster.{ConfluentLikeSchemaRegistrySecurity, KafkaConnectSecurity, SchemaRegistry}
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectUrl
import io.alrelin.core.domain.clusters.values.BootstrapServers
import io.alrelin.devtools.api.common.model.*
import io.alrelin.devtools.api.core.adapters.{KafkaClientFactory, KafkaClientFactoryLive}
import io.alrelin.devtools.api.core.adapters.apiversion.KafkaVersionReferenceLive
import io.alrelin.devtools.api.core.config.KafkaClientFactoryConfig
import zio.*

/** The local hosts of scripts/hosts, and the client factory as the program builds it. */
object Hosts {
  /**
   * Appends the first 8 characters of a random UUID, so names from different runs rarely collide.
   */
  def unique(prefix: String): String = s"$prefix-${java.util.UUID.randomUUID().toString.take(8)}"

  val broker: BrokerConnectionParams =
    BrokerConnectionParams(BootstrapServers.wrap("localhost:9092"), Nil, None, false, None, Nil, Nil)
  val registry: ConfluentSchemaRegistryConnectionParams = ConfluentSchemaRegistryConnectionParams(
    SchemaRegistry.ConfluentLike(
      SchemaRegistry.ConfluentLike.SchemaRegistryUrl.wrap("http://localhost:8081"),
      ConfluentLikeSchemaRegistrySecurity.NoSecurity, None, false),
    Nil
  )
  /**
   * Defaults to the local Connect. Any other URL is wrapped as given, without security.
   */
  def connect(url: String = "http://localhost:8083"): KafkaConnectConnectionParams =
    KafkaConnectConnectionParams(KafkaConnectUrl.wrap(url), KafkaConnectSecurity.KafkaConnectNoSecurity, None, false, Nil)

  /**
   * `++` combines the four inputs and `>>>` feeds them to KafkaClientFactoryLive.layer. The
   * annotated type says none of them can fail.
   */
  val factory: ULayer[KafkaClientFactory] =
    (KafkaVersionReferenceLive.layer ++ PredicateJsRunner.live ++ ZLayer.succeed[Environment](Environment.Development) ++
      ZLayer.succeed(KafkaClientFactoryConfig.default)) >>> KafkaClientFactoryLive.layer
}
