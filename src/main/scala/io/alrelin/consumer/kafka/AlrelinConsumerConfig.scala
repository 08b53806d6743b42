/*
 * Holds the consumer tuning and converts it into kafka-clients properties, where durations become
 * milliseconds and every value is a string.
 */
package io.alrelin.consumer.kafka

import org.apache.kafka.clients.consumer.ConsumerConfig

import scala.concurrent.duration.{Duration, FiniteDuration}

/** Tuning of the consumer; pollDuration is the time one poll waits for records. */
final case class AlrelinConsumerConfig(
    requestTimeout: FiniteDuration,
    clientDnsLookup: String,
    isolationLevel: String,
    maxPollRecords: Int,
    fetchMaxBytes: Int,
    maxPartitionFetchBytes: Int,
    pollDuration: Duration,
    fetchMaxWait: FiniteDuration
) {
  /**
   * pollDuration is left out of this map, since it is the wait of each poll and not a client
   * property; a 30-second requestTimeout, for example, becomes "30000".
   */
  def toKafka: Map[String, AnyRef] = Map(
    ConsumerConfig.REQUEST_TIMEOUT_MS_CONFIG        -> requestTimeout.toMillis.toString,
    ConsumerConfig.CLIENT_DNS_LOOKUP_CONFIG         -> clientDnsLookup,
    ConsumerConfig.ISOLATION_LEVEL_CONFIG           -> isolationLevel,
    ConsumerConfig.MAX_POLL_RECORDS_CONFIG          -> maxPollRecords.toString,
    ConsumerConfig.FETCH_MAX_BYTES_CONFIG           -> fetchMaxBytes.toString,
    ConsumerConfig.MAX_PARTITION_FETCH_BYTES_CONFIG -> maxPartitionFetchBytes.toString,
    ConsumerConfig.FETCH_MAX_WAIT_MS_CONFIG         -> fetchMaxWait.toMillis.toString
  )
}
