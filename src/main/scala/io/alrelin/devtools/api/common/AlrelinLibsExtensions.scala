/*
 * Extension methods that convert a Confluent ParsedSchema into the serde Schema and print a Schema
 * as its raw text. Avro, JSON and Protobuf schemas are each wrapped through their own make
 * constructor; any other schema type throws ShouldNeverHappenError.
 */
package io.alrelin.devtools.api.common

import io.alrelin.devtools.api.common.exceptions.ShouldNeverHappenError
import io.alrelin.libs.primitives.prelude.types.NonEmptyString
import io.alrelin.serde.*
import io.confluent.kafka.schemaregistry.ParsedSchema
import io.confluent.kafka.schemaregistry.avro.{AvroSchema => ConfluentAvroSchema}
import io.confluent.kafka.schemaregistry.json.{JsonSchema => ConfluentJsonSchema}
import io.confluent.kafka.schemaregistry.protobuf.{ProtobufSchema => ConfluentProtobufSchema}

object AlrelinLibsExtensions {
  final implicit class AlrelinSchemaTypeOps(private val dummy: Schema.type) extends AnyVal {
    /**
     * Each make result is folded so that an error is thrown rather than returned, which makes this
     * method fail instead of yielding a value.
     */
    def unsafeFrom(schema: ParsedSchema): Schema = schema match
      case schema: ConfluentAvroSchema      => AvroSchema.make(() => schema).fold(e => throw e, identity)
      case schema: ConfluentJsonSchema      => JsonSchema.make(() => schema).fold(e => throw e, identity)
      case schema: ConfluentProtobufSchema  => ProtobufSchema.make(() => schema).fold(e => throw e, identity)
      case _ => throw ShouldNeverHappenError(s"Unknown schema type: ${schema.schemaType()}")
  }

  final implicit class AlrelinSchemaOps(private val schema: Schema) extends AnyVal {
    /**
     * Renders the text of the underlying Confluent raw schema.
     */
    def show: NonEmptyString = NonEmptyString.unsafe(schema.confluentSchema.rawSchema().toString)
  }
}
