/*
 * Compiles FilterTarget trees into FilterDSL.Filter values that run on a MemoizedRecord, and wraps
 * JavaScript predicates unchanged. matches walks the tree: AllOf and OneOf combine their children,
 * key and value tests go to matchesData, and header tests scan every header. Null, size and schema
 * id tests read only the raw bytes, while text, numeric and JSON tests run the deserialization and
 * then dispatch to matchesString, matchesNumber or matchesJson. Every structured path returns UIO,
 * because failures are turned into false.
 */
package io.alrelin.consumer.kafka.filter

import io.alrelin.consumer.kafka.FilterDSL.Filter
import io.alrelin.consumer.kafka.FilterResult.FilteringError
import io.alrelin.consumer.kafka.JqService
import io.alrelin.consumer.kafka.filter.FilterTarget.Filter.{JsonFilter, NumericFilter, StringFilter}
import io.alrelin.consumer.kafka.filter.FilterTarget.Filter.JsonFilter.JsonFormatFilter
import io.alrelin.consumer.kafka.filter.FilterTarget.{AllOf, HeaderKey, HeaderValue, Key, OneOf, Value}
import io.alrelin.serde.domain.DeserializedData
import io.circe.{Json, parser}
import zio.{IO, UIO, ZIO}

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.UUID
import scala.util.Try

/** Turns the structured filter and the JavaScript predicates into the consumer's filters. */
object FilterTargetCompat {
  val matchAll: Filter = Filter.all

  def toFilter(target: FilterTarget): Filter = Filter(record => matches(target, record))

  def toFilter(predicate: MemoizedRecord => IO[FilteringError, Boolean]): Filter = Filter(predicate)

  /** The schema registry id of bytes in its wire format: magic byte 0, then the id as 4 big-endian bytes. */
  def schemaIdOf(bytes: Array[Byte]): Option[Int] =
    // The buffer reads big-endian, so bytes 00 00 00 00 2A give Some(42); fewer than 5 bytes or a
    // first byte other than 0 give None.
    Option.when(bytes.length >= 5 && bytes(0) == 0)(ByteBuffer.wrap(bytes, 1, 4).getInt)

  /** The schema version id of bytes in the Glue wire format: version byte 3, compression byte, then the UUID. */
  def glueSchemaIdOf(bytes: Array[Byte]): Option[UUID] =
    // 18 bytes are the version byte, the compression byte and the 16 UUID bytes; the compression
    // byte is not checked.
    Option.when(bytes.length >= 18 && bytes(0) == 3) {
      val buffer = ByteBuffer.wrap(bytes, 2, 16)
      // The first long becomes the most significant bits of the UUID and the second the least
      // significant.
      new UUID(buffer.getLong, buffer.getLong)
    }

  private def matches(target: FilterTarget, record: MemoizedRecord): UIO[Boolean] = target match {
    // first :: others is never empty, so neither combinator has a vacuous case; forall stops at
    // the first false and exists stops at the first true.
    case AllOf(first, others) => ZIO.forall(first :: others)(matches(_, record))
    case OneOf(first, others) => ZIO.exists(first :: others)(matches(_, record))
    // Option turns a null key into None, which the null and size tests rely on.
    case Key(filter)          => matchesData(filter, Option(record.raw.key()), record.deserializedKey)
    case Value(filter)        => matchesData(filter, Option(record.raw.value()), record.deserializedValue)
    case HeaderKey(filter)    =>
      // A record without headers matches no header test.
      ZIO.succeed(record.raw.headers().toArray.exists(h => matchesString(filter, h.key())))
    case HeaderValue(filter)  =>
      // Headers with a null value are skipped rather than tested as empty text.
      ZIO.succeed(
        record.raw.headers().toArray.exists(h => Option(h.value()).exists(v => matchesString(filter, new String(v, StandardCharsets.UTF_8))))
      )
  }

