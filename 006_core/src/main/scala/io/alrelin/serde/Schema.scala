package io.alrelin.serde

import io.alrelin.serde.Schema.SchemaParsingError.{AvroSchemaParsingError, JsonSchemaParsingError, ProtobufSchemaParsingError}
import io.confluent.kafka.schemaregistry.ParsedSchema
import io.confluent.kafka.schemaregistry.avro.{AvroSchema => ConfluentAvroSchema}
import io.confluent.kafka.schemaregistry.json.{JsonSchema => ConfluentJsonSchema}
import io.confluent.kafka.schemaregistry.protobuf.{ProtobufSchema => ConfluentProtobufSchema}

import scala.util.Try

/** A parsed schema of one of the three registry formats. */
sealed trait Schema {
  def confluentSchema: ParsedSchema
}

object Schema {
  final case class SchemaParsingError(cause: SchemaParsingError.SchemaParsingErrorCause)
      extends Exception(cause.getMessage, cause)

  object SchemaParsingError {
    sealed abstract class SchemaParsingErrorCause(message: String, cause: Throwable) extends Exception(message, cause)

    final case class AvroSchemaParsingError(error: Throwable)
        extends SchemaParsingErrorCause(s"Invalid Avro schema: ${error.getMessage}", error)
    final case class ProtobufSchemaParsingError(error: Throwable)
        extends SchemaParsingErrorCause(s"Invalid Protobuf schema: ${error.getMessage}", error)
    final case class JsonSchemaParsingError(error: Throwable)
        extends SchemaParsingErrorCause(s"Invalid JSON schema: ${error.getMessage}", error)
  }
}

final case class AvroSchema(confluentSchema: ConfluentAvroSchema) extends Schema {
  def schema: org.apache.avro.Schema = confluentSchema.rawSchema()
}

object AvroSchema {
  /** Parsing errors thrown while building the registry schema become a Left. */
  def make(schema: () => ConfluentAvroSchema): Either[AvroSchemaParsingError, AvroSchema] =
    Try(schema()).toEither.left.map(AvroSchemaParsingError(_)).map(AvroSchema(_))

  def parseSchema(schema: String): Either[AvroSchemaParsingError, AvroSchema] = make(() => new ConfluentAvroSchema(schema))
}

final case class JsonSchema(confluentSchema: ConfluentJsonSchema) extends Schema {
  def schema: org.everit.json.schema.Schema = confluentSchema.rawSchema()
}

object JsonSchema {
  def make(schema: () => ConfluentJsonSchema): Either[JsonSchemaParsingError, JsonSchema] =
    Try { val s = schema(); s.rawSchema(); s }.toEither.left.map(JsonSchemaParsingError(_)).map(JsonSchema(_))

  def parseSchema(schema: String): Either[JsonSchemaParsingError, JsonSchema] = make(() => new ConfluentJsonSchema(schema))
}

final case class ProtobufSchema(confluentSchema: ConfluentProtobufSchema) extends Schema {
  val descriptor: com.google.protobuf.Descriptors.Descriptor = confluentSchema.toDescriptor
}

object ProtobufSchema {
  /** The descriptor is built here, so an unresolvable schema fails now rather than on first use. */
  def make(schema: () => ConfluentProtobufSchema): Either[ProtobufSchemaParsingError, ProtobufSchema] =
    Try(ProtobufSchema(schema())).toEither.left.map(ProtobufSchemaParsingError(_))

  def parseSchema(schema: String): Either[ProtobufSchemaParsingError, ProtobufSchema] =
    make(() => new ConfluentProtobufSchema(schema))
}
