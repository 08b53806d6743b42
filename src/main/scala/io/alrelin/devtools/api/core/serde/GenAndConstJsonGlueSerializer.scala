/*
 * Sends circe JSON to the Glue serializer by pairing the compact JSON text with a JSON schema
 * string fixed at construction. The Glue serializer receives both together in one envelope, so no
 * schema lookup happens in this class.
 */
package io.alrelin.devtools.api.core.serde

import com.amazonaws.services.schemaregistry.serializers.GlueSchemaRegistryKafkaSerializer
import com.amazonaws.services.schemaregistry.serializers.json.JsonDataWithSchema
import io.circe.Json
import org.apache.kafka.common.header.Headers
import zio.{RIO, ZIO}
import zio.kafka.serde.Serializer

final class GenAndConstJsonGlueSerializer(
    jsonSerializer: GlueSchemaRegistryKafkaSerializer,
    jsonSchema: String
) extends Serializer[Any, Json] {

  override def serialize(topic: String, headers: Headers, value: Json): RIO[Any, Array[Byte]] =
    ZIO.attempt {
      // The payload is handed on as its compact text; the schema string is attached unchanged on
      // each call.
      val envelope: JsonDataWithSchema = JsonDataWithSchema.builder(jsonSchema, value.noSpaces).build()
      jsonSerializer.serialize(topic, envelope)
    }

}
