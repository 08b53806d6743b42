/*
 * Models schema-registry settings for a GraphQL API as string-valued enumerations: compatibility
 * levels, access modes and schema formats, plus a summary of a record's field count. Values from
 * the AWS Glue SDK or the Confluent registry client are converted into these enums through the
 * fromGlue, fromSchema and fromSchemaMetadata methods. When a value has no match, these return
 * Left with a RuntimeException subclass instead of throwing. SchemaFormat also binds each format
 * to its own parser, so a format read from registry metadata can turn raw schema text into a typed
 * schema. Caliban Schema instances expose these types in GraphQL output, and ArgBuilder instances
 * let Compatibility, GlueCompatibility and SchemaFormat be used as arguments.
 */
package io.alrelin.devtools.api.core.model

import caliban.schema.{ArgBuilder, Schema}
import enumeratum.values.{StringCirceEnum, StringEnum, StringEnumEntry}
import io.circe.Codec
import io.circe.derivation.{Configuration, ConfiguredCodec}
import io.alrelin.devtools.api.common.types.primitives.Natural
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName
import io.alrelin.libs.primitives.prelude.types.NonEmptyString
import io.alrelin.serde.Schema.SchemaParsingError.SchemaParsingErrorCause
import io.alrelin.serde.{AvroSchema, JsonSchema, ProtobufSchema}

object SchemaRegistryWithId {

  /**
   * Both cases carry the same compatibility field, so callers can read the level without matching
   * and match only to tell Global from Subject.
   */
  sealed trait CompatibilityInheritance {
    val compatibility: Compatibility
  }
  object CompatibilityInheritance {
    final case class Global(compatibility: Compatibility)  extends CompatibilityInheritance
    final case class Subject(compatibility: Compatibility) extends CompatibilityInheritance

    /**
     * Automatic derivation over a sealed trait of case classes exposes it in GraphQL as a union of
     * the Global and Subject object types.
     */
    implicit lazy val schema: Schema[Any, CompatibilityInheritance] = Schema.Auto.derived[CompatibilityInheritance]
  }

  /**
   * The strings follow Glue's naming, for example BACKWARD_ALL rather than BACKWARD_TRANSITIVE,
   * and Disabled has no counterpart in Compatibility, so the two enums cannot be converted by
   * matching value strings.
   */
  sealed abstract class GlueCompatibility(val value: String) extends StringEnumEntry
  object GlueCompatibility extends StringEnum[GlueCompatibility] {
    case object Backward          extends GlueCompatibility("BACKWARD")
    case object BackwardTransitive extends GlueCompatibility("BACKWARD_ALL")
    case object Forward           extends GlueCompatibility("FORWARD")
    case object ForwardTransitive  extends GlueCompatibility("FORWARD_ALL")
    case object Full              extends GlueCompatibility("FULL")
    case object FullTransitive     extends GlueCompatibility("FULL_ALL")
    case object None              extends GlueCompatibility("NONE")
    case object Disabled          extends GlueCompatibility("DISABLED")

    /**
     * Keeps the unmatched SDK value so the error message shows what arrived.
     */
    final case class InvalidGlueCompatibility(compatibility: software.amazon.awssdk.services.glue.model.Compatibility)
        extends RuntimeException(s"Unknown compatibility: $compatibility")

    /**
     * findValues is enumeratum's macro that gathers the case objects declared above, and the
     * withValue lookups search that list.
     */
    override def values: IndexedSeq[GlueCompatibility] = findValues

