package io.alrelin.devtools.api.core.serde

import com.google.protobuf.util.JsonFormat
import com.google.protobuf.DynamicMessage
import io.circe.Json
import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchema
import io.confluent.kafka.serializers.protobuf.KafkaProtobufSerializer
import org.apache.kafka.common.header.Headers
import zio.{Task, ZIO}
import zio.kafka.serde.Serializer

/**
 * Serializes circe JSON as a protobuf message of a fixed Confluent ProtobufSchema. A fresh builder
 * comes from the schema on each call, the JSON is merged into it and the built DynamicMessage goes
 * to the Confluent protobuf serializer for the topic.
 */
final class ConstProtobufSerializer(protobufSerializer: KafkaProtobufSerializer[DynamicMessage], schema: ProtobufSchema) extends Serializer[Any, Json] {

  override def serialize(topic: String, headers: Headers, value: Json): Task[Array[Byte]] =
    ZIO.attempt {
      val protoMessageBuilder = schema.newMessageBuilder
      // Merging uses protobuf's JSON mapping, so unknown fields or mistyped values throw, and
      // ZIO.attempt turns that into a failure.
      JsonFormat.parser().merge(value.noSpaces, protoMessageBuilder)
      val protoMessage = protoMessageBuilder.build()
      protobufSerializer.serialize(topic, protoMessage)
    }

}
