package io.alrelin.consumer.kafka.filter

import io.alrelin.consumer.kafka.{AlrelinConsumer, Domain}
import io.alrelin.serde.domain.DeserializedData
import zio.{IO, UIO}

/** A record whose key and value are deserialized at most once, by whichever reader asks first. */
final case class MemoizedRecord(
    raw: Domain.Message,
    deserializedKey: IO[AlrelinConsumer.DeserializationException, Option[DeserializedData]],
    deserializedValue: IO[AlrelinConsumer.DeserializationException, Option[DeserializedData]]
)

object MemoizedRecord {
  def make(
      raw: Domain.Message,
      deserializeKey: IO[AlrelinConsumer.DeserializationException, Option[DeserializedData]],
      deserializeValue: IO[AlrelinConsumer.DeserializationException, Option[DeserializedData]]
  ): UIO[MemoizedRecord] =
    deserializeKey.memoize.zipWith(deserializeValue.memoize)(MemoizedRecord(raw, _, _))
}
