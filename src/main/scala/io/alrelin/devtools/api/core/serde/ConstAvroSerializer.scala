/*
 * Converts circe JSON to bytes for a Confluent registry using a schema and schema id fixed at
 * construction. The compact JSON text goes to JsonToAvro.convert, which either yields finished
 * bytes or a record that the Confluent Avro serializer then encodes for the topic.
 */
package io.alrelin.devtools.api.core.serde

import io.circe.Json
import io.alrelin.devtools.api.common.types.primitives.Natural
import io.alrelin.serde.serializers.JsonToAvro
import io.confluent.kafka.serializers.KafkaAvroSerializer
import org.apache.avro.Schema
import org.apache.kafka.common.header.Headers
import zio.{Task, ZIO}
import zio.kafka.serde.Serializer

final class ConstAvroSerializer(avroSerializer: KafkaAvroSerializer, schema: Schema, schemaId: Natural) extends Serializer[Any, Json] {

  override def serialize(topic: String, headers: Headers, json: Json): Task[Array[Byte]] = json.noSpaces match {
    // An empty compact rendering yields an empty byte array, and neither the converter nor the
    // registry is called.
    case ""                    => ZIO.succeed(Array[Byte]())
    case payload: String =>
      JsonToAvro.convert(payload, schema, ZIO.some(schemaId)).flatMap {
        // Left carries bytes that are already encoded, so they are returned unchanged.
        case Left(bytes)   => ZIO.succeed(bytes)
        case Right(record) => ZIO.attempt(avroSerializer.serialize(topic, record))
      }

  }

}
