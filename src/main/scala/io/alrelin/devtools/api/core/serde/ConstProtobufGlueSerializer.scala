/*
 * Builds a dynamic protobuf message from circe JSON for the one descriptor given at construction,
 * then serializes it with the Glue schema registry serializer. JSON parsing, message building and
 * serialization all run inside one ZIO.attempt, so any exception becomes a failed effect.
 */
package io.alrelin.devtools.api.core.serde

import com.amazonaws.services.schemaregistry.serializers.GlueSchemaRegistryKafkaSerializer
import com.google.protobuf.Descriptors.Descriptor
import com.google.protobuf.util.JsonFormat
import com.google.protobuf.DynamicMessage
import io.circe.Json
import org.apache.kafka.common.header.Headers
import zio.{RIO, ZIO}
import zio.kafka.serde.Serializer

final class ConstProtobufGlueSerializer(protobufSerializer: GlueSchemaRegistryKafkaSerializer, schema: Descriptor) extends Serializer[Any, Json] {

  override def serialize(topic: String, headers: Headers, value: Json): RIO[Any, Array[Byte]] =
    ZIO.attempt {
      val protoMessageBuilder = DynamicMessage.newBuilder(schema)
      // JsonFormat reads protobuf's canonical JSON mapping; by default it rejects field names
      // unknown to the descriptor, so such input fails the effect.
      JsonFormat.parser().merge(value.noSpaces, protoMessageBuilder)
      val protoMessage = protoMessageBuilder.build()
      protobufSerializer.serialize(topic, protoMessage)
    }

}
