/*
 * Converts schema versions from a Confluent schema registry or an AWS Glue schema registry into a
 * sealed SchemaData hierarchy, with valid and invalid variants for each source. Each entry point
 * first resolves the SchemaFormat, and an unrecognised format is the only failure it reports. It
 * then parses the schema text, and a parse error is kept as data in an Invalid case instead of
 * failing. For a successful parse, parseSchemaInfo picks by format and derives documentation,
 * record summaries and a structure tree. It draws on the package-visible per-format summary
 * helpers.
 */
package io.alrelin.devtools.api.core.model.schemaregistry

import com.squareup.wire.schema.internal.parser.EnumElement
import com.squareup.wire.schema.internal.parser.MessageElement
import com.squareup.wire.schema.internal.parser.ProtoFileElement
import io.alrelin.devtools.api.common.types.amazon.SchemaVersionId
import io.alrelin.devtools.api.common.types.primitives.Natural
import io.alrelin.devtools.api.common.types.schemaregistry._
import io.alrelin.devtools.api.core.model.SchemaRecordSummary
import io.alrelin.devtools.api.core.model.SchemaRegistryWithId.SchemaFormat
import io.alrelin.devtools.api.core.model.SchemaRegistryWithId.SchemaFormat.Avro
import io.alrelin.devtools.api.core.model.SchemaRegistryWithId.SchemaFormat.InvalidGlueDataFormat
import io.alrelin.devtools.api.core.model.SchemaRegistryWithId.SchemaFormat.InvalidSchemaFormat
import io.alrelin.devtools.api.core.model.SchemaRegistryWithId.SchemaFormat.Json
import io.alrelin.devtools.api.core.model.SchemaRegistryWithId.SchemaFormat.Protobuf
import io.alrelin.devtools.api.core.model.schemaregistry.subject.SchemaStructure.AvroStructure
import io.alrelin.devtools.api.core.model.schemaregistry.subject.SchemaStructure.ProtobufStructure
import io.alrelin.serde.Schema.SchemaParsingError
import io.alrelin.serde.Schema.SchemaParsingError.SchemaParsingErrorCause
import io.alrelin.serde.AvroSchema
import io.alrelin.serde.JsonSchema
import io.alrelin.serde.ProtobufSchema
import io.confluent.kafka.schemaregistry.client.SchemaMetadata
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient
import io.confluent.kafka.schemaregistry.client.rest.{entities => confluent}
import org.apache.avro
import org.everit.json.schema.ObjectSchema
import software.amazon.awssdk.services.glue.model.GetSchemaVersionResponse
import zio.IO
import zio.ZIO

import scala.jdk.CollectionConverters._

/**
 * Fields shared by every variant, so callers can read version, raw text and format without
 * matching on registry or validity.
 */
sealed trait SchemaData {
  def version: SchemaVersion
  def schema: String
  def format: SchemaFormat
}

object SchemaData {

  import io.alrelin.serde.Schema

  /**
   * Marker traits tell which registry a value came from. Confluent variants carry a SchemaId, and
   * Glue variants carry a SchemaVersionId.
   */
  sealed trait Confluent    extends SchemaData
  sealed trait Glue         extends SchemaData

  object Confluent {
    /**
     * A Confluent schema that parsed. It keeps the parsed Schema next to the raw text, and the
     * references list is empty when the registry returned null.
     */
    final case class ValidSchemaData(
      parsedSchema: Schema,
      schemaId: SchemaId,
      version: SchemaVersion,
      schema: String,
      format: SchemaFormat,
      references: List[confluent.SchemaReference],
      documentation: Option[String],
      recordSummaries: Vector[SchemaRecordSummary],
      schemaStructure: Option[subject.SchemaStructure]
    )                         extends SchemaData.Confluent

    /**
     * A Confluent schema that failed to parse. It keeps the raw text, references and error so the
     * failure can be shown, with no derived documentation, summaries or structure.
     */
    final case class InvalidSchemaData(
      schemaId: SchemaId,
      version: SchemaVersion,
      schema: String,
      format: SchemaFormat,
      references: List[confluent.SchemaReference],
      parsingError: SchemaParsingError
    )                         extends SchemaData.Confluent
  }

  object Glue {
    /**
     * Glue counterpart of the valid case. It holds no parsed Schema object and no references.
     */
    final case class ValidSchemaDefinitionData(
      schemaId: SchemaVersionId,
      version: SchemaVersion,
      schema: String,
      format: SchemaFormat,
      documentation: Option[String],
      recordSummaries: Vector[SchemaRecordSummary],
      schemaStructure: Option[subject.SchemaStructure]
    ) extends SchemaData.Glue

