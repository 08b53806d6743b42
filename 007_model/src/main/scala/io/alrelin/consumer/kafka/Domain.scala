package io.alrelin.consumer.kafka

import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import org.apache.kafka.clients.consumer.ConsumerRecord
import zio.prelude.{Assertion, Subtype}

object Domain {
  /** A record as read from Kafka, before deserialization. */
  type Message = ConsumerRecord[Array[Byte], Array[Byte]]

  /** A number of bytes. */
  object Size extends Subtype[Long] with ExtendedSub[Long] {
    override inline def assertion: Assertion[Long] = Assertion.greaterThanOrEqualTo(0L)
  }
  type Size = Size.Type
}
