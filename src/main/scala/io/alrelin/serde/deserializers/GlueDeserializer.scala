/*
 * Turns Kafka bytes written by the Glue schema registry serializer into DeserializedData. make
 * wraps the Glue deserializer as a zio-kafka Deserializer, and Glue decodes each payload. render
 * then picks the format and text from the runtime type of the decoded object, and schemaVersionId
 * reads the schema version id straight from the raw bytes.
 */
package io.alrelin.serde.deserializers

import com.amazonaws.services.schemaregistry.deserializers.GlueSchemaRegistryKafkaDeserializer
import com.amazonaws.services.schemaregistry.serializers.json.JsonDataWithSchema
import com.google.protobuf.Message
import io.alrelin.serde.domain.{DeserializedData, DeserializedFormat}
import io.circe.parser
import org.apache.avro.generic.GenericContainer
import org.apache.kafka.common.header.Headers
import zio.kafka.serde.Deserializer
import zio.{RIO, ZIO}

import java.nio.ByteBuffer
import java.util.UUID

/** Reads payloads written with the Glue registry serializer (Avro, JSON schema or Protobuf). */
object GlueDeserializer {

  def make(glue: GlueSchemaRegistryKafkaDeserializer): Deserializer[Any, Option[DeserializedData]] =
    new Deserializer[Any, Option[DeserializedData]] {
      override def deserialize(topic: String, headers: Headers, data: Array[Byte]): RIO[Any, Option[DeserializedData]] =
        // Runs on the blocking pool because Glue may fetch the schema from the registry. A null
        // result becomes None, so the record yields no data instead of failing.
        ZIO.attemptBlocking(Option(glue.deserialize(topic, headers, data))).flatMap {
          case None        => ZIO.none
          // ZIO.attempt turns an exception from render into a failed effect. schemaId comes from
          // the bytes, not from the result Glue returns.
          case Some(value) => ZIO.attempt(Some(render(value).copy(schemaId = schemaVersionId(data))))
        }
    }

  private def render(value: AnyRef): DeserializedData = value match {
    case record: GenericContainer =>
      DeserializedData(DeserializedFormat.DeserializedAvroSR(record.getSchema.getFullName), Deserializers.genericData.toString(record))
    case message: Message =>
      DeserializedData(DeserializedFormat.DeserializedProtobufSR(message.getDescriptorForType.getFullName), Deserializers.protobufToJson(message))
    case json: JsonDataWithSchema =>
      // A schema that is not JSON, or has no string title, gives a title of None.
      val title = parser.parse(json.getSchema).toOption.flatMap(_.hcursor.get[String]("title").toOption)
      DeserializedData(DeserializedFormat.DeserializedJsonSR(title), json.getPayload)
    case other => DeserializedData(DeserializedFormat.DeserializedString, other.toString)
  }

  /** The Glue wire format: header version byte, compression byte, then the schema version id (a UUID). */
  private def schemaVersionId(data: Array[Byte]): Option[String] =
    // Needs at least 18 bytes: two header bytes and a 16-byte UUID. A shorter payload gives None.
    Option.when(data.length >= 18) {
      val buffer = ByteBuffer.wrap(data, 2, 16)
      new UUID(buffer.getLong, buffer.getLong).toString
    }
}
