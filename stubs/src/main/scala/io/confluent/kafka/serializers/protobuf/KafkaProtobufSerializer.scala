// Stand-in for the Confluent Protobuf Kafka serializer/deserializer (registry wire format with message-index varints).
package io.confluent.kafka.serializers.protobuf

import com.google.protobuf.{DynamicMessage, Message}
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient
import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchema
import io.confluent.kafka.serializers.{SerdeSettings, Wire}
import org.apache.kafka.common.errors.SerializationException
import org.apache.kafka.common.serialization.{Deserializer, Serializer}
import org.apache.kafka.common.utils.ByteUtils

// Writes with the registry schema of the pinned use.schema.id (the schema of a message alone is not turned into .proto text here).
class KafkaProtobufSerializer[T <: Message](client: SchemaRegistryClient) extends Serializer[T] {
  @volatile private var settings = SerdeSettings.default

  override def configure(configs: java.util.Map[String, ?], isKey: Boolean): Unit = settings = SerdeSettings(configs, isKey)

  override def serialize(topic: String, data: T): Array[Byte] =
    if (data == null) null
    else {
      val (id, schema) = Wire.schemaFor(
        client,
        settings,
        topic,
        throw new SerializationException("The Protobuf serializer needs use.schema.id to name the registry schema")
      )
      val fullName = data.getDescriptorForType.getFullName
      val indexes = schema
        .asInstanceOf[ProtobufSchema]
        .messageIndexes(fullName)
        .getOrElse(throw new SerializationException(s"Message $fullName is not in the schema of id $id"))
      try
        Wire.write(id) { out =>
          // [0] (the first message) is written as a single 0; otherwise the count, then each index (zigzag varints)
          if (indexes == List(0)) ByteUtils.writeVarint(0, out)
          else {
            ByteUtils.writeVarint(indexes.size, out)
            indexes.foreach(ByteUtils.writeVarint(_, out))
          }
          data.writeTo(out)
        }
      catch { case e: Exception => throw new SerializationException(s"Error serializing Protobuf message: ${e.getMessage}", e) }
    }
}

class KafkaProtobufDeserializer[T <: Message](client: SchemaRegistryClient) extends Deserializer[T] {
  override def deserialize(topic: String, bytes: Array[Byte]): T =
    if (bytes == null) null.asInstanceOf[T]
    else {
      val (id, buffer) = Wire.read(bytes)
      try {
        val count   = ByteUtils.readVarint(buffer)
        val indexes = if (count == 0) List(0) else List.fill(count)(ByteUtils.readVarint(buffer))
        val schema  = client.getSchemaById(id).asInstanceOf[ProtobufSchema]
        // The result is always a DynamicMessage cast to T; with no configure,
        // specific.protobuf.value.type is ignored, whereas the Confluent deserializer uses it to
        // parse into that generated class.
        DynamicMessage.parseFrom(schema.descriptorAt(indexes), Wire.remaining(buffer)).asInstanceOf[T]
      } catch { case e: Exception => throw new SerializationException(s"Error deserializing Protobuf message for id $id: ${e.getMessage}", e) }
    }
}
