/*
 * Serializes circe JSON for a Confluent JSON-schema registry by reparsing it as a Jackson tree and
 * wrapping it with a fixed JsonSchema. The Confluent serializer receives that envelope, so it uses
 * the given schema rather than deriving one.
 */
package io.alrelin.devtools.api.core.serde

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import io.circe.Json
import io.confluent.kafka.schemaregistry.json.JsonSchema
import io.confluent.kafka.schemaregistry.json.JsonSchemaUtils
import io.confluent.kafka.serializers.json.KafkaJsonSchemaSerializer
import org.apache.kafka.common.header.Headers
import zio.{Task, ZIO}
import zio.kafka.serde.Serializer

final class GenAndConstJsonSerializer(
    jsonSerializer: KafkaJsonSchemaSerializer[ObjectNode],
    schema: JsonSchema
) extends Serializer[Any, Json] {

  /**
   * One ObjectMapper is kept for the whole instance; Jackson mappers can be shared for reads once
   * configured, so serialize calls need not build their own.
   */
  private val mapper = new ObjectMapper

  override def serialize(topic: String, headers: Headers, value: Json): Task[Array[Byte]] =
    ZIO.attempt {
      val payload  = mapper.readTree(value.noSpaces)
      // The envelope pairs the schema with the parsed tree, which is the form the ObjectNode-typed
      // serializer expects.
      val envelope = JsonSchemaUtils.envelope(schema, payload)
      jsonSerializer.serialize(topic, envelope)
    }

}
