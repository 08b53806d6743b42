/*
 * Turns registry schema text into one of three wrappers, each holding the registry library's
 * parsed schema. The public parsers take the type, text and references from a registry entity and
 * call `parse` on the blocking pool. `parse` asks the client to parse, and `fromParsed` picks the
 * wrapper whose `make` builds it. Every failure becomes a SchemaParsingError whose cause class
 * follows the declared schema type. `parseSchemaMetadata` also records the subject.
 */
package io.alrelin.serde

import io.alrelin.serde.Schema.SchemaParsingError.{AvroSchemaParsingError, JsonSchemaParsingError, ProtobufSchemaParsingError}
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName
import io.confluent.kafka.schemaregistry.ParsedSchema
import io.confluent.kafka.schemaregistry.client.{SchemaMetadata, SchemaRegistryClient}
import io.confluent.kafka.schemaregistry.client.rest.entities.{Schema => RegistrySchema, SchemaReference}
import io.confluent.kafka.schemaregistry.avro.{AvroSchema => ConfluentAvroSchema}
import io.confluent.kafka.schemaregistry.json.{JsonSchema => ConfluentJsonSchema}
import io.confluent.kafka.schemaregistry.protobuf.{ProtobufSchema => ConfluentProtobufSchema}

import zio.{IO, ZIO}

import scala.util.Try

/** A parsed schema of one of the three registry formats. */
sealed trait Schema {
  /**
   * The registry library's parsed form, shared by the three wrappers.
   */
  def confluentSchema: ParsedSchema
}

object Schema {

  /** Parses a schema read from a registry; its references are resolved through the client. */
  def parseSchema(client: SchemaRegistryClient)(schema: RegistrySchema): IO[SchemaParsingError, Schema] =
    // Runs on the blocking pool, as references are resolved through the client.
    ZIO.blocking(ZIO.fromEither(parse(client)(schema.getSchemaType, schema.getSchema, schema.getReferences)))

  /**
   * Same as `parseSchema`, but a failure also carries `subject`, which then prefixes the error
   * message.
   */
  def parseSchemaMetadata(client: SchemaRegistryClient)(metadata: SchemaMetadata, subject: SubjectName): IO[SchemaParsingError, Schema] =
    ZIO.blocking(ZIO.fromEither(parse(client)(metadata.getSchemaType, metadata.getSchema, metadata.getReferences)))
      .mapError(e => SchemaParsingError(e.cause, Some(subject)))

  /** A missing schema type is Avro, as in the registry. */
  private def parse(client: SchemaRegistryClient)(
    schemaType: String,
    schema: String,
    references: java.util.List[SchemaReference]
  ): Either[SchemaParsingError, Schema] = {
    // A null type means Avro, and null references mean none.
    val tpe  = Option(schemaType).getOrElse(ConfluentAvroSchema.TYPE)
    val refs = Option(references).getOrElse(java.util.Collections.emptyList[SchemaReference]())
    // The cause class comes from the declared type text, so an unrecognised type such as "XML" is
    // reported as an Avro error.
    val cause: Throwable => SchemaParsingError.SchemaParsingErrorCause = tpe match {
      case ConfluentJsonSchema.TYPE     => JsonSchemaParsingError(_)
      case ConfluentProtobufSchema.TYPE => ProtobufSchemaParsingError(_)
      case _                            => AvroSchemaParsingError(_)
    }
    // `Try` turns an exception from the client into a Left. An empty Optional becomes "Invalid
    // <type> schema".
    Try(client.parseSchema(tpe, schema, refs)).toEither.left
      .map(cause)
      .flatMap { parsed =>
        // Failures from the wrapper's `make` are wrapped again in the cause for the declared type.
        if (parsed.isPresent) fromParsed(parsed.get).left.map(cause)
        else Left(cause(new IllegalArgumentException(s"Invalid $tpe schema")))
      }
      .left.map(SchemaParsingError(_))
  }

  /**
   * Each branch passes an already-parsed schema to `make`, which still checks it.
   */
  private def fromParsed(parsed: ParsedSchema): Either[Throwable, Schema] = parsed match {
    case s: ConfluentAvroSchema     => AvroSchema.make(() => s)
    case s: ConfluentJsonSchema     => JsonSchema.make(() => s)
    case s: ConfluentProtobufSchema => ProtobufSchema.make(() => s)
    case other                      => Left(new IllegalArgumentException(s"Unknown schema type: ${other.schemaType()}"))
  }

  /**
   * The message is the cause's message, prefixed "Subject <name>: " when a subject is known.
   */
  final case class SchemaParsingError(cause: SchemaParsingError.SchemaParsingErrorCause, subject: Option[SubjectName] = None)
      extends Exception(subject.fold(cause.getMessage)(s => s"Subject $s: ${cause.getMessage}"), cause)

  object SchemaParsingError {
    /**
     * Sealed, so a cause is always one of the three format errors below.
     */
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
  /**
   * The underlying Avro schema from the registry's Avro wrapper.
   */
  def schema: org.apache.avro.Schema = confluentSchema.rawSchema()
}

object AvroSchema {
  /** Parsing errors thrown while building the registry schema become a Left. */
  def make(schema: () => ConfluentAvroSchema): Either[AvroSchemaParsingError, AvroSchema] =
    // Only the thunk runs inside `Try`, so exceptions from the constructor become a Left.
    Try(schema()).toEither.left.map(AvroSchemaParsingError(_)).map(AvroSchema(_))

  def parseSchema(schema: String): Either[AvroSchemaParsingError, AvroSchema] = make(() => new ConfluentAvroSchema(schema))
}

final case class JsonSchema(confluentSchema: ConfluentJsonSchema) extends Schema {
  def schema: org.everit.json.schema.Schema = confluentSchema.rawSchema()
}

object JsonSchema {
  def make(schema: () => ConfluentJsonSchema): Either[JsonSchemaParsingError, JsonSchema] =
    // `rawSchema()` is called inside the `Try` so that an invalid JSON schema fails here rather
    // than on first use.
    Try { val s = schema(); s.rawSchema(); s }.toEither.left.map(JsonSchemaParsingError(_)).map(JsonSchema(_))

  def parseSchema(schema: String): Either[JsonSchemaParsingError, JsonSchema] = make(() => new ConfluentJsonSchema(schema))
}

final case class ProtobufSchema(confluentSchema: ConfluentProtobufSchema) extends Schema {
  /**
   * A strict `val`, so the descriptor is built when the case class is constructed, which happens
   * inside `make`'s `Try`.
   */
  val descriptor: com.google.protobuf.Descriptors.Descriptor = confluentSchema.toDescriptor
}

object ProtobufSchema {
  /** The descriptor is built here, so an unresolvable schema fails now rather than on first use. */
  def make(schema: () => ConfluentProtobufSchema): Either[ProtobufSchemaParsingError, ProtobufSchema] =
    Try(ProtobufSchema(schema())).toEither.left.map(ProtobufSchemaParsingError(_))

  def parseSchema(schema: String): Either[ProtobufSchemaParsingError, ProtobufSchema] =
    make(() => new ConfluentProtobufSchema(schema))
}
