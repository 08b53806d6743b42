/*
 * Declares the registry client contract used by the rest of the API: registering and looking up
 * schemas, reading and changing compatibility, soft and permanent deletion of subjects or
 * versions, building Kafka serializers and deserializers, and streaming every stored schema. Most
 * operations return ZIO tasks, so callers sequence them as effects; the serde factories return Try
 * or plain instances instead. getSchemaFormatById is the one concrete method and is built only
 * from getSchemaById. The companion object holds the registry error codes and HTTP statuses that
 * implementations match on, the result types some methods return, and the error raised for
 * rejected credentials.
 */
package io.alrelin.devtools.api.core.adapters

import caliban.schema.Schema
import com.fasterxml.jackson.databind.JsonNode
import com.google.protobuf.Message
import io.circe.Decoder
import io.circe.derivation.ConfiguredDecoder
import io.circe.derivation.Configuration
import io.alrelin.devtools.api.common.LanguageExtensions.mapC
import io.alrelin.devtools.api.common.types.primitives.Natural
import io.alrelin.devtools.api.common.types.schemaregistry.SchemaVersion
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName
import io.alrelin.devtools.api.core.adapters.ConfluentSchemaRegistryClient.NewSchemaIncompatible
import io.alrelin.devtools.api.core.adapters.ConfluentSchemaRegistryClient.SchemaCheckCompatibilityResult
import io.alrelin.devtools.api.core.adapters.ConfluentSchemaRegistryClient.SchemaWithSubject
import io.alrelin.devtools.api.core.model.SchemaRegistryWithId.Compatibility
import io.alrelin.devtools.api.core.model.SchemaRegistryWithId.CompatibilityInheritance
import io.alrelin.devtools.api.core.model.SchemaRegistryWithId.Mode
import io.alrelin.devtools.api.core.model.SchemaRegistryWithId.SchemaFormat
import io.alrelin.devtools.api.core.model.schemaregistry.subject.SchemaType
import io.alrelin.devtools.api.core.model.schemaregistry.SchemaData
import io.alrelin.devtools.api.core.model.schemaregistry.SubjectAndVersion
import io.alrelin.errors.ConsoleError
import io.alrelin.errors.ConsoleErrorKind
import io.alrelin.serde.Schema as AlrelinSchema
import io.alrelin.serde.domain.DeserializedData
import io.confluent.kafka.schemaregistry.ParsedSchema
import io.confluent.kafka.schemaregistry.client.SchemaMetadata
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference
import io.confluent.kafka.serializers.KafkaAvroDeserializer
import io.confluent.kafka.serializers.KafkaAvroSerializer
import io.confluent.kafka.serializers.json.KafkaJsonSchemaDeserializer
import io.confluent.kafka.serializers.json.KafkaJsonSchemaSerializer
import io.confluent.kafka.serializers.protobuf.KafkaProtobufSerializer
import zio._
import zio.kafka.serde.Deserializer
import zio.prelude.NonEmptySet
import zio.stream.ZStream

import scala.util.Try

