package io.alrelin.consumer.kafka.filter

import io.alrelin.devtools.api.common.types.primitives.Natural

import java.util.UUID
import scala.util.Try

/** What a structured consume filter tests: the key, the value or a header of a record. */
sealed trait FilterTarget

object FilterTarget {
  final case class AllOf(first: FilterTarget, others: List[FilterTarget]) extends FilterTarget
  final case class OneOf(first: FilterTarget, others: List[FilterTarget]) extends FilterTarget
  final case class Key(filter: Filter)                                     extends FilterTarget
  final case class Value(filter: Filter)                                   extends FilterTarget
  /** Matches when any header name passes the filter. */
  final case class HeaderKey(filter: Filter.StringFilter)                  extends FilterTarget
  /** Matches when any header value (as UTF-8 text) passes the filter. */
  final case class HeaderValue(filter: Filter.StringFilter)                extends FilterTarget

  sealed trait Filter

  object Filter {
    /** The serialized bytes are absent. */
    case object IsNull                             extends Filter
    /** Serialized size in bytes, strictly above / below. */
    final case class AboveSize(size: Natural)      extends Filter
    final case class BelowSize(size: Natural)      extends Filter
    /** The schema registry id of the wire format (magic byte 0, then the id on 4 bytes). */
    final case class SchemaId(id: Natural)         extends Filter
    /** The Glue schema version id of the Glue wire format (header version 3, compression, then the UUID). */
    final case class GlueSchemaId(id: UUID)        extends Filter

    /** Tests the deserialized text. */
    sealed trait StringFilter extends Filter

    object StringFilter {
      final case class Equals(value: String)         extends StringFilter
      final case class NotEquals(value: String)      extends StringFilter
      case object IsEmpty                            extends StringFilter
      case object IsNotEmpty                         extends StringFilter
      final case class Contains(value: String)       extends StringFilter
      final case class DoesNotContain(value: String) extends StringFilter
      final case class StartsWith(value: String)     extends StringFilter
      final case class EndsWith(value: String)       extends StringFilter
      /** Matches when the pattern is found in the text; its text form is the pattern. */
      final case class Regex private (regex: scala.util.matching.Regex) extends StringFilter {
        override def toString: String = regex.regex
      }

      object Regex {
        def apply(pattern: String): Try[Regex] = Try(new Regex(pattern.r))
      }
    }

    /** Tests the deserialized text read as a number. */
    sealed trait NumericFilter extends Filter

    object NumericFilter {
      final case class Equals(value: BigDecimal)                   extends NumericFilter
      final case class NotEquals(value: BigDecimal)                extends NumericFilter
      final case class GreaterThan(value: BigDecimal)              extends NumericFilter
      final case class GreaterThanOrEquals(value: BigDecimal)      extends NumericFilter
      final case class LesserThan(value: BigDecimal)               extends NumericFilter
      final case class LesserThanOrEquals(value: BigDecimal)       extends NumericFilter
      /** Bounds included. */
      final case class Between(min: BigDecimal, max: BigDecimal)    extends NumericFilter
      final case class NotBetween(min: BigDecimal, max: BigDecimal) extends NumericFilter
    }

    /** Tests a field of the deserialized JSON, reached with a jq path such as `.a.b[0]`. */
    sealed trait JsonFilter extends Filter

    object JsonFilter {
      final case class JsonPath(path: String, filter: JsonFormatFilter) extends JsonFilter

      sealed trait JsonFormatFilter

      object JsonFormatFilter {
        case object IsNull                                         extends JsonFormatFilter
        case object IsTrue                                         extends JsonFormatFilter
        case object IsFalse                                        extends JsonFormatFilter
        final case class StringJsonFilter(filter: StringFilter)    extends JsonFormatFilter
        final case class NumericJsonFilter(filter: NumericFilter)  extends JsonFormatFilter
      }
    }
  }
}