  /** A record whose data is null or could not be deserialized passes no test on its content. */
  private def matchesData(
      filter: FilterTarget.Filter,
      bytes: Option[Array[Byte]],
      deserialized: IO[Throwable, Option[DeserializedData]]
  ): UIO[Boolean] = {
    // A failed deserialization and a None result both give false.
    def onText(test: String => Boolean): UIO[Boolean] = deserialized.fold(_ => false, _.exists(data => test(data.value)))
    filter match {
      case FilterTarget.Filter.IsNull          => ZIO.succeed(bytes.isEmpty)
      // A null payload counts as 0 bytes, so AboveSize is false for it and BelowSize(5) is true.
      case FilterTarget.Filter.AboveSize(size) => ZIO.succeed(bytes.fold(0)(_.length) > size)
      case FilterTarget.Filter.BelowSize(size) => ZIO.succeed(bytes.fold(0)(_.length) < size)
      case FilterTarget.Filter.SchemaId(id)    => ZIO.succeed(bytes.flatMap(schemaIdOf).contains(id))
      case FilterTarget.Filter.GlueSchemaId(id) => ZIO.succeed(bytes.flatMap(glueSchemaIdOf).contains(id))
      case f: StringFilter                     => onText(matchesString(f, _))
      // The text is trimmed first, so " 12.5 " reads as 12.5; text that is not a number gives
      // false.
      case f: NumericFilter                    => onText(text => Try(BigDecimal(text.trim)).toOption.exists(matchesNumber(f, _)))
      case JsonFilter.JsonPath(path, f)        =>
        // Invalid JSON or a failing jq program gives false; a program with several outputs yields
        // one array, which no string or number test matches.
        onText(text => parser.parse(text).flatMap(JqService.project(path, _)).toOption.exists(matchesJson(f, _)))
    }
  }

  private def matchesJson(filter: JsonFormatFilter, json: Json): Boolean = filter match {
    case JsonFormatFilter.IsNull               => json.isNull
    // Only JSON booleans match, so the string "true" does not.
    case JsonFormatFilter.IsTrue               => json.asBoolean.contains(true)
    case JsonFormatFilter.IsFalse              => json.asBoolean.contains(false)
    case JsonFormatFilter.StringJsonFilter(f)  => json.asString.exists(matchesString(f, _))
    // A number that circe cannot turn into a BigDecimal gives false.
    case JsonFormatFilter.NumericJsonFilter(f) => json.asNumber.flatMap(_.toBigDecimal).exists(matchesNumber(f, _))
  }

  private def matchesString(filter: StringFilter, text: String): Boolean = filter match {
    case StringFilter.Equals(value)         => text == value
    case StringFilter.NotEquals(value)      => text != value
    case StringFilter.IsEmpty               => text.isEmpty
    case StringFilter.IsNotEmpty            => text.nonEmpty
    case StringFilter.Contains(value)       => text.contains(value)
    case StringFilter.DoesNotContain(value) => !text.contains(value)
    case StringFilter.StartsWith(value)     => text.startsWith(value)
    case StringFilter.EndsWith(value)       => text.endsWith(value)
    // findFirstIn is not anchored: the pattern ab matches xaby.
    case regex: StringFilter.Regex          => regex.regex.findFirstIn(text).isDefined
  }

  private def matchesNumber(filter: NumericFilter, n: BigDecimal): Boolean = filter match {
    case NumericFilter.Equals(value)              => n == value
    case NumericFilter.NotEquals(value)           => n != value
    case NumericFilter.GreaterThan(value)         => n > value
    case NumericFilter.GreaterThanOrEquals(value) => n >= value
    case NumericFilter.LesserThan(value)          => n < value
    case NumericFilter.LesserThanOrEquals(value)  => n <= value
    // Both bounds are included, so 5 and 10 are between 5 and 10; NotBetween is the exact
    // complement.
    case NumericFilter.Between(min, max)          => n >= min && n <= max
    case NumericFilter.NotBetween(min, max)       => n < min || n > max
  }
}
