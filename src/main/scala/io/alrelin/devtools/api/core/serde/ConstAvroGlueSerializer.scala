/*
 * Turns a circe JSON value into Avro bytes through the Glue schema registry serializer, always
 * against the one schema given at construction. The JSON text is decoded with Avro's JSON decoder
 * into a generic record, and that record is serialized for the topic. Any decoding or serializer
 * failure becomes a failed effect instead of a thrown exception.
 */
package io.alrelin.devtools.api.core.serde

import com.amazonaws.services.schemaregistry.serializers.GlueSchemaRegistryKafkaSerializer
import io.circe.Json
import org.apache.avro.Schema
import org.apache.avro.generic.{GenericDatumReader, GenericRecord}
import org.apache.avro.io.DecoderFactory
import org.apache.kafka.common.header.Headers
import zio.{RIO, ZIO}
import zio.kafka.serde.Serializer

final class ConstAvroGlueSerializer(avroSerializer: GlueSchemaRegistryKafkaSerializer, schema: Schema) extends Serializer[Any, Json] {

  override def serialize(topic: String, headers: Headers, json: Json): RIO[Any, Array[Byte]] =
    ZIO.attempt {
      // Avro's JSON decoder expects Avro's own JSON encoding, so union values must be wrapped in
      // an object keyed by branch type; plain JSON for a union field fails here.
      val decoder       = DecoderFactory.get().jsonDecoder(schema, json.noSpaces)
      val reader        = new GenericDatumReader[GenericRecord](schema)
      // Passing null as the reuse argument makes the reader build a fresh record on each call.
      val genericRecord = reader.read(null, decoder)
      avroSerializer.serialize(topic, genericRecord)
    }

}