    def fromGlue(
        compatibility: software.amazon.awssdk.services.glue.model.Compatibility
    ): Either[InvalidGlueCompatibility, GlueCompatibility] =
      // Each named SDK constant maps to its same-named level, for example BACKWARD_ALL gives
      // Right(BackwardTransitive). UNKNOWN_TO_SDK_VERSION, which the AWS SDK returns for a string
      // it does not recognise, becomes Left.
      compatibility match {
        case software.amazon.awssdk.services.glue.model.Compatibility.BACKWARD             => Right(Backward)
        case software.amazon.awssdk.services.glue.model.Compatibility.BACKWARD_ALL         => Right(BackwardTransitive)
        case software.amazon.awssdk.services.glue.model.Compatibility.DISABLED             => Right(Disabled)
        case software.amazon.awssdk.services.glue.model.Compatibility.FORWARD              => Right(Forward)
        case software.amazon.awssdk.services.glue.model.Compatibility.FORWARD_ALL          => Right(ForwardTransitive)
        case software.amazon.awssdk.services.glue.model.Compatibility.FULL                 => Right(Full)
        case software.amazon.awssdk.services.glue.model.Compatibility.FULL_ALL             => Right(FullTransitive)
        case software.amazon.awssdk.services.glue.model.Compatibility.NONE                 => Right(None)
        case software.amazon.awssdk.services.glue.model.Compatibility.UNKNOWN_TO_SDK_VERSION =>
          Left(InvalidGlueCompatibility(compatibility))
      }

    given schema: Schema[Any, GlueCompatibility]     = Schema.Auto.derived[GlueCompatibility]
    given argBuilder: ArgBuilder[GlueCompatibility] = ArgBuilder.Auto.derived[GlueCompatibility]
  }

  /**
   * Uses the _TRANSITIVE spellings and has no Disabled member.
   */
  sealed abstract class Compatibility(val value: String) extends StringEnumEntry
  object Compatibility extends StringEnum[Compatibility] {
    case object Backward          extends Compatibility("BACKWARD")
    case object BackwardTransitive extends Compatibility("BACKWARD_TRANSITIVE")
    case object Forward           extends Compatibility("FORWARD")
    case object ForwardTransitive  extends Compatibility("FORWARD_TRANSITIVE")
    case object Full              extends Compatibility("FULL")
    case object FullTransitive     extends Compatibility("FULL_TRANSITIVE")
    case object None              extends Compatibility("NONE")

    override def values: IndexedSeq[Compatibility] = findValues

    implicit lazy val argBuilder: ArgBuilder[Compatibility] = ArgBuilder.Auto.derived[Compatibility]
    implicit lazy val schema: Schema[Any, Compatibility]    = Schema.Auto.derived[Compatibility]
  }

  /**
   * Only a GraphQL Schema is defined for Mode, not an ArgBuilder, so it can appear in output types
   * but not as an argument.
   */
  sealed abstract class Mode(val value: String) extends StringEnumEntry
  object Mode extends StringEnum[Mode] {
    case object Import    extends Mode("IMPORT")
    case object ReadOnly  extends Mode("READONLY")
    case object ReadWrite extends Mode("READWRITE")

    override def values: IndexedSeq[Mode] = findValues

    implicit lazy val schema: Schema[Any, Mode] = Schema.Auto.derived[Mode]
  }

  /**
   * The abstract types T and E let each case object declare its concrete schema and error types.
   * parse on SchemaFormat.Avro is typed Either[AvroSchemaParsingError, AvroSchema], while on a
   * plain SchemaFormat value the result is known only through the two bounds.
   */
  sealed abstract class SchemaFormat(val value: String) extends StringEnumEntry {
    type T <: io.alrelin.serde.Schema
    type E <: SchemaParsingErrorCause

    def parse(schema: NonEmptyString): Either[E, T]
  }
  /**
   * StringCirceEnum adds a circe codec that reads and writes each member as its value string, such
   * as "AVRO".
   */
  object SchemaFormat extends StringEnum[SchemaFormat] with StringCirceEnum[SchemaFormat] {
    case object Avro extends SchemaFormat("AVRO") {
      override type T = AvroSchema
      override type E = io.alrelin.serde.Schema.SchemaParsingError.AvroSchemaParsingError
      override def parse(schema: NonEmptyString): Either[E, T] = AvroSchema.parseSchema(schema)
    }
    case object Protobuf extends SchemaFormat("PROTOBUF") {
      override type T = ProtobufSchema
      override type E = io.alrelin.serde.Schema.SchemaParsingError.ProtobufSchemaParsingError
      override def parse(schema: NonEmptyString): Either[E, T] = ProtobufSchema.parseSchema(schema)
    }
    case object Json extends SchemaFormat("JSON") {
      override type T = JsonSchema
      override type E = io.alrelin.serde.Schema.SchemaParsingError.JsonSchemaParsingError
      override def parse(schema: NonEmptyString): Either[E, T] = JsonSchema.parseSchema(schema)
    }

