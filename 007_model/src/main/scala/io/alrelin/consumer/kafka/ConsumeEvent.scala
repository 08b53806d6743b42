package io.alrelin.consumer.kafka

import io.alrelin.consumer.kafka.FilterResult.FilteringError
import io.alrelin.serde.domain.DeserializedData
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.header.Header
import zio.IO

import java.time.Instant

/** A record whose key and value are deserialized on demand. */
final case class ConsumedRecord(
    raw: Domain.Message,
    deserializedKey: IO[AlrelinConsumer.DeserializationException, Option[DeserializedData]],
    deserializedValue: IO[AlrelinConsumer.DeserializationException, Option[DeserializedData]],
    filteringError: Option[FilteringError] = None
) {
  def topicPartition: TopicPartition = new TopicPartition(raw.topic(), raw.partition())
  def offset(): Long                 = raw.offset()
  def timestamp: Instant             = Instant.ofEpochMilli(raw.timestamp())
  def headers: List[Header]          = raw.headers().toArray.toList
}

sealed trait ConsumeEvent

object ConsumeEvent {
  /** Counts since consumption started. */
  final case class AllStats(consumed: Long, matching: Long)

  final case class MatchingRecord(record: ConsumedRecord, stats: AllStats)    extends ConsumeEvent
  final case class NotMatchingRecord(record: ConsumedRecord, stats: AllStats) extends ConsumeEvent
}

object AlrelinConsumer {
  final case class DeserializationException(record: Domain.Message, cause: Throwable)
      extends Exception(s"Failed to deserialize the record at offset ${record.offset()} of ${record.topic()}-${record.partition()}", cause)
}

object FilterResult {
  sealed trait FilteringError

  object FilteringError {
    /** The JavaScript filter threw while running on a record. */
    final case class PredicateExecutionException(message: String) extends FilteringError
  }
}

object ConsumeTopKeyEvent {
  final case class KeyStats(count: Long, percent: Float, relativeFrequency: Float)
  final case class CountByKey(topKeys: Seq[(String, KeyStats)], errorCount: Long)
}
