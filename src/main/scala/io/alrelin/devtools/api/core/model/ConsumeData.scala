/*
 * Models what a consume stream sends to API clients as one sealed type whose cases carry stats, a
 * converted record, a filter predicate error or the total to consume. Record.from turns a
 * MatchingRecord into a Record inside UIO. It maps a failed key or value deserialization to
 * Data.Error and a successful one to Data.Deserialized with the raw serialized size, then may
 * replace the value with a jq projection. JSFilterError.from builds the error case from a
 * NotMatchingRecord. Kafka timestamp types map onto a local enum with Tapir, Circe and Caliban
 * codecs.
 */
package io.alrelin.devtools.api.core.model

import enumeratum._
import io.alrelin.consumer.kafka.ConsumeEvent.{AllStats, MatchingRecord, NotMatchingRecord}
import io.alrelin.consumer.kafka.Domain.Size
import io.alrelin.consumer.kafka.FilterResult.FilteringError.PredicateExecutionException
import io.alrelin.consumer.kafka.{BatchMetadataHeader, JqService}
import io.alrelin.devtools.api.common.types.cluster.{Offset, PartitionId}
import io.alrelin.devtools.api.common.types.consumer.BytesLength
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum
import zio.UIO

import java.time.Instant

sealed trait ConsumeData

object ConsumeData {
  final case class Stats(stats: AllStats) extends ConsumeData

  final case class Record(
      partition: PartitionId,
      offset: Offset,
      timestamp: Instant,
      timestampType: TimestampType,
      key: Record.Data,
      value: Record.Data,
      headers: List[Header],
      metadata: Option[BatchMetadataHeader]
  ) extends ConsumeData

  final case class JSFilterError(
      partition: PartitionId,
      offset: Offset,
      timestamp: Instant,
      timestampType: TimestampType,
      error: PredicateExecutionException
  ) extends ConsumeData

  final case class TotalToConsume(
      count: Option[Long],
      estimatedCount: Option[Long],
      size: Option[Size]
  ) extends ConsumeData

  sealed trait TimestampType extends EnumEntry

  object TimestampType extends Enum[TimestampType] with TapirCodecEnumeratum with CirceEnum[TimestampType] {
    case object NoTimestampType extends TimestampType
    case object CreateTime extends TimestampType
    case object LogAppendTime extends TimestampType
    override val values: IndexedSeq[TimestampType] = findValues

    /**
     * Each of the three Kafka timestamp constants maps to the like-named local case.
     */
    def from(timestampType: org.apache.kafka.common.record.TimestampType): TimestampType =
      timestampType match {
        case org.apache.kafka.common.record.TimestampType.NO_TIMESTAMP_TYPE => TimestampType.NoTimestampType
        case org.apache.kafka.common.record.TimestampType.CREATE_TIME        => TimestampType.CreateTime
        case org.apache.kafka.common.record.TimestampType.LOG_APPEND_TIME    => TimestampType.LogAppendTime
      }

    /**
     * The automatically derived Caliban schema lets the enum appear in GraphQL output.
     */
    given schema: caliban.schema.Schema[Any, TimestampType] = caliban.schema.Schema.Auto.derived
  }

  object Record {

    sealed trait Data

    object Data {
      final case class Deserialized(
          data: Option[io.alrelin.serde.domain.DeserializedData],
          rawSize: BytesLength
      ) extends Data

      final case class Error(
          message: String
      ) extends Data
    }

    /**
     * A Throwable's message may be null, so the class name is the fallback; a message-less
     * NullPointerException gives "java.lang.NullPointerException".
     */
    private def getErrorMessageOrClassName(throwable: Throwable): String =
      if (throwable.getMessage != null) throwable.getMessage else throwable.getClass.getName

    def from(
        r: MatchingRecord,
        valueJsonProjection: Option[String]
    ): UIO[Record] = {
      // Folding each deserialization effect turns its failure into a value, so the resulting UIO
      // cannot fail, and a bad key does not hide a good value.
      for {
        key <- r.record.deserializedKey
          .fold(
            err => Data.Error(getErrorMessageOrClassName(err.cause)),
            value => Data.Deserialized(value, BytesLength.unsafe(r.record.raw.serializedKeySize()))
          )
        // Only the value, never the key, goes through the optional jq projection below.
        value <- r.record.deserializedValue
          .fold(
            err => Data.Error(getErrorMessageOrClassName(err.cause)),
            value => Data.Deserialized(value, BytesLength.unsafe(r.record.raw.serializedValueSize()))
          )
      } yield Record(
        partition = PartitionId.unsafe(r.record.topicPartition.partition()),
        offset = Offset.unsafe(r.record.offset()),
        timestamp = r.record.timestamp,
        timestampType = TimestampType.from(r.record.raw.timestampType()),
        key = key,
        value = valueJsonProjection.map(project(value)).getOrElse(value),
        // the batch metadata header is exposed as metadata, not among the record headers
        headers = r.record.headers.filter(_.key() != "alrelin.metadata").map(Header.fromKafka),
        metadata = r.record.headers.find(_.key() == "alrelin.metadata").flatMap(BatchMetadataHeader.fromHeader)
      )
    }

    /**
     * Only a deserialized, non-empty payload is projected; Data.Error and Deserialized(None, _)
     * pass through unchanged.
     */
    private def project(data: Data)(projection: String): Data = {
      data match {
        case Data.Deserialized(Some(data), rawSize) => project(data, projection, rawSize)
        case other                                  => other
      }
    }

    /**
     * The projection keeps the original metadata and rawSize, so the reported size is that of the
     * unprojected bytes; a jq failure becomes Data.Error carrying its message.
     */
    private def project(data: io.alrelin.serde.domain.DeserializedData, projection: String, rawSize: BytesLength): Data =
      JqService
        .projectAsJson(projection, data.value)
        .fold(
          e => Data.Error(getErrorMessageOrClassName(e)),
          r => Data.Deserialized(Some(io.alrelin.serde.domain.DeserializedData(data.metadata, r)), rawSize)
        )

  }

  object JSFilterError {
    /**
     * Copies the record's position and timestamp fields as Record.from does, but no key, value or
     * headers, pairing them with the predicate's error.
     */
    def from(
        r: NotMatchingRecord,
        error: PredicateExecutionException
    ): JSFilterError = JSFilterError(
      partition = PartitionId.unsafe(r.record.topicPartition.partition()),
      offset = Offset.unsafe(r.record.offset()),
      timestamp = r.record.timestamp,
      timestampType = TimestampType.from(r.record.raw.timestampType()),
      error = error
    )
  }

}
