/*
 * Forwards an already generated Avro value to the Glue schema registry serializer. Only the
 * value's datum is passed with the topic; no conversion happens here, and exceptions become failed
 * effects.
 */
package io.alrelin.devtools.api.core.serde

import com.amazonaws.services.schemaregistry.serializers.GlueSchemaRegistryKafkaSerializer
import io.alrelin.generation.avro.AvroGen
import org.apache.kafka.common.header.Headers
import zio.{RIO, ZIO}
import zio.kafka.serde.Serializer

final class GenAvroGlueSerializer(avroSerializer: GlueSchemaRegistryKafkaSerializer) extends Serializer[Any, AvroGen] {

  override def serialize(topic: String, headers: Headers, value: AvroGen): RIO[Any, Array[Byte]] =
    ZIO.attempt(avroSerializer.serialize(topic, value.datum))

}
