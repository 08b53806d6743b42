/*
 * Supplies circe decoders for the project's property case classes, a case-insensitive charset
 * decoder, and a recursive converter from Jackson trees to circe `Json`. Each props decoder is
 * derived separately, with its own local configuration. `jacksonToCirce` output can then be
 * decoded with these implicits.
 */
package io.alrelin.generation.avro

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.JsonNodeType
import io.circe.derivation.{ ConfiguredDecoder, Configuration }
import io.circe.{ Decoder, Json }
import io.alrelin.generation.types.GenType.GenString.Charset

import scala.jdk.CollectionConverters._
object Codecs {

  implicit val charsetsDecoder: Decoder[Charset] =
    // A JSON value that is not a string fails inside `decodeString`, before
    // `Charset.withNameInsensitive` is ever called.
    Decoder.decodeString.map(Charset.withNameInsensitive)

  implicit val timeMicrosPropsDecoder: Decoder[TimeMicrosProps] = {
    // This local implicit `Configuration.default` applies only to this derivation, so JSON keys
    // must match the case class field names exactly; the same pattern repeats for every props
    // decoder below.
    implicit val config: Configuration = Configuration.default
    ConfiguredDecoder.derived[TimeMicrosProps]
  }

  implicit val longPropsDecoder: Decoder[LongProps] = {
    implicit val config: Configuration = Configuration.default
    ConfiguredDecoder.derived[LongProps]
  }

  implicit val datePropsDecoder: Decoder[DateProps] = {
    implicit val config: Configuration = Configuration.default
    ConfiguredDecoder.derived[DateProps]
  }

  implicit val timeMillisPropsDecoder: Decoder[TimeMillisProps] = {
    implicit val config: Configuration = Configuration.default
    ConfiguredDecoder.derived[TimeMillisProps]
  }

  implicit val intPropsDecoder: Decoder[IntProps] = {
    implicit val config: Configuration = Configuration.default
    ConfiguredDecoder.derived[IntProps]
  }

  implicit val floatPropsDecoder: Decoder[FloatProps] = {
    implicit val config: Configuration = Configuration.default
    ConfiguredDecoder.derived[FloatProps]
  }

  implicit val doublePropsDecoder: Decoder[DoubleProps] = {
    implicit val config: Configuration = Configuration.default
    ConfiguredDecoder.derived[DoubleProps]
  }

  implicit val booleanPropsDecoder: Decoder[BooleanProps] = {
    implicit val config: Configuration = Configuration.default
    ConfiguredDecoder.derived[BooleanProps]
  }

  implicit val arrayPropsDecoder: Decoder[ArrayProps] = {
    implicit val config: Configuration = Configuration.default
    ConfiguredDecoder.derived[ArrayProps]
  }
  implicit val stringPropsDecoder: Decoder[StringProps] = {
    implicit val config: Configuration = Configuration.default
    ConfiguredDecoder.derived[StringProps]
  }
  implicit val bytePropsDecoder: Decoder[ByteProps] = {
    implicit val config: Configuration = Configuration.default
    ConfiguredDecoder.derived[ByteProps]
  }

  /**
   * Convert jackson json node to circe json
   */
  def jacksonToCirce(node: JsonNode): Json = {
    // The match is on the node's kind, so each JSON type maps to its circe counterpart.
    node.getNodeType match {
      case JsonNodeType.BOOLEAN => Json.fromBoolean(node.asBoolean())
      case JsonNodeType.STRING  => Json.fromString(node.asText())
      case JsonNodeType.NUMBER  =>
        if (node.isFloatingPointNumber) {
          // Going through the text keeps the exact digits; for example, 0.1 becomes
          // BigDecimal("0.1") rather than a rounded double.
          Json.fromBigDecimal(new java.math.BigDecimal(node.asText()))
        } else {
          // `bigIntegerValue` keeps integers larger than Long intact.
          Json.fromBigInt(BigInt(node.bigIntegerValue()))
        }
      case JsonNodeType.ARRAY  =>
        // The call recurses per element, so stack depth grows with nesting depth.
        Json.fromValues(node.elements().asScala.map(jacksonToCirce).iterator.to(Iterable))
      case JsonNodeType.OBJECT =>
        // Fields are added in the order Jackson iterates them.
        Json.fromFields(node.fields().asScala.map(m => (m.getKey, jacksonToCirce(m.getValue))).iterator.to(Iterable))
      // NULL, MISSING, BINARY and POJO nodes all become `Json.Null`.
      case _                    => Json.Null
    }
  }
}
