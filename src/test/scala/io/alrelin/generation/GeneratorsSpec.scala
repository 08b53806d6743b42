/*
 * Draws samples from the Avro, JSON Schema and Protobuf generators, twenty or thirty per case, and
 * validates each one against its schema. The cases also check that Avro size properties bound
 * strings and arrays, that a recursive Avro record terminates, and that JSON const, minItems and
 * negative bounds are respected. Finally they check that an unsatisfiable JSON schema gives a Left
 * and that Protobuf bytes parse back under their descriptor.
 */
package io.alrelin.generation

import com.google.protobuf.DynamicMessage
import io.alrelin.generation.avro.AvroDataGenerator
import io.alrelin.generation.json.JsonGenerator
import io.alrelin.generation.protobuf.ProtobufGenerator
import io.alrelin.serde.ProtobufSchema
import org.apache.avro.generic.{GenericData, GenericRecord}
import org.everit.json.schema.loader.SchemaLoader
import org.json.{JSONObject, JSONTokener}
import zio.test.*
import zio.test.junit.JUnitRunnableSpec

import scala.jdk.CollectionConverters.*

class GeneratorsSpec extends JUnitRunnableSpec {
  /**
   * `next` is a null-or-Node union, which makes the record recursive. The `arg.properties` limit
   * `s` to 3 to 5 alphanumeric characters and `xs` to exactly 2 ints.
   */
  private val avroSchema = new org.apache.avro.Schema.Parser().parse(
    """{"type":"record","name":"Node","fields":[
      | {"name":"s","type":{"type":"string","arg.properties":{"charset":"alphanumeric","min":3,"max":5}}},
      | {"name":"xs","type":{"type":"array","items":"int","arg.properties":{"min":2,"max":2}}},
      | {"name":"next","type":["null","Node"]}]}""".stripMargin)

  /**
   * An everit validator throws on an invalid instance, so the checks below wrap `validate` in Try.
   */
  private def jsonSchema(s: String) = SchemaLoader.load(new JSONObject(new JSONTokener(s)))

  def spec = suite("generators")(
    test("Avro records validate, honour the size properties and stop a recursive record") {
      // A sample only comes back if the recursion stopped. validate then walks the whole nested
      // `next` chain.
      val data = List.fill(30)(new AvroDataGenerator(2).generateDataFromSchema(avroSchema).sample().datum.asInstanceOf[GenericRecord])
      assertTrue(data.forall(r =>
        GenericData.get().validate(avroSchema, r) && (3 to 5).contains(r.get("s").toString.length) &&
          r.get("xs").asInstanceOf[java.util.List[?]].size == 2
      ))
    },
    test("JSON schema samples validate, with required fields present") {
      val schema = jsonSchema(
        """{"type":"object","required":["a"],"properties":{"a":{"type":"string","minLength":3,"maxLength":5},
          |"b":{"type":"integer","minimum":1,"maximum":3}},"additionalProperties":false}""".stripMargin)
      // `.toOption.get` throws on a Left, failing the test before any sampling.
      val samples = JsonGenerator.generateFrom(schema).toOption.get
      val all = List.fill(30)(samples.sample())
      // Circe samples are rendered and reparsed as org.json objects for the validator. Because
      // additionalProperties is false, any extra key fails.
      assertTrue(all.forall(j => scala.util.Try(schema.validate(new JSONObject(j.noSpaces))).isSuccess && j.hcursor.downField("a").succeeded))
    },
    test("JSON samples keep a const's type, reach minItems and stay below a negative maximum") {
      // `n` can only be -20, -15 or -10, the multiples of 5 between -20 and -7. `c` must be the
      // integer 5.
      val schema = jsonSchema(
        """{"$schema":"http://json-schema.org/draft-07/schema#","type":"object","required":["c","xs","n"],"properties":{"c":{"const":5},
          |"xs":{"type":"array","items":{"type":"integer"},"minItems":3,"maxItems":4},
          |"n":{"type":"integer","minimum":-20,"maximum":-7,"multipleOf":5}}}""".stripMargin)
      // A Left becomes Nil, which the `all.nonEmpty` check turns into a failure.
      val all = JsonGenerator.generateFrom(schema).map(gen => List.fill(30)(gen.sample())).getOrElse(Nil)
      assertTrue(all.nonEmpty, all.forall(j => scala.util.Try(schema.validate(new JSONObject(j.noSpaces))).isSuccess))
    },
    test("an Avro fixed decimal fills the fixed size") {
      // A decimal on fixed 8 bytes: validate passes only when exactly 8 bytes are generated.
      val fixed = new org.apache.avro.Schema.Parser().parse(
        """{"type":"fixed","name":"D","size":8,"logicalType":"decimal","precision":6,"scale":2}""")
      assertTrue(List.fill(30)(new AvroDataGenerator().generateDataFromSchema(fixed).sample().datum).forall(GenericData.get().validate(fixed, _)))
    },
    test("an unsatisfiable JSON schema gives an error, not a generator") {
      // Neither schema has a valid instance: a minimum above the maximum, and a required property
      // with no definition.
      assertTrue(JsonGenerator.generateFrom(jsonSchema("""{"type":"integer","minimum":5,"maximum":1}""")).isLeft,
        JsonGenerator.generateFrom(jsonSchema("""{"type":"object","required":["a"],"properties":{}}""")).isLeft)
    },
    test("Protobuf messages parse back with their descriptor; makeAllRequired fills every field") {
      val d = ProtobufSchema.parseSchema(
        """syntax = "proto3"; message M { string s = 1; repeated int32 xs = 2; Inner i = 3; message Inner { bool b = 1; } }"""
      ).toOption.get.descriptor
      // With makeAllRequired, every sample must have at least one xs element and the Inner field
      // set. The `raw` bytes are reparsed with the descriptor.
      val msgs = List.fill(20)(new ProtobufGenerator(makeAllRequired = true).generate(d).sample())
      val parsed = msgs.map(m => DynamicMessage.parseFrom(d, m.raw))
      assertTrue(parsed.forall(p => p.getRepeatedFieldCount(d.findFieldByName("xs")) >= 1 && p.hasField(d.findFieldByName("i"))))
    }
  )
}