    /**
     * Holds a SchemaParsingErrorCause rather than a SchemaParsingError, because the Glue path
     * calls the format-specific parseSchema functions directly.
     */
    final case class InvalidSchemaDefinitionData(
      schemaId: SchemaVersionId,
      version: SchemaVersion,
      schema: String,
      format: SchemaFormat,
      parsingError: SchemaParsingErrorCause
    ) extends SchemaData.Glue

  }

  /**
   * A record yields one summary of its name and field count. A union yields one summary per record
   * branch and drops other branches: [null, User with 3 fields] gives Vector(User, 3). Every other
   * Avro type gives an empty vector.
   */
  private[schemaregistry] def avroRecordSummaries(schema: avro.Schema): Vector[SchemaRecordSummary] =
    schema.getType match {
      case avro.Schema.Type.RECORD =>
        Vector(SchemaRecordSummary(Option(schema.getName), Natural.unsafe(schema.getFields.size())))
      case avro.Schema.Type.UNION =>
        schema
          .getTypes()
          .asScala
          .collect {
            case schema if schema.getType == avro.Schema.Type.RECORD =>
              SchemaRecordSummary(Option(schema.getName), Natural.unsafe(schema.getFields.size()))
          }
          .toVector
      case _                      => Vector.empty
    }

  /**
   * Reads only the file's top-level types, so types nested inside messages are not summarised.
   * Enums count their constants, messages count their fields, and any other element kind is
   * dropped by collect.
   */
  private[schemaregistry] def protobufRecordSummaries(schema: ProtoFileElement): Vector[SchemaRecordSummary] =
    schema
      .getTypes()
      .asScala
      .collect {
        case enumElement: EnumElement =>
          SchemaRecordSummary(Option(enumElement.getName), Natural.unsafe(enumElement.getConstants.size()))
        case msg: MessageElement =>
          SchemaRecordSummary(Option(msg.getName), Natural.unsafe(msg.getFields.size()))
      }
      .toVector

  /**
   * Only an object schema with a non-null property map gives a summary. An object with properties
   * a and b gives (title, 2), and a missing title becomes None.
   */
  private[schemaregistry] def jsonRecordSummaries(schema: org.everit.json.schema.Schema): Vector[SchemaRecordSummary] =
    schema match {
      case obj: ObjectSchema if obj.getPropertySchemas != null =>
        Vector(SchemaRecordSummary(Option(obj.getTitle), Natural.unsafe(obj.getPropertySchemas.size())))
      case _                                                   => Vector.empty
    }

  /**
   * The values parseSchemaInfo derives, copied field by field into the Valid cases.
   */
  private final case class ParsedSchemaInfo(
    documentation: Option[String],
    recordSummaries: Vector[SchemaRecordSummary],
    schemaStructure: Option[subject.SchemaStructure]
  )

  /**
   * The format must match the runtime class of the parsed schema, since each branch casts to that
   * class. Avro supplies documentation and a structure tree, Protobuf only a structure tree, and
   * Json neither.
   */
  private def parseSchemaInfo(schema: Schema, format: SchemaFormat): ParsedSchemaInfo =
    format match {
      case Avro =>
        val avroSchema = schema.asInstanceOf[AvroSchema].schema
        ParsedSchemaInfo(
          documentation = Option(avroSchema.getDoc),
          recordSummaries = avroRecordSummaries(avroSchema),
          schemaStructure = Some(AvroStructure.buildFrom(avroSchema): subject.SchemaStructure)
        )
      case Protobuf =>
        val protoSchema = schema.asInstanceOf[ProtobufSchema]
        ParsedSchemaInfo(
          documentation = None,
          recordSummaries = protobufRecordSummaries(protoSchema.confluentSchema.rawSchema()),
          schemaStructure =
            Some(ProtobufStructure.buildFrom(protoSchema.confluentSchema.rawSchema()): subject.SchemaStructure)
        )
      case Json     =>
        val jsonSchema = schema.asInstanceOf[JsonSchema]
        ParsedSchemaInfo(
          documentation = None,
          recordSummaries = jsonRecordSummaries(jsonSchema.schema),
          schemaStructure = None
        )
    }

