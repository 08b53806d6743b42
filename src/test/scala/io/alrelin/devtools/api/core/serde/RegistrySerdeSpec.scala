/*
 * Round-trips values through a live schema registry for Avro, Protobuf and JSON Schema. A
 * generated or given value is serialized by the project's Gen* serializer wrapping the registry
 * serializer. It is then read back by the matching ConfluentSchemaRegistry deserializer and
 * compared as parsed JSON. Each test gets a scoped topic name whose value subject holds the
 * schema, and the serializer is pinned to that schema's id. The subject is deleted when the scope
 * closes.
 */
package io.alrelin.devtools.api.core.serde

import com.fasterxml.jackson.databind.node.ObjectNode
import com.google.protobuf.DynamicMessage
import io.alrelin.generation.avro.AvroDataGenerator
import io.alrelin.generation.protobuf.ProtobufGenerator
import io.alrelin.serde.deserializers.Deserializers.ConfluentSchemaRegistry
import io.alrelin.serde.{JsonSchema, ProtobufSchema}
import io.circe.parser.parse
import io.confluent.kafka.schemaregistry.SchemaProvider
import io.confluent.kafka.schemaregistry.avro.AvroSchemaProvider
import io.confluent.kafka.schemaregistry.client.{CachedSchemaRegistryClient, SchemaRegistryClient}
import io.confluent.kafka.schemaregistry.client.rest.RestService
import io.confluent.kafka.schemaregistry.json.JsonSchemaProvider
import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchemaProvider
import io.confluent.kafka.serializers.KafkaAvroSerializer
import io.confluent.kafka.serializers.json.KafkaJsonSchemaSerializer
import io.confluent.kafka.serializers.protobuf.KafkaProtobufSerializer
import org.apache.kafka.common.header.internals.RecordHeaders
import zio.*
import zio.test.*
import zio.test.junit.JUnitRunnableSpec

import scala.util.Try

class RegistrySerdeSpec extends JUnitRunnableSpec {
  /**
   * A single client serves all three tests: it knows the Avro, Protobuf and JSON Schema providers
   * and has a cache capacity of 100. It receives an empty config map.
   */
  private val client: SchemaRegistryClient = new CachedSchemaRegistryClient(
    new RestService("http://localhost:8081"), 100,
    java.util.Arrays.asList[SchemaProvider](new AvroSchemaProvider, new ProtobufSchemaProvider, new JsonSchemaProvider),
    java.util.Map.of(), null
  )

  /** A fresh topic with the schema registered for its values, as the produce service pins it; deleted afterwards. */
  private def topic(schema: io.confluent.kafka.schemaregistry.ParsedSchema, serializer: org.apache.kafka.common.serialization.Serializer[?]) =
    // acquireRelease ties deleting the subject to the test's scope. A failed delete is ignored, so
    // teardown cannot change a test's outcome. No Kafka topic is created; only the name and its
    // subject exist.
    ZIO.acquireRelease(ZIO.attemptBlocking {
      val t = s"serde-spec-${java.util.UUID.randomUUID}"
      // The subject is the topic name plus -value, which is the topic-name strategy's subject for
      // record values. The id returned here is handed to the serializer on the next line.
      val id = client.register(s"$t-value", schema)
      // Turning auto-registration off and setting use.schema.id makes the bytes carry this
      // registered id. The false argument configures the serializer for values, not keys.
      serializer.configure(java.util.Map.of[String, AnyRef]("auto.register.schemas", java.lang.Boolean.FALSE, "use.schema.id", Int.box(id)), false)
      t
    })(t => ZIO.attemptBlocking(client.deleteSubject(s"$t-value", false)).ignore)

  /**
   * Builds the deserializer from its Try, failing the effect if construction failed. It then
   * deserializes with empty headers and unwraps the result with get.
   */
  private def roundTrip(topic: String, bytes: Array[Byte], read: Try[io.alrelin.serde.deserializers.Deserializers.DataDeserializer]) =
    ZIO.fromTry(read).flatMap(_.deserialize(topic, new RecordHeaders(), bytes)).map(_.get)

  /**
   * Compares parsed circe values rather than raw text, so whitespace and formatting differences do
   * not matter.
   */
  private def sameJson(a: String, b: String) = parse(a) == parse(b)

  def spec = suite("registry serde round trips")(
    test("Avro: the generated record reads back with the registry id of its schema") {
      val schema = new org.apache.avro.Schema.Parser().parse("""{"type":"record","name":"R","fields":[{"name":"a","type":"int"},{"name":"b","type":"string"}]}""")
      val gen    = new AvroDataGenerator().generateDataFromSchema(schema).sample()
      val ser    = new KafkaAvroSerializer(client)
      ZIO.scoped(for {
        t     <- topic(new io.confluent.kafka.schemaregistry.avro.AvroSchema(schema), ser)
        bytes <- new GenAvroSerializer(ser).serialize(t, new RecordHeaders(), gen)
        data  <- roundTrip(t, bytes, ConfluentSchemaRegistry.makeAvro(client, isKey = false))
        json  <- gen.asJsonString
        // The latest version under the subject is the one registered when the topic was set up, so
        // its id is the id the serializer used. The yield also checks the wire format's leading
        // zero magic byte.
        id    <- ZIO.attemptBlocking(client.getLatestSchemaMetadata(s"$t-value").getId)
      } yield assertTrue(bytes(0) == 0, sameJson(data.value, json), data.schemaId.contains(id.toString)))
    },
    test("Protobuf: the generated message reads back as the same JSON") {
      val schema = ProtobufSchema.parseSchema("""syntax = "proto3"; message P { string s = 1; int64 n = 2; }""").toOption.get
      val gen    = new ProtobufGenerator(makeAllRequired = true).generate(schema.descriptor).sample()
      val ser    = new KafkaProtobufSerializer[DynamicMessage](client)
      ZIO.scoped(for {
        t     <- topic(schema.confluentSchema, ser)
        // The Protobuf serializer wrapper takes the Confluent schema along with the registry
        // serializer.
        bytes <- new GenProtobufSerializer(ser, schema.confluentSchema).serialize(t, new RecordHeaders(), gen)
        data  <- roundTrip(t, bytes, ConfluentSchemaRegistry.makeProtobuf(client, isKey = false))
      } yield assertTrue(sameJson(data.value, gen.asJsonString)))
    },
    test("JSON schema: the value reads back unchanged") {
      val schema = JsonSchema.parseSchema("""{"type":"object","title":"Order","properties":{"id":{"type":"integer"}}}""").toOption.get
      val value  = io.circe.Json.obj("id" -> io.circe.Json.fromInt(7))
      val ser    = new KafkaJsonSchemaSerializer[ObjectNode](client)
      ZIO.scoped(for {
        t     <- topic(schema.confluentSchema, ser)
        // The value is passed as circe Json, although the wrapped registry serializer is typed for
        // ObjectNode.
        bytes <- new GenAndConstJsonSerializer(ser, schema.confluentSchema).serialize(t, new RecordHeaders(), value)
        // This value was given, not generated, so the read-back is compared for exact equality
        // after parsing.
        data  <- roundTrip(t, bytes, ConfluentSchemaRegistry.makeJson(client, isKey = false))
      } yield assertTrue(parse(data.value) == Right(value)))
    }
  )
}
