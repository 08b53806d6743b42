/*
 * Turns the optional consumer settings of a request into a full AlrelinConsumerConfig, filling
 * each missing setting from the default devtools consumer configuration.
 */
package io.alrelin.devtools.api.gql.clusters

import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.consumer.kafka.AlrelinConsumerConfig
import io.alrelin.devtools.api.core.config.DevtoolsKafkaConsumerConfig

import scala.concurrent.duration.*

/** Consumer settings of a consume request; an omitted one takes the default of DevtoolsKafkaConsumerConfig. */
final case class ConsumerAdvancedConfiguration(
    requestTimeoutMs: Option[Long],
    clientDnsLookup: Option[String],
    isolationLevel: Option[String],
    maxPollRecords: Option[Int],
    fetchMaxBytes: Option[Int],
    maxPartitionFetchBytes: Option[Int],
    pollMs: Option[Long],
    fetchMaxWaitMs: Option[Long]
) derives Schema.SemiAuto, ArgBuilder {
  /**
   * Timing fields come in milliseconds and become durations; for example requestTimeoutMs =
   * Some(30000) gives 30000.millis, while None keeps the default request timeout.
   */
  def toCore: AlrelinConsumerConfig = {
    val d = DevtoolsKafkaConsumerConfig.default
    // Arguments are positional, so their order must match AlrelinConsumerConfig's parameters.
    AlrelinConsumerConfig(
      requestTimeoutMs.fold(d.requestTimeout)(_.millis),
      clientDnsLookup.getOrElse(d.clientDnsLookup),
      isolationLevel.getOrElse(d.isolationLevel),
      maxPollRecords.getOrElse(d.maxPollRecords),
      fetchMaxBytes.getOrElse(d.fetchMaxBytes),
      maxPartitionFetchBytes.getOrElse(d.maxPartitionFetchBytes),
      pollMs.fold(d.pollDuration)(_.millis),
      fetchMaxWaitMs.fold(d.fetchMaxWait)(_.millis)
    )
  }
}