  def fromConfluentSchema(client: SchemaRegistryClient)(schema: confluent.Schema): IO[
    InvalidSchemaFormat,
    SchemaData.Confluent
  ] =
    // Format resolution comes first, and an unsupported format fails the effect with
    // InvalidSchemaFormat, its only error type.
    SchemaFormat.fromSchema(schema) match {
      case Left(error)   => ZIO.fail(error)
      case Right(format) =>
        // fold turns the parse error channel into a success value, so a bad schema still yields
        // InvalidSchemaData. parseSchemaInfo sits inside map and runs only after a successful
        // parse.
        Schema
          .parseSchema(client)(schema)
          .map(parsed => parsed -> parseSchemaInfo(parsed, format))
          .fold(
            error =>
              SchemaData.Confluent.InvalidSchemaData(
                schemaId = SchemaId.unsafe(schema.getId),
                version = SchemaVersion.unsafe(schema.getVersion),
                schema = schema.getSchema,
                format = format,
                references = if (schema.getReferences == null) List.empty else schema.getReferences.asScala.toList,
                parsingError = error
              ),
            { case (parsedSchema, info) =>
              // Id, version, text and reference handling match the invalid branch, so both
              // variants describe the same registry entry.
              SchemaData.Confluent.ValidSchemaData(
                parsedSchema = parsedSchema,
                schemaId = SchemaId.unsafe(schema.getId),
                version = SchemaVersion.unsafe(schema.getVersion),
                schema = schema.getSchema,
                format = format,
                references = if (schema.getReferences == null) List.empty else schema.getReferences.asScala.toList,
                documentation = info.documentation,
                recordSummaries = info.recordSummaries,
                schemaStructure = info.schemaStructure
              )
            }
          )
    }

  /**
   * Same flow as fromConfluentSchema, but from a SchemaMetadata lookup. The subject name is passed
   * both to format resolution and to parsing.
   */
  def fromConfluentSchemaMetadata(
    client: SchemaRegistryClient
  )(subjectName: SubjectName, metadata: SchemaMetadata): IO[InvalidSchemaFormat, SchemaData.Confluent] =
    SchemaFormat.fromSchemaMetadata(subjectName)(metadata) match {
      case Left(error)   => ZIO.fail(error)
      case Right(format) =>
        Schema
          .parseSchemaMetadata(client)(metadata, subjectName)
          .map(parsed => parsed -> parseSchemaInfo(parsed, format))
          .fold(
            error =>
              SchemaData.Confluent.InvalidSchemaData(
                schemaId = SchemaId.unsafe(metadata.getId),
                version = SchemaVersion.unsafe(metadata.getVersion),
                schema = metadata.getSchema,
                format = format,
                references = if (metadata.getReferences == null) List.empty else metadata.getReferences.asScala.toList,
                parsingError = error
              ),
            { case (parsedSchema, info) =>
              SchemaData.Confluent.ValidSchemaData(
                parsedSchema = parsedSchema,
                schemaId = SchemaId.unsafe(metadata.getId),
                version = SchemaVersion.unsafe(metadata.getVersion),
                schema = metadata.getSchema,
                format = format,
                references = if (metadata.getReferences == null) List.empty else metadata.getReferences.asScala.toList,
                documentation = info.documentation,
                recordSummaries = info.recordSummaries,
                schemaStructure = info.schemaStructure
              )
            }
          )
    }

  /**
   * A synchronous Glue conversion returning Either. Left appears only for an unrecognised data
   * format, and parse failures come back inside Right as InvalidSchemaDefinitionData.
   */
  def fromGlue(schemaVersionResponse: GetSchemaVersionResponse): Either[InvalidGlueDataFormat, SchemaData.Glue] =
    SchemaFormat.fromGlue(schemaVersionResponse.dataFormat()).map { format =>
      val schemaDefinition = schemaVersionResponse.schemaDefinition()
      // Glue reports the version id as a string, which is parsed into a UUID. The version number
      // arrives as a Long and is converted to Int.
      val schemaId         = SchemaVersionId.unsafe(memeid.UUID.fromString(schemaVersionResponse.schemaVersionId()))
      val schemaVersion    = SchemaVersion.unsafe(schemaVersionResponse.versionNumber().toInt)
      // Parses from the definition text alone, with no registry client, unlike the Confluent
      // paths.
      val parsedSchema     = format match {
        case Avro     => AvroSchema.parseSchema(schemaDefinition)
        case Protobuf => ProtobufSchema.parseSchema(schemaDefinition)
        case Json     => JsonSchema.parseSchema(schemaDefinition)
      }

      // Derived info is computed only when parsing succeeded, and the error branch keeps the raw
      // definition for display.
      parsedSchema
        .map(parseSchemaInfo(_, format))
        .fold(
          error =>
            SchemaData.Glue.InvalidSchemaDefinitionData(
              schemaId = schemaId,
              version = schemaVersion,
              schema = schemaDefinition,
              format = format,
              parsingError = error
            ),
          info =>
            SchemaData.Glue.ValidSchemaDefinitionData(
              schemaId = schemaId,
              version = schemaVersion,
              schema = schemaDefinition,
              format = format,
              documentation = info.documentation,
              recordSummaries = info.recordSummaries,
              schemaStructure = info.schemaStructure
            )
        )
    }

}
