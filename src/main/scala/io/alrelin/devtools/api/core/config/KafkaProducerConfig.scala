/*
 * Holds producer timeouts, linger and retry count, and renders them through toKafka into the
 * string-keyed property map a Kafka producer takes; the companion builds the defaults.
 */
package io.alrelin.devtools.api.core.config

import io.alrelin.devtools.api.common.types.primitives.Natural

import zio.Duration

import zio.durationInt

final case class KafkaProducerConfig(
    requestTimeout: Duration,
    deliveryTimeout: Duration,
    linger: Duration,
    retries: Natural
) {

  /**
   * Computed once, on first access; each duration is turned into whole milliseconds, narrowed to
   * Int and boxed so it fits the AnyRef values.
   */
  lazy val toKafka: Map[String, AnyRef] = Map(
    "request.timeout.ms"  -> requestTimeout.toMillis.toInt.asInstanceOf[Integer],
    "delivery.timeout.ms" -> deliveryTimeout.toMillis.toInt.asInstanceOf[Integer],
    "linger.ms"           -> linger.toMillis.toInt.asInstanceOf[Integer],
    "retries"             -> retries.asInstanceOf[Integer]
  )
}

object KafkaProducerConfig {
  val REQUEST_TIMEOUT_DEFAULT: Duration               = 5.seconds
  val LINGER_DEFAULT: Duration                        = 10.milliseconds
  /**
   * Gives 5000 + 10 = 5010 ms, the least that Kafka accepts, since delivery.timeout.ms must be at
   * least request.timeout.ms plus linger.ms.
   */
  val DELIVERY_TIMEOUT_DEFAULT: Duration              = REQUEST_TIMEOUT_DEFAULT.plus(LINGER_DEFAULT)
  val RETRIES_DEFAULT: Natural                        = Natural(5)
  val default: KafkaProducerConfig                    = KafkaProducerConfig(REQUEST_TIMEOUT_DEFAULT, DELIVERY_TIMEOUT_DEFAULT, LINGER_DEFAULT, RETRIES_DEFAULT)
}
