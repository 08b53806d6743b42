/*
 * Turns a generated protobuf value into Glue-registry bytes. The generator's raw bytes are parsed
 * back into a DynamicMessage of the descriptor given at construction, and that message is
 * serialized with the topic and record headers.
 */
package io.alrelin.devtools.api.core.serde

import com.amazonaws.services.schemaregistry.serializers.GlueSchemaRegistryKafkaSerializer
import com.google.protobuf.Descriptors.Descriptor
import com.google.protobuf.DynamicMessage
import io.alrelin.generation.protobuf.ProtoGen
import org.apache.kafka.common.header.Headers
import zio.{RIO, ZIO}
import zio.kafka.serde.Serializer

final class GenProtobufGlueSerializer(protobufSerializer: GlueSchemaRegistryKafkaSerializer, schema: Descriptor) extends Serializer[Any, ProtoGen] {

  override def serialize(topic: String, headers: Headers, value: ProtoGen): RIO[Any, Array[Byte]] =
    ZIO.attempt {
      // re-parse the generated raw bytes into a message of the target schema
      val message = DynamicMessage.parseFrom(schema, value.raw)
      protobufSerializer.serialize(topic, headers, message)
    }

}
