/*
 * Models the records and events a consumption emits. ConsumedRecord wraps a raw Kafka record with
 * two effects that deserialize its key and value when they are run, plus an optional filtering
 * error, and converts the raw fields to Kafka and Java types. ConsumeEvent is a sealed hierarchy:
 * matching and not-matching record events, metrics events that carry only counts, and
 * TotalToConsume variants that describe the expected volume. The file also defines the filter
 * error type, the metrics choice and the result types of counting top keys.
 */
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
  /**
   * A new Kafka TopicPartition is built from the raw topic and partition on every call.
   */
  def topicPartition: TopicPartition = new TopicPartition(raw.topic(), raw.partition())
  def offset(): Long                 = raw.offset()
  /**
   * The raw timestamp is taken as epoch milliseconds.
   */
  def timestamp: Instant             = Instant.ofEpochMilli(raw.timestamp())
  /**
   * The headers are copied into an immutable list in the order the Kafka Headers array gives them.
   */
  def headers: List[Header]          = raw.headers().toArray.toList
}

sealed trait ConsumeEvent

object ConsumeEvent {
  /** Counts since consumption started. */
  final case class AllStats(consumed: Long, matching: Long)

  /**
   * Both record events carry the running counts next to the record, so a reader gets the record
   * and the stats in one event.
   */
  final case class MatchingRecord(record: ConsumedRecord, stats: AllStats)    extends ConsumeEvent
  final case class NotMatchingRecord(record: ConsumedRecord, stats: AllStats) extends ConsumeEvent

  /** Metrics of the consumption; ConsumeMetrics.None sends none. */
  final case class Metrics(stats: AllStats) extends ConsumeEvent

  /** How much the limit will let through, sent once before the records. */
  sealed trait TotalToConsume extends ConsumeEvent

  object TotalToConsume {
    case object Unknown                                                    extends TotalToConsume
    case object Infinity                                                   extends TotalToConsume
    final case class EstimatedNumberOfRecords(count: Long)                 extends TotalToConsume
    final case class ExactNumberOfRecords(count: Long)                     extends TotalToConsume
    final case class TotalSize(size: Domain.Size)                          extends TotalToConsume
    /**
     * Carries a byte size and a record count together, unlike the single-measure variants above.
     */
    final case class SizeOrEstimatedNumberOfRecords(size: Domain.Size, count: Long) extends TotalToConsume
  }
}

/** Which metrics events a consumption sends. */
sealed trait ConsumeMetrics

object ConsumeMetrics {
  /**
   * None is the only ConsumeMetrics value defined here.
   */
  case object None extends ConsumeMetrics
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
  /**
   * errorCount is kept apart from topKeys, so failed keys are not listed among the key strings.
   */
  final case class CountByKey(topKeys: Seq[(String, KeyStats)], errorCount: Long)
}
