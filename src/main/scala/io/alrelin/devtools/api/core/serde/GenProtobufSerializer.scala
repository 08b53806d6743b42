/*
 * Turns a generated protobuf value into Confluent-registry bytes. The raw bytes are parsed into a
 * DynamicMessage using the descriptor of the fixed ProtobufSchema, then serialized with the topic
 * and headers.
 */
package io.alrelin.devtools.api.core.serde

import com.google.protobuf.DynamicMessage
import io.alrelin.generation.protobuf.ProtoGen
import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchema
import io.confluent.kafka.serializers.protobuf.KafkaProtobufSerializer
import org.apache.kafka.common.header.Headers
import zio.{Task, ZIO}
import zio.kafka.serde.Serializer

final class GenProtobufSerializer(protobufSerializer: KafkaProtobufSerializer[DynamicMessage], schema: ProtobufSchema) extends Serializer[Any, ProtoGen] {

  override def serialize(topic: String, headers: Headers, value: ProtoGen): Task[Array[Byte]] =
    ZIO.attempt {
      // re-parse the generated raw bytes into a message of the target schema
      val message = DynamicMessage.parseFrom(schema.toDescriptor, value.raw)
      protobufSerializer.serialize(topic, headers, message)
    }

}
