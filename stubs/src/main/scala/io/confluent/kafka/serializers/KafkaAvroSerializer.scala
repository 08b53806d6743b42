// Stand-in for the Confluent Avro Kafka serializer/deserializer (registry wire format over Apache Avro binary encoding).
package io.confluent.kafka.serializers

import io.confluent.kafka.schemaregistry.avro.AvroSchema
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient
import org.apache.avro.Schema
import org.apache.avro.generic.{GenericContainer, GenericDatumReader, GenericDatumWriter}
import org.apache.avro.io.{DecoderFactory, EncoderFactory}
import org.apache.kafka.common.errors.SerializationException
import org.apache.kafka.common.serialization.{Deserializer, Serializer}

import java.nio.ByteBuffer

class KafkaAvroSerializer(client: SchemaRegistryClient) extends Serializer[Any] {
  @volatile private var settings = SerdeSettings.default

  override def configure(configs: java.util.Map[String, ?], isKey: Boolean): Unit = settings = SerdeSettings(configs, isKey)

  override def serialize(topic: String, data: Any): Array[Byte] =
    if (data == null) null
    else {
      val (id, schema) = Wire.schemaFor(client, settings, topic, new AvroSchema(KafkaAvroSerializer.schemaOf(data)))
      val avroSchema   = schema.asInstanceOf[AvroSchema].rawSchema()
      try
        Wire.write(id) { out =>
          (avroSchema.getType, data) match {
            case (Schema.Type.BYTES, bytes: Array[Byte]) => out.write(bytes)
            case _ =>
              val encoder = EncoderFactory.get().directBinaryEncoder(out, null)
              new GenericDatumWriter[Any](avroSchema).write(data, encoder)
              encoder.flush()
          }
        }
      catch { case e: Exception => throw new SerializationException(s"Error serializing Avro message: ${e.getMessage}", e) }
    }
}

object KafkaAvroSerializer {
  private def schemaOf(data: Any): Schema = data match {
    case c: GenericContainer              => c.getSchema
    case _: CharSequence                  => Schema.create(Schema.Type.STRING)
    case _: java.lang.Integer             => Schema.create(Schema.Type.INT)
    case _: java.lang.Long                => Schema.create(Schema.Type.LONG)
    case _: java.lang.Float               => Schema.create(Schema.Type.FLOAT)
    case _: java.lang.Double              => Schema.create(Schema.Type.DOUBLE)
    case _: java.lang.Boolean             => Schema.create(Schema.Type.BOOLEAN)
    case _: Array[Byte] | _: ByteBuffer   => Schema.create(Schema.Type.BYTES)
    case other                            => throw new SerializationException(s"Unsupported Avro type: ${other.getClass.getName}")
  }
}

/**
 * This stub has no configure, so settings such as specific.avro.reader are ignored and records
 * always come back generic; the Confluent deserializer reads them in configure.
 */
class KafkaAvroDeserializer(client: SchemaRegistryClient) extends Deserializer[AnyRef] {
  override def deserialize(topic: String, bytes: Array[Byte]): AnyRef =
    if (bytes == null) null
    else {
      val (id, buffer) = Wire.read(bytes)
      try {
        val schema = client.getSchemaById(id).asInstanceOf[AvroSchema].rawSchema()
        if (schema.getType == Schema.Type.BYTES) Wire.remaining(buffer)
        else {
          val decoder = DecoderFactory.get().binaryDecoder(bytes, buffer.position(), buffer.remaining(), null)
          new GenericDatumReader[AnyRef](schema).read(null, decoder)
        }
      } catch { case e: Exception => throw new SerializationException(s"Error deserializing Avro message for id $id: ${e.getMessage}", e) }
    }
}
