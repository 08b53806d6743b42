/*
 * Models Kafka ACL resource-pattern types as an enumeratum enum, which builds name lookup, Circe
 * JSON codecs and Tapir codecs from the values list. A sealed sub-trait groups Literal, Prefixed
 * and Unknown, and only that subset gets derived Caliban schema and argument builders. The four
 * converters map each case one to one onto the same-named constant of the Apache Kafka Java enum
 * or the zio-kafka admin enum.
 */
package io.alrelin.devtools.api.core.model.acl

import caliban.schema.Schema
import caliban.schema.ArgBuilder
import enumeratum._

sealed trait PatternType extends EnumEntry

case object PatternType
    extends Enum[PatternType]
    with CirceEnum[PatternType]
    with sttp.tapir.codec.enumeratum.TapirCodecEnumeratum {

  case object Any      extends PatternType

  /**
   * Any and Match do not extend this trait, so a field typed with it can hold only Literal,
   * Prefixed or Unknown.
   */
  sealed trait PatternTypeForResourcePattern extends PatternType

  case object PatternTypeForResourcePattern {
    given Schema[scala.Any, PatternTypeForResourcePattern] = Schema.Auto.derived
    given ArgBuilder[PatternTypeForResourcePattern]     = ArgBuilder.Auto.derived
    case object Literal  extends PatternTypeForResourcePattern
    case object Prefixed extends PatternTypeForResourcePattern
    case object Unknown  extends PatternTypeForResourcePattern
  }

  case object Match    extends PatternType

  export PatternTypeForResourcePattern.*

  /**
   * The list is written by hand, so a new case must also be added here, or enumeratum name lookup
   * and the codecs will not know it.
   */
  override val values: IndexedSeq[PatternType] = IndexedSeq(Literal, Prefixed, Unknown, Any, Match)

  /**
   * This is the inverse of toJava; for example, PREFIXED becomes Prefixed.
   */
  def fromJava(javaPatternType: org.apache.kafka.common.resource.PatternType): PatternType =
    javaPatternType match {
      case org.apache.kafka.common.resource.PatternType.UNKNOWN  => Unknown
      case org.apache.kafka.common.resource.PatternType.ANY      => Any
      case org.apache.kafka.common.resource.PatternType.MATCH    => Match
      case org.apache.kafka.common.resource.PatternType.LITERAL  => Literal
      case org.apache.kafka.common.resource.PatternType.PREFIXED => Prefixed
    }

  def fromKafka(patternType: zio.kafka.admin.resource.PatternType): PatternType =
    patternType match {
      case zio.kafka.admin.resource.PatternType.Unknown  => Unknown
      case zio.kafka.admin.resource.PatternType.Any      => Any
      case zio.kafka.admin.resource.PatternType.Match    => Match
      case zio.kafka.admin.resource.PatternType.Literal  => Literal
      case zio.kafka.admin.resource.PatternType.Prefixed => Prefixed
    }

  def toJava(resourceType: PatternType): org.apache.kafka.common.resource.PatternType =
    resourceType match {
      case Unknown  => org.apache.kafka.common.resource.PatternType.UNKNOWN
      case Literal  => org.apache.kafka.common.resource.PatternType.LITERAL
      case Prefixed => org.apache.kafka.common.resource.PatternType.PREFIXED
      case Any      => org.apache.kafka.common.resource.PatternType.ANY
      case Match    => org.apache.kafka.common.resource.PatternType.MATCH
    }

  /**
   * As an extension it is called as patternType.toKafka, and it round-trips with fromKafka:
   * Prefixed.toKafka gives zio-kafka Prefixed, and fromKafka maps that back to Prefixed.
   */
  extension (resourceType: PatternType) def toKafka: zio.kafka.admin.resource.PatternType =
    resourceType match {
      case Unknown  => zio.kafka.admin.resource.PatternType.Unknown
      case Literal  => zio.kafka.admin.resource.PatternType.Literal
      case Prefixed => zio.kafka.admin.resource.PatternType.Prefixed
      case Any      => zio.kafka.admin.resource.PatternType.Any
      case Match    => zio.kafka.admin.resource.PatternType.Match
    }
}
