// Stand-in for the Confluent JSON Schema Kafka serializer/deserializer (registry wire format, JSON payload via Jackson).
package io.confluent.kafka.serializers.json

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient
import io.confluent.kafka.schemaregistry.json.{JsonSchema, JsonSchemaUtils}
import io.confluent.kafka.serializers.{SerdeSettings, Wire}
import org.apache.kafka.common.errors.SerializationException
import org.apache.kafka.common.serialization.{Deserializer, Serializer}

// The schema comes from an envelope (JsonSchemaUtils.envelope) or from the pinned use.schema.id.
class KafkaJsonSchemaSerializer[T](client: SchemaRegistryClient) extends Serializer[T] {
  @volatile private var settings = SerdeSettings.default
  private val mapper             = new ObjectMapper()

  override def configure(configs: java.util.Map[String, ?], isKey: Boolean): Unit = settings = SerdeSettings(configs, isKey)

  override def serialize(topic: String, data: T): Array[Byte] =
    if (data == null) null
    else {
      val node: JsonNode = mapper.valueToTree(data)
      val (envelopeSchema, payload) =
        if (JsonSchemaUtils.isEnvelope(node)) Some(new JsonSchema(node.get("schema"))) -> node.get("payload") else None -> node
      // The Confluent serializer can also build a JSON schema from the object's class, but here a
      // value that is not an envelope fails unless use.schema.id is set.
      val (id, schema) = Wire.schemaFor(
        client,
        settings,
        topic,
        envelopeSchema.getOrElse(throw new SerializationException("No JSON schema: send an envelope or set use.schema.id"))
      )
      try {
        if (settings.failInvalidSchema) schema.asInstanceOf[JsonSchema].validate(payload)
        Wire.write(id)(out => out.write(mapper.writeValueAsBytes(payload)))
      } catch { case e: Exception => throw new SerializationException(s"Error serializing JSON message: ${e.getMessage}", e) }
    }
}

class KafkaJsonSchemaDeserializer[T](client: SchemaRegistryClient) extends Deserializer[T] {
  @volatile private var settings = SerdeSettings.default
  private val mapper             = new ObjectMapper()

  override def configure(configs: java.util.Map[String, ?], isKey: Boolean): Unit = settings = SerdeSettings(configs, isKey)

  override def deserialize(topic: String, bytes: Array[Byte]): T =
    if (bytes == null) null.asInstanceOf[T]
    else {
      val (id, buffer) = Wire.read(bytes)
      try {
        val schema = client.getSchemaById(id).asInstanceOf[JsonSchema]
        val value  = mapper.readTree(bytes, buffer.position(), buffer.remaining())
        if (settings.failInvalidSchema) schema.validate(value)
        // The value is always the Jackson tree cast to T, because json.value.type is not read
        // here, unlike the Confluent deserializer, which binds to that class.
        value.asInstanceOf[T]
      } catch { case e: Exception => throw new SerializationException(s"Error deserializing JSON message for id $id: ${e.getMessage}", e) }
    }
}
