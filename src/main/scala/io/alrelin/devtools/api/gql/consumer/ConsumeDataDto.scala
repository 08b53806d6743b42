/*
 * Maps the core consumption events into the GraphQL DTO shapes: statistics, records, JavaScript
 * filter errors and totals to consume. A record's key and value each become a RecordDataDto that
 * holds either the deserialized text with its format details or only an error message. The format
 * name comes from the deserialized format's class name, and the schema or message name from its
 * first string field. The sealed trait's schema is derived automatically over its case classes.
 */
package io.alrelin.devtools.api.gql.consumer

import caliban.schema.Schema
import io.circe.JsonObject
import io.alrelin.serde.domain.DeserializedFormat
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.{*, given}
import io.alrelin.devtools.api.common.types.cluster.{Offset, PartitionId}
import io.alrelin.devtools.api.common.types.consumer.BytesLength
import io.alrelin.devtools.api.core.model.ConsumeData.TimestampType
import io.alrelin.devtools.api.core.model.{ConsumeData, Header}

import java.time.Instant

/** One event of a consumption as exposed through the API (mirror of ConsumeData). */
sealed trait ConsumeDataDto

object ConsumeDataDto {
  /**
   * Two counters carried unchanged from the core statistics.
   */
  final case class ConsumeStatsDto(consumed: Long, matching: Long) extends ConsumeDataDto

  final case class RecordDto(
      partition: PartitionId,
      offset: Offset,
      timestamp: Instant,
      timestampType: TimestampType,
      key: RecordDataDto,
      value: RecordDataDto,
      headers: List[Header],
      metadata: Option[JsonObject]
  ) extends ConsumeDataDto

  final case class JSFilterErrorDto(
      partition: PartitionId,
      offset: Offset,
      timestamp: Instant,
      timestampType: TimestampType,
      error: String
  ) extends ConsumeDataDto

  /**
   * Each of the three totals may be absent, and each maps to its own optional field.
   */
  final case class TotalToConsumeDto(count: Option[Long], estimatedCount: Option[Long], size: Option[Long]) extends ConsumeDataDto

  /**
   * A deserialized key or value: its text, the format it was read with (e.g. "AvroSR") with the schema or message
   * name when the format has one, or the error met while deserializing.
   */
  final case class RecordDataDto(
      data: Option[String],
      format: Option[String],
      formatName: Option[String],
      schemaId: Option[String],
      rawSize: Option[BytesLength],
      error: Option[String]
  ) derives Schema.SemiAuto

  /**
   * A deserialized value fills the data, format, name, schema id and size fields and leaves error
   * empty; an error leaves all of these empty and fills only error.
   */
  object RecordDataDto {
    /** The format's name without the "Deserialized" prefix, and its schema, message or title when it has one. */
    private def format(f: DeserializedFormat): (String, Option[String]) = f match {
      // For a case class, the name is its class name without the "Deserialized" prefix, and the
      // second part is its first String or Some(String) field; for example, a fieldless case
      // object DeserializedX gives ("X", None).
      case p: Product => (p.productPrefix.stripPrefix("Deserialized"), p.productIterator.collectFirst { case s: String => s; case Some(s: String) => s })
      // Formats that are not products use their toString as the name, with no second part.
      case other      => (other.toString, None)
    }

    def fromCore(data: ConsumeData.Record.Data): RecordDataDto = data match {
      // When deserialized is None, data, format, name and schema id are all empty, but rawSize is
      // still set.
      case ConsumeData.Record.Data.Deserialized(deserialized, rawSize) =>
        RecordDataDto(
          deserialized.map(_.value),
          deserialized.map(d => format(d.metadata)._1),
          deserialized.flatMap(d => format(d.metadata)._2),
          deserialized.flatMap(_.schemaId),
          Some(rawSize),
          None
        )
      // An error keeps only its message; even the raw size is dropped.
      case ConsumeData.Record.Data.Error(message) => RecordDataDto(None, None, None, None, None, Some(message))
    }
  }

  object RecordDto {
    /**
     * Key and value are converted separately, so one can carry an error while the other holds
     * data.
     */
    def fromRecord(r: ConsumeData.Record): RecordDto =
      RecordDto(
        r.partition,
        r.offset,
        r.timestamp,
        r.timestampType,
        RecordDataDto.fromCore(r.key),
        RecordDataDto.fromCore(r.value),
        r.headers,
        r.metadata.map(_.metadata)
      )
  }

  /**
   * The match covers the four core event kinds, one DTO kind for each.
   */
  def fromCore(data: ConsumeData): ConsumeDataDto = data match {
    case ConsumeData.Stats(stats)  => ConsumeStatsDto(stats.consumed, stats.matching)
    case r: ConsumeData.Record     => RecordDto.fromRecord(r)
    // Only the error's message is kept, next to the record's position and timestamp.
    case e: ConsumeData.JSFilterError =>
      JSFilterErrorDto(e.partition, e.offset, e.timestamp, e.timestampType, e.error.message)
    case ConsumeData.TotalToConsume(count, estimatedCount, size) =>
      // The size is unwrapped to a plain Long; count and estimated count pass through unchanged.
      TotalToConsumeDto(count, estimatedCount, size.map(io.alrelin.consumer.kafka.Domain.Size.unwrap))
  }

  /**
   * Derived automatically, so the sealed trait's case classes appear in the GraphQL schema as its
   * members.
   */
  given Schema[Any, ConsumeDataDto] = Schema.Auto.derived
}