    final case class InvalidSchemaFormat(subjectName: String, schemaType: String)
        extends RuntimeException(s"Unknown format for subject $subjectName: $schemaType")

    final case class InvalidGlueDataFormat(dataFormat: software.amazon.awssdk.services.glue.model.DataFormat)
        extends RuntimeException(s"Unknown format: $dataFormat")

    override def values: IndexedSeq[SchemaFormat] = findValues

    /**
     * withValueOpt does an exact, case-sensitive match on the value strings. For example,
     * "PROTOBUF" gives Right(Protobuf), while "protobuf" gives
     * Left(InvalidSchemaFormat(subjectName, "protobuf")). subjectName is used only in the error.
     */
    private def _from(subjectName: String)(schemaType: String) =
      withValueOpt(schemaType).toRight(InvalidSchemaFormat(subjectName, schemaType))

    /**
     * The subject name for the error comes from the Schema entity itself.
     */
    def fromSchema(schema: io.confluent.kafka.schemaregistry.client.rest.entities.Schema) =
      _from(schema.getSubject)(schema.getSchemaType)

    /**
     * The subject name is supplied by the caller and is used only if the type string does not
     * match.
     */
    def fromSchemaMetadata(subjectName: SubjectName)(schemaMetadata: io.confluent.kafka.schemaregistry.client.SchemaMetadata) =
      _from(subjectName.value)(schemaMetadata.getSchemaType)

    /**
     * Follows the same pattern as GlueCompatibility.fromGlue: the three known SDK formats map
     * directly, and UNKNOWN_TO_SDK_VERSION becomes Left.
     */
    def fromGlue(dataFormat: software.amazon.awssdk.services.glue.model.DataFormat): Either[InvalidGlueDataFormat, SchemaFormat] =
      dataFormat match {
        case software.amazon.awssdk.services.glue.model.DataFormat.AVRO                   => Right(SchemaFormat.Avro)
        case software.amazon.awssdk.services.glue.model.DataFormat.JSON                   => Right(SchemaFormat.Json)
        case software.amazon.awssdk.services.glue.model.DataFormat.PROTOBUF               => Right(SchemaFormat.Protobuf)
        case software.amazon.awssdk.services.glue.model.DataFormat.UNKNOWN_TO_SDK_VERSION =>
          Left(InvalidGlueDataFormat(dataFormat))
      }

    /**
     * This maps a parsed schema back to its format by runtime class, which is the reverse
     * direction of parse.
     */
    def fromAlrelinSchema(schema: io.alrelin.serde.Schema): SchemaFormat = schema match {
      case _: AvroSchema     => Avro
      case _: JsonSchema     => Json
      case _: ProtobufSchema => Protobuf
    }

    implicit lazy val schema: Schema[Any, SchemaFormat]     = Schema.Auto.derived[SchemaFormat]
    implicit lazy val argBuilder: ArgBuilder[SchemaFormat] = ArgBuilder.Auto.derived[SchemaFormat]
  }
}

/**
 * record is optional, so a summary can give a field count without a record name.
 */
final case class SchemaRecordSummary(record: Option[String], fieldsCount: Natural)

object SchemaRecordSummary {
  implicit lazy val schema: Schema[Any, SchemaRecordSummary] = Schema.gen[Any, SchemaRecordSummary]
  /**
   * Configuration.default keeps the field names as written, giving the JSON keys record and
   * fieldsCount, and a missing record is encoded as null.
   */
  implicit lazy val codec: Codec[SchemaRecordSummary]        =
    ConfiguredCodec.derived[SchemaRecordSummary](using Configuration.default)
}
