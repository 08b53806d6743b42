/*
 * Converts JSON text into Avro data for a given schema. convert parses the text, then toAvro walks
 * the schema and the JSON together and returns None on the first mismatch, which becomes an
 * IllegalArgumentException. A top-level record schema returns the record. Anything else is
 * binary-encoded by encode, and the schema id effect runs only on that path.
 */
package io.alrelin.serde.serializers

import io.alrelin.devtools.api.common.types.primitives.Natural
import io.circe.{Json, parser}
import org.apache.avro.Schema
import org.apache.avro.Schema.Type.*
import org.apache.avro.generic.{GenericData, GenericDatumWriter, GenericRecord}
import org.apache.avro.io.EncoderFactory
import zio.{Task, UIO, ZIO}

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import scala.jdk.CollectionConverters.*
import scala.util.Try

/**
 * Reads plain JSON (unions untagged, bytes and fixed as text) as Avro data of a schema. A record
 * schema gives the record; any other schema gives the encoded bytes, in the registry wire format
 * (magic byte 0, then the 4-byte schema id) when a schema id is given.
 */
object JsonToAvro {

  def convert(json: String, schema: Schema, schemaId: UIO[Option[Natural]]): Task[Either[Array[Byte], GenericRecord]] =
    for {
      parsed <- ZIO.fromEither(parser.parse(json))
      datum  <- ZIO.fromEither(toAvro(parsed, schema).toRight(new IllegalArgumentException(s"JSON does not match the Avro schema: $json")))
      result <- datum match {
                  // The check is on the type of the top schema, so a union whose matching branch
                  // is a record still goes to encode.
                  case record: GenericRecord if schema.getType == RECORD => ZIO.right(record)
                  case other                                             => schemaId.flatMap(id => ZIO.attempt(Left(encode(other, schema, id))))
                }
    } yield result

  private def encode(datum: Any, schema: Schema, schemaId: Option[Natural]): Array[Byte] = {
    val out = new ByteArrayOutputStream()
    // The id follows magic byte 0 and is big-endian, the ByteBuffer default: id 258 writes 0, 0,
    // 0, 1, 2 ahead of the data.
    schemaId.foreach { id =>
      out.write(0)
      out.write(ByteBuffer.allocate(4).putInt(id).array())
    }
    val encoder = EncoderFactory.get().binaryEncoder(out, null)
    new GenericDatumWriter[Any](schema).write(datum, encoder)
    // The binary encoder buffers, so without flush bytes could still be missing from out.
    encoder.flush()
    out.toByteArray
  }

  private def toAvro(json: Json, schema: Schema): Option[Any] =
    schema.getType match {
      // Only JSON null matches, giving Some(null) so that null counts as a converted value.
      case NULL    => Option.when(json.isNull)(null)
      case BOOLEAN => json.asBoolean
      // toInt is None for fractions and out-of-range numbers: 1.5 and 3000000000 both fail as INT,
      // and 3000000000 passes as LONG.
      case INT     => json.asNumber.flatMap(_.toInt)
      case LONG    => json.asNumber.flatMap(_.toLong)
      case FLOAT   => json.asNumber.map(_.toFloat)
      case DOUBLE  => json.asNumber.map(_.toDouble)
      case STRING  => json.asString
      // Each character becomes one byte, so text with characters past U+00FF does not round-trip.
      case BYTES   => json.asString.map(s => ByteBuffer.wrap(s.getBytes(StandardCharsets.ISO_8859_1)))
      // The byte length of the string must equal the fixed size: a fixed of 4 needs exactly four
      // characters.
      case FIXED =>
        json.asString
          .map(_.getBytes(StandardCharsets.ISO_8859_1))
          .filter(_.length == schema.getFixedSize)
          .map(new GenericData.Fixed(schema, _))
      case ENUM  => json.asString.filter(schema.getEnumSymbols.contains).map(new GenericData.EnumSymbol(schema, _))
      case ARRAY =>
        json.asArray.flatMap { values =>
          // Any element that fails makes the whole array None, and map entries below follow the
          // same rule.
          val items = values.map(toAvro(_, schema.getElementType))
          Option.when(items.forall(_.isDefined))(items.flatten.asJava)
        }
      case MAP =>
        json.asObject.flatMap { obj =>
          val entries = obj.toList.map { case (k, v) => toAvro(v, schema.getValueType).map(k -> _) }
          Option.when(entries.forall(_.isDefined))(entries.flatten.toMap.asJava)
        }
      // Branches are tried in schema order and the first that converts wins: with ["int","long"]
      // the number 5 is stored as int, and with ["null","string"] the text "x" skips null.
      case UNION => schema.getTypes.asScala.iterator.map(toAvro(json, _)).collectFirst { case Some(v) => v }
      case RECORD =>
        json.asObject.flatMap { obj =>
          val record = new GenericData.Record(schema)
          val fields = schema.getFields.asScala.map { field =>
            val value = obj(field.name()) match {
              case Some(v) => toAvro(v, field.schema())
              // A missing key takes the default of the field, or fails the record when there is
              // none. JSON keys the schema lacks are ignored.
              case None    => Option.when(field.hasDefaultValue)(GenericData.get().getDefaultValue(field))
            }
            value.map(record.put(field.pos(), _))
          }
          Option.when(fields.forall(_.isDefined))(record)
        }
    }
}