trait ConfluentSchemaRegistryClient {
  def isReachable: Task[Unit]
  /**
   * Left carries the registry's explanation when it refuses the schema; Right carries the Natural
   * obtained from registration.
   */
  def createSchema(subjectName: SubjectName, schema: AlrelinSchema): Task[Either[NewSchemaIncompatible, Natural]]
  def getVersion(subjectName: SubjectName, schema: AlrelinSchema): Task[Option[Natural]]
  def updateCompatibility(compatibility: Compatibility): Task[Unit]
  def updateSubjectsCompatibility(subjects: NonEmptySet[SubjectName], compatibility: Compatibility): Task[Unit]
  def softDeleteSubjects(subjects: NonEmptySet[SubjectName]): Task[Unit]
  def permanentDeleteSubjects(subjects: NonEmptySet[SubjectName]): Task[Unit]
  def softDeleteVersions(subjectAndVersions: NonEmptySet[SubjectAndVersion]): Task[Unit]
  def permanentDeleteVersions(subjectAndVersions: NonEmptySet[SubjectAndVersion]): Task[Unit]
  def checkCompatibility(subject: SubjectName, schema: AlrelinSchema): Task[SchemaCheckCompatibilityResult]
  def parseSchema(schemaType: String, schemaString: String, references: List[SchemaReference]): Task[Option[ParsedSchema]]
  def getSchemaById(id: Natural): Task[Option[AlrelinSchema]]
  def getSchemaId(subject: SubjectName, schema: AlrelinSchema): Task[Option[Natural]]
  /**
   * Implementations only supply getSchemaById; the format is derived from that lookup through
   * SchemaFormat.fromAlrelinSchema.
   */
  def getSchemaFormatById(id: Natural): Task[Option[SchemaFormat]] =
    mapC(getSchemaById(id))(SchemaFormat.fromAlrelinSchema)
  def getSubjects(lookupDeletedSubject: Boolean): Task[Vector[SubjectName]]
  def getGlobalLevelCompatibility: Task[Compatibility]
  def getCompatibility(subject: SubjectName): Task[CompatibilityInheritance]
  def deleteCompatibility(subject: SubjectName): Task[Unit]
  def getAllVersions(subject: SubjectName): Task[Option[Vector[SchemaVersion]]]
  def getMode: Task[Option[Mode]]
  def latestSchema(subject: SubjectName): Task[Option[(SchemaMetadata, SchemaData.Confluent)]]
  def schemaByVersion(
      subjectName: SubjectName,
      schemaVersion: SchemaVersion,
      deleted: Boolean
  ): Task[Option[SchemaData.Confluent]]
  def makeRawAvroDeserializer(isKey: Boolean): Try[KafkaAvroDeserializer]
  def makeAvroDeserializer(isKey: Boolean): Try[Deserializer[Any, Option[DeserializedData]]]
  def makeRawJsonDeserializer(isKey: Boolean): Try[KafkaJsonSchemaDeserializer[JsonNode]]
  def makeJsonDeserializer(isKey: Boolean): Try[Deserializer[Any, Option[DeserializedData]]]
  def makeProtobufDeserializer(isKey: Boolean): Try[Deserializer[Any, Option[DeserializedData]]]
  def makeAvroSerializer: KafkaAvroSerializer
  def makeJsonSerializer[T]: KafkaJsonSchemaSerializer[T]
  def makeProtobufSerializer[T <: Message]: KafkaProtobufSerializer[T]
  def getAllSchemas: ZStream[Any, Throwable, SchemaWithSubject]
}

object ConfluentSchemaRegistryClient {

  /**
   * The five-digit values are compared against the registry's error_code field (getErrorCode),
   * while 404 and 401 are compared against the HTTP status (getStatus). ConflictErrorCode is also
   * compared through getErrorCode when a registration is refused.
   */
  val SubjectNotFoundErrorCode = 40401
  val VersionNotFoundErrorCode = 40402
  val SchemaNotFoundErrorCode  = 40403
  val NotFoundStatusCode       = 404
  val Unauthorized             = 401
  val ConflictErrorCode        = 409

  /**
   * Returned as a value rather than raised, so callers can show the rejection message without
   * treating it as a failure.
   */
  final case class NewSchemaIncompatible(message: String)
  sealed trait SchemaCheckCompatibilityResult
  object SchemaCheckCompatibilityResult {
    case object Compatible                                extends SchemaCheckCompatibilityResult
    final case class NotCompatible(reasons: List[String]) extends SchemaCheckCompatibilityResult
    /**
     * The GraphQL schema is derived automatically for the sealed hierarchy, giving Compatible and
     * NotCompatible each their own type. The auto import stays inside this block so it cannot leak
     * into other derivations.
     */
    implicit lazy val schema: Schema[Any, SchemaCheckCompatibilityResult] = {
      import caliban.schema.Schema.auto._
      caliban.schema.Schema.gen[Any, SchemaCheckCompatibilityResult]
    }

  }

  /**
   * Raised in place of 401 responses and of TLS handshakes rejected for a bad or unknown
   * certificate, so each such case reaches the user as a BadRequest with this message.
   */
  object SchemaRegistryUnauthorized
      extends ConsoleError(
        ConsoleErrorKind.BadRequest,
        "Unauthorized",
        "SchemaRegistry answered with unauthorized status code, please check schema registry credentials"
      )
  /**
   * A single schema version as it appears in a full listing, decoded either from JSON or from
   * client objects.
   */
  final case class SchemaWithSubject(
      subject: String,
      version: Int,
      id: Int,
      schema: String,
      schemaType: Option[SchemaType]
  ) {
    /**
     * A missing schemaType is read as Avro, e.g. schemaType = None gives SchemaType.Avro.
     */
    def `type`: SchemaType = schemaType.getOrElse(SchemaType.Avro)
  }
  object SchemaWithSubject {
    /**
     * Derived with the default configuration, so JSON keys must match the field names exactly. A
     * missing schemaType key decodes to None, and any other missing or mistyped field fails the
     * decode.
     */
    implicit val codec: Decoder[SchemaWithSubject] = {
      implicit val configuration: Configuration = Configuration.default
      ConfiguredDecoder.derived[SchemaWithSubject]
    }
  }
}
