/*
 * Gathers the service's fixed Kafka consumer defaults as named constants and assembles them into
 * one AlrelinConsumerConfig value, default, by passing them to its constructor in a set order.
 */
package io.alrelin.devtools.api.core.config

import io.alrelin.consumer.kafka.AlrelinConsumerConfig

import org.apache.kafka.clients.ClientDnsLookup
import org.apache.kafka.common.IsolationLevel

import scala.concurrent.duration.*

//noinspection TypeAnnotation
object DevtoolsKafkaConsumerConfig {
  val REQUEST_TIMEOUT_MS_DEFAULT        = 30.seconds
  val CLIENT_DNS_LOOKUP_DEFAULT         = ClientDnsLookup.USE_ALL_DNS_IPS.toString
  /**
   * Kafka expects isolation.level written in lower case, so the enum's name is lowercased before
   * use.
   */
  val ISOLATION_LEVEL_DEFAULT           = IsolationLevel.READ_COMMITTED.toString.toLowerCase
  val MAX_POLL_RECORDS_DEFAULT          = 500
  val FETCH_MAX_BYTES_DEFAULT           = 52428800
  val MAX_PARTITION_FETCH_BYTES_DEFAULT = 1048576
  /**
   * The explicit Duration type widens this constant, while the other durations keep their inferred
   * types.
   */
  val POLL_MS_DEFAULT: Duration         = 500.millis
  val FETCH_MAX_WAIT_MS_DEFAULT         = 500.millis
  /**
   * Arguments are passed by position, and several share a type (the two Int sizes, the two
   * durations), so a swap here would still compile but set the wrong properties.
   */
  val default: AlrelinConsumerConfig = AlrelinConsumerConfig(REQUEST_TIMEOUT_MS_DEFAULT,
                                                                 CLIENT_DNS_LOOKUP_DEFAULT,
                                                                 ISOLATION_LEVEL_DEFAULT,
                                                                 MAX_POLL_RECORDS_DEFAULT,
                                                                 FETCH_MAX_BYTES_DEFAULT,
                                                                 MAX_PARTITION_FETCH_BYTES_DEFAULT,
                                                                 POLL_MS_DEFAULT,
                                                                 FETCH_MAX_WAIT_MS_DEFAULT
  )
}
