/*
 * Builds zio-kafka serializers for producer keys and values, chosen by the requested producer type
 * or CSV format and, for schema-based formats, by the kind of schema registry configured for the
 * cluster. Plain formats (string, numbers, bytes, JSON, null) get a ready serializer at once.
 * Schema-registry formats first fetch the latest schema for the subject or schema name, then ask
 * the Confluent-like service or the Glue factory for a serializer and wrap it in a serde from the
 * core.serde package. Every effect that talks to a registry folds its failures into
 * SerializerService.Error, and the live class is wired through a ZLayer.
 */
package io.alrelin.devtools.api.core.service

import io.circe.Json
import io.alrelin.core.domain.cluster.SchemaRegistry.{ConfluentLike, Glue}
import io.alrelin.core.domain.cluster.SchemaRegistry
import io.alrelin.core.domain.clusters.values
import io.alrelin.devtools.api.common.model.ConfluentSchemaRegistryConnectionParams
import io.alrelin.devtools.api.common.types.extensions.RichSerializer
import io.alrelin.devtools.api.common.types.primitives
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName
import io.alrelin.devtools.api.core.model.producer.ProducerType.ConstType._
import io.alrelin.devtools.api.core.model.producer.ProducerType.GenType._
import io.alrelin.devtools.api.core.model.producer.ProducerType.ConstType.{ConstProtobufWithConfluentLikeSchemaRegistry => ConstProtobufWithConfluentLikeSchemaRegistryT}
import io.alrelin.devtools.api.core.model.producer.{CsvProducerFormat, ProducerType, SubjectNameStrategy}
import io.alrelin.devtools.api.core.serde._
import io.alrelin.devtools.api.core.service.SerializerService.Error
import io.alrelin.devtools.api.core.service.SerializerService.Error.{ConfluentLikeSchemaRegistryNotSupported, GlueSchemaRegistryNotSupported}
import software.amazon.awssdk.services.glue.model.DataFormat
import zio.kafka.serde.Serializer
import zio.{IO, Scope, URLayer, ZIO, ZLayer}

/**
 * The result type is path-dependent: Serializer[Any, producerType.T] ties the serializer's input
 * type to the type member of the argument, so callers get a serializer typed for exactly the
 * values that producer type or CSV format emits.
 */
trait SerializerService {

  /**
   * The key and value variants differ only in the isKey flag they pass down; with a registry, that
   * flag is handed to the registry service when the serializer is made.
   */
  def toKeySerializer(
      producerType: ProducerType,
      schemaRegistry: Option[SchemaRegistry],
      certificates: List[values.KafkaServerCaPem]
  ): ZIO[Scope, SerializerService.Error, Serializer[Any, producerType.T]]

  def toValueSerializer(
      producerType: ProducerType,
      schemaRegistry: Option[SchemaRegistry],
      certificates: List[values.KafkaServerCaPem]
  ): ZIO[Scope, SerializerService.Error, Serializer[Any, producerType.T]]

  def toKeySerializer(
      producerFormat: CsvProducerFormat,
      schemaRegistry: Option[SchemaRegistry],
      certificates: List[values.KafkaServerCaPem]
  ): ZIO[Scope, SerializerService.Error, Serializer[Any, producerFormat.T]]

  def toValueSerializer(
      producerFormat: CsvProducerFormat,
      schemaRegistry: Option[SchemaRegistry],
      certificates: List[values.KafkaServerCaPem]
  ): ZIO[Scope, SerializerService.Error, Serializer[Any, producerFormat.T]]
}

object SerializerService {
  /**
   * Extends Throwable so it can serve as the ZIO error channel and carry an underlying cause; the
   * default null cause is what Throwable accepts as having no cause.
   */
  sealed abstract class Error(message: String, cause: Throwable = null) extends Throwable(message, cause) {}
  object Error {
    /**
     * Returned both when no registry is passed at all and when handleSchemaRegistryError maps the
     * registry service's "not found" errors for a registry id or a cluster.
     */
    final case object SchemaRegistryNotFound
        extends Error("Schema registry must be set for this cluster when using serialization with schema registry")
    /**
     * Returned when a Glue registry is configured but the requested format needs a Confluent-like
     * one, including both CSV schema-registry formats.
     */
    final case object GlueSchemaRegistryNotSupported
        extends Error("Glue schema registry not supported for this operation")
    /**
     * The reverse mismatch: a Glue-based producer type with a Confluent-like registry configured.
     */
    final case object ConfluentLikeSchemaRegistryNotSupported
        extends Error("Confluent like schema registry not supported for this operation")
    /**
     * Catch-all for any other throwable raised while fetching schemas or building registry
     * serializers; the original error is kept as the cause.
     */
    final case class SchemaRegistryError(cause: Throwable) extends Error("Error with schema registry", cause)
    /**
     * Built from SchemaRegistryServiceErrors.SubjectNotFound, keeping the subject name so the
     * message names it.
     */
    final case class SubjectNotFound(subjectName: SubjectName) extends Error(s"Subject with name ${subjectName} not found")
  }
}

/**
 * confluentSchemaRegistryService both fetches Confluent-like schemas and builds their serializers,
 * glueSchemaRegistryService only fetches Glue schemas, and glueDeserializerFactory is used here
 * only for its makeSerializer method.
 */
final class SerializerServiceLive(
    confluentSchemaRegistryService: ConfluentLikeSchemaRegistryService,
    glueSchemaRegistryService: GlueSchemaRegistryService,
    glueDeserializerFactory: GlueSerdeFactory
) extends SerializerService {

  /** @param producerType
    * @return
    *   KeySerializer
    */
  override def toKeySerializer(
      producerType: ProducerType,
      schemaRegistry: Option[SchemaRegistry],
      certificates: List[values.KafkaServerCaPem]
  ): ZIO[Scope, SerializerService.Error, Serializer[Any, producerType.T]] =
    // Passes true as isKey; note that the two private toSerializer overloads take isKey in
    // different positions, second for ProducerType and last for CsvProducerFormat.
    toSerializer(producerType, true, schemaRegistry, certificates)

  override def toValueSerializer(
      producerType: ProducerType,
      schemaRegistry: Option[SchemaRegistry],
      certificates: List[values.KafkaServerCaPem]
  ): ZIO[Scope, SerializerService.Error, Serializer[Any, producerType.T]] =
    // isKey is false here, so the registry serializers are made as value serializers.
    toSerializer(producerType, false, schemaRegistry, certificates)

  override def toKeySerializer(
      producerFormat: CsvProducerFormat,
      schemaRegistry: Option[SchemaRegistry],
      certificates: List[values.KafkaServerCaPem]
  ): ZIO[Scope, SerializerService.Error, Serializer[Any, producerFormat.T]] =
    // Same routing as the ProducerType overload, but for the narrower CSV format set.
    toSerializer(producerFormat, schemaRegistry, certificates, true)

  override def toValueSerializer(
      producerFormat: CsvProducerFormat,
      schemaRegistry: Option[SchemaRegistry],
      certificates: List[values.KafkaServerCaPem]
  ): ZIO[Scope, SerializerService.Error, Serializer[Any, producerFormat.T]] =
    toSerializer(producerFormat, schemaRegistry, certificates, false)

  /**
   * Handles the CSV formats: string, long, double, float, JSON and null, plus Avro and JSON with a
   * Confluent-like registry. There is no bytes, protobuf or Glue variant, so a Glue registry makes
   * both schema formats fail with GlueSchemaRegistryNotSupported.
   */
  private def toSerializer(
      producerFormat: CsvProducerFormat,
      schemaRegistry: Option[SchemaRegistry],
      certificates: List[values.KafkaServerCaPem],
      isKey: Boolean
  ): ZIO[Scope, SerializerService.Error, Serializer[Any, producerFormat.T]] =
    producerFormat match {
      // coerce retypes each concrete serializer to producerFormat.T, because matching on the case
      // object alone does not let the compiler prove, for example, that String is that
      // path-dependent type.
      case CsvProducerFormat.String => ZIO.succeed(Serializer.string.coerce)
      case CsvProducerFormat.Long   => ZIO.succeed(Serializer.long.coerce)
      case CsvProducerFormat.Double => ZIO.succeed(Serializer.double.coerce)
      case CsvProducerFormat.Float  => ZIO.succeed(Serializer.float.coerce)
      // JSON without a registry is written as compact text: a Json object with field a = 1 becomes
      // the string {"a":1}.
      case CsvProducerFormat.Json   => ZIO.succeed(jsonSerializer.coerce)
      case CsvProducerFormat.Null   => ZIO.succeed(nullSerializer.coerce)
      // The CSV schema formats reuse the same helpers as the Const ProducerType cases, so both
      // paths build identical serializers for a given subject and strategy.
      case CsvProducerFormat.AvroWithSchemaRegistry(strategy, subject) =>
        buildAvroConstWithConfluent(schemaRegistry, certificates, strategy, subject, isKey).map(_.coerce)
      case CsvProducerFormat.JsonWithSchemaRegistry(strategy, subject) =>
        buildJsonConstWithConfluent(schemaRegistry, certificates, strategy, subject, isKey).map(_.coerce)

    }

  /** if isKey is false ==> its a value serializer
    */
  private def toSerializer(
      producerType: ProducerType,
      isKey: Boolean,
      schemaRegistry: Option[SchemaRegistry],
      certificates: List[values.KafkaServerCaPem]
  ): ZIO[Scope, SerializerService.Error, Serializer[Any, producerType.T]] = {
    // Const and Gen variants of each plain type share one serializer. Only the schema-registry
    // variants differ, and then just in which serde wrapper is used and which schema data it
    // receives.
    producerType match {
      case _: ConstString | _: GenString => ZIO.succeed(Serializer.string.coerce)
      case _: ConstLong | _: GenLong     => ZIO.succeed(Serializer.long.coerce)
      case _: ConstDouble | _: GenDouble => ZIO.succeed(Serializer.double.coerce)
      case _: ConstFloat | _: GenFloat   => ZIO.succeed(Serializer.float.coerce)
      case _: ConstBytes | _: GenBytes   => ZIO.succeed(Serializer.byteArray.coerce)
      // ConstJson is matched by type and GenType.Json by value, since the latter is a singleton
      // object.
      case _: ConstJson | ProducerType.GenType.Json =>
        ZIO.succeed(jsonSerializer.coerce)
      // Both Null variants map to nullSerializer, so every record gets a null key or value.
      case ProducerType.ConstType.Null | ProducerType.GenType.Null =>
        ZIO.succeed(nullSerializer.coerce)
      // Const Serdes with confluent like schema registry
      case ConstAvroWithConfluentLikeSchemaRegistry(_, strategy, subject) =>
        buildAvroConstWithConfluent(schemaRegistry, certificates, strategy, subject, isKey).map(_.coerce)
      case ConstJsonWithConfluentLikeSchemaRegistry(_, strategy, subject) =>
        buildJsonConstWithConfluent(schemaRegistry, certificates, strategy, subject, isKey).map(_.coerce)

      // The lookup yields both the schema and its metadata. The id from the metadata goes to
      // makeProtobufSerializer, and the schema's confluentSchema goes to the wrapper. Connection
      // params are built twice from the same registry and certificates, once for the lookup and
      // once for the serializer.
      case ConstProtobufWithConfluentLikeSchemaRegistryT(_, strategy, subject) =>
        schemaRegistry match {
          case Some(cf: ConfluentLike) =>
            // fetch schema first to fail fast
            confluentSchemaRegistryService
              .getLatestProtobufSchemaBySubject(
                ConfluentSchemaRegistryConnectionParams(cf, certificates)
              )(subject)
              .flatMap { case (schema, metadata) =>
                confluentSchemaRegistryService
                  .makeProtobufSerializer(
                    ConfluentSchemaRegistryConnectionParams(cf, certificates),
                    strategy,
                    isKey,
                    metadata.getId
                  )
                  .map(serializer => ConstProtobufSerializer(serializer, schema.confluentSchema).coerce)
              }
              .mapError(handleSchemaRegistryError)
          // These two failures are raised directly and bypass handleSchemaRegistryError, because
          // no registry call was made.
          case Some(_: Glue) => ZIO.fail(GlueSchemaRegistryNotSupported)
          case None          => ZIO.fail(Error.SchemaRegistryNotFound)
        }

      // Generic Serdes with confluent like schema registry
      case GenAvroWithConfluentLikeSchemaRegistry(strategy, subject) =>
        // Gen Avro fetches the schema only for its metadata id. The fetched schema is discarded,
        // and GenAvroSerializer gets only the registry serializer, unlike the Const Avro path,
        // which also receives the schema and id.
        schemaRegistry match {
          case Some(cf: ConfluentLike) =>
            // fetch schema first to fail fast
            (for {
              // The tuple is destructured in a separate step because the for-comprehension binds
              // the pair first and then pattern-matches it.
              schemaAndMetadata <- confluentSchemaRegistryService
                .getLatestAvroSchemaBySubject(ConfluentSchemaRegistryConnectionParams(cf, certificates))(subject)
              (_, metadata) = schemaAndMetadata
              // Runs only after the lookup succeeded, so a missing subject fails before any
              // serializer is created.
              serializer <- confluentSchemaRegistryService
                .makeAvroSerializer(
                  ConfluentSchemaRegistryConnectionParams(cf, certificates),
                  strategy,
                  isKey,
                  metadata.getId
                )
                .map(avroSerializer => GenAvroSerializer(avroSerializer).coerce)
            } yield serializer)
              .mapError(handleSchemaRegistryError)

          case Some(_: Glue) => ZIO.fail(GlueSchemaRegistryNotSupported)
          case None          => ZIO.fail(Error.SchemaRegistryNotFound)
        }

      // Same steps as the Const protobuf case; only the wrapper differs (GenProtobufSerializer).
      case GenProtobufWithConfluentLikeSchemaRegistry(strategy, subject) =>
        schemaRegistry match {
          case Some(cf: ConfluentLike) =>
            // fetch schema first to fail fast
            confluentSchemaRegistryService
              .getLatestProtobufSchemaBySubject(
                ConfluentSchemaRegistryConnectionParams(cf, certificates)
              )(subject)
              .flatMap { case (schema, metadata) =>
                confluentSchemaRegistryService
                  .makeProtobufSerializer(
                    ConfluentSchemaRegistryConnectionParams(cf, certificates),
                    strategy,
                    isKey,
                    metadata.getId
                  )
                  .map(serializer => GenProtobufSerializer(serializer, schema.confluentSchema).coerce)
              }
              .mapError(handleSchemaRegistryError)

          case Some(_: Glue) => ZIO.fail(GlueSchemaRegistryNotSupported)
          case None          => ZIO.fail(Error.SchemaRegistryNotFound)
        }

      // Uses GenAndConstJsonSerializer, the same wrapper that buildJsonConstWithConfluent returns,
      // so Gen and Const JSON differ here only in the final coerce.
      case GenJsonWithConfluentLikeSchemaRegistry(strategy, subject) =>
        schemaRegistry match {
          case Some(cf: ConfluentLike) =>
            // fetch schema first to fail fast
            confluentSchemaRegistryService
              .getLatestJsonSchemaBySubject(
                ConfluentSchemaRegistryConnectionParams(cf, certificates)
              )(subject)
              .flatMap { case (schema, metadata) =>
                confluentSchemaRegistryService
                  .makeJsonSerializer(
                    ConfluentSchemaRegistryConnectionParams(cf, certificates),
                    strategy,
                    isKey,
                    metadata.getId
                  )
                  .map(serializer => GenAndConstJsonSerializer(serializer, schema.confluentSchema).coerce)
              }
              .mapError(handleSchemaRegistryError)

          case Some(_: Glue) => ZIO.fail(GlueSchemaRegistryNotSupported)
          case None          => ZIO.fail(Error.SchemaRegistryNotFound)
        }

      /** GLUE serdes
        */
      case ConstAvroWithGlueSchemaRegistry(_, schemaName) =>
        // Glue cases look up schemas by schema name rather than by subject, then ask the factory
        // for a serializer with the matching DataFormat and the same schema name.
        schemaRegistry match {
          case Some(glueSchemaRegistry: Glue) =>
            glueSchemaRegistryService
              .getLatestAvroSchemaBySchemaName(glueSchemaRegistry)(schemaName)
              .flatMap(schema =>
                glueDeserializerFactory
                  .makeSerializer(glueSchemaRegistry, DataFormat.AVRO, schemaName)
                  .map(serializer => ConstAvroGlueSerializer(serializer, schema).coerce)
              )
              .mapError(handleSchemaRegistryError)

          // A Confluent-like registry cannot serve Glue schema names, so this fails without any
          // registry call.
          case Some(_: ConfluentLike) => ZIO.fail(ConfluentLikeSchemaRegistryNotSupported)
          case None                   => ZIO.fail(Error.SchemaRegistryNotFound)
        }

      case ConstJsonWithGlueSchemaRegistry(_, schemaName) =>
        schemaRegistry match {
          case Some(glueSchemaRegistry: Glue) =>
            // JSON uses the Raw lookup. Its result goes into GenAndConstJsonGlueSerializer, which
            // the Gen JSON Glue case also uses.
            glueSchemaRegistryService
              .getLatestJsonSchemaBySchemaNameRaw(glueSchemaRegistry)(schemaName)
              .flatMap(schema =>
                glueDeserializerFactory
                  .makeSerializer(glueSchemaRegistry, DataFormat.JSON, schemaName)
                  .map(serializer => GenAndConstJsonGlueSerializer(serializer, schema).coerce)
              )
              .mapError(handleSchemaRegistryError)

          case Some(_: ConfluentLike) => ZIO.fail(ConfluentLikeSchemaRegistryNotSupported)
          case None                   => ZIO.fail(Error.SchemaRegistryNotFound)
        }

      case ConstProtobufWithGlueSchemaRegistry(_, schemaName) =>
        schemaRegistry match {
          case Some(glueSchemaRegistry: Glue) =>
            // Protobuf follows the same two steps with DataFormat.PROTOBUF, wrapping the fetched
            // schema in ConstProtobufGlueSerializer.
            glueSchemaRegistryService
              .getLatestProtobufSchemaBySchemaName(glueSchemaRegistry)(schemaName)
              .flatMap(schema =>
                glueDeserializerFactory
                  .makeSerializer(glueSchemaRegistry, DataFormat.PROTOBUF, schemaName)
                  .map(serializer => ConstProtobufGlueSerializer(serializer, schema).coerce)
              )
              .mapError(handleSchemaRegistryError)

          case Some(_: ConfluentLike) => ZIO.fail(ConfluentLikeSchemaRegistryNotSupported)
          case None                   => ZIO.fail(Error.SchemaRegistryNotFound)
        }

      // Unlike the other Glue cases, no schema is fetched first. GenAvroGlueSerializer receives
      // only the serializer, and any failure comes from makeSerializer.
      case GenAvroWithGlueSchemaRegistry(schemaName) =>
        schemaRegistry match {
          case Some(glueSchemaRegistry: Glue) =>
            glueDeserializerFactory
              .makeSerializer(glueSchemaRegistry, DataFormat.AVRO, schemaName)
              .map(serializer => GenAvroGlueSerializer(serializer).coerce)
              .mapError(handleSchemaRegistryError)

          case Some(_: ConfluentLike) => ZIO.fail(ConfluentLikeSchemaRegistryNotSupported)
          case None                   => ZIO.fail(Error.SchemaRegistryNotFound)
        }

      case GenJsonWithGlueSchemaRegistry(schemaName) =>
        schemaRegistry match {
          case Some(glueSchemaRegistry: Glue) =>
            // Gen JSON on Glue repeats the Const JSON Glue steps exactly, with the same Raw lookup
            // and wrapper.
            glueSchemaRegistryService
              .getLatestJsonSchemaBySchemaNameRaw(glueSchemaRegistry)(schemaName)
              .flatMap(schema =>
                glueDeserializerFactory
                  .makeSerializer(glueSchemaRegistry, DataFormat.JSON, schemaName)
                  .map(serializer => GenAndConstJsonGlueSerializer(serializer, schema).coerce)
              )
              .mapError(handleSchemaRegistryError)

          case Some(_: ConfluentLike) => ZIO.fail(ConfluentLikeSchemaRegistryNotSupported)
          case None                   => ZIO.fail(Error.SchemaRegistryNotFound)
        }

      case GenProtobufWithGlueSchemaRegistry(schemaName) =>
        schemaRegistry match {
          case Some(glueSchemaRegistry: Glue) =>
            // Same as the Const protobuf Glue case, but wrapped in GenProtobufGlueSerializer.
            glueSchemaRegistryService
              .getLatestProtobufSchemaBySchemaName(glueSchemaRegistry)(schemaName)
              .flatMap(schema =>
                glueDeserializerFactory
                  .makeSerializer(glueSchemaRegistry, DataFormat.PROTOBUF, schemaName)
                  .map(serializer => GenProtobufGlueSerializer(serializer, schema).coerce)
              )
              .mapError(handleSchemaRegistryError)

          case Some(_: ConfluentLike) => ZIO.fail(ConfluentLikeSchemaRegistryNotSupported)
          case None                   => ZIO.fail(Error.SchemaRegistryNotFound)
        }
    }
  }

  /**
   * Returns the concrete ConstAvroSerializer rather than a plain Serializer. It is given the
   * parsed Avro schema (schema.schema) and the registry id twice: once through makeAvroSerializer
   * and once as a Natural built with Natural.unsafe.
   */
  private def buildAvroConstWithConfluent(
      schemaRegistry: Option[SchemaRegistry],
      certificates: List[values.KafkaServerCaPem],
      strategy: SubjectNameStrategy,
      subject: SubjectName,
      isKey: Boolean
  ): IO[Error, ConstAvroSerializer] =
    schemaRegistry match {
      case Some(registry: ConfluentLike) =>
        // fetch schema first to fail fast
        confluentSchemaRegistryService
          .getLatestAvroSchemaBySubject(
            ConfluentSchemaRegistryConnectionParams(registry, certificates)
          )(subject)
          .flatMap { case (schema, metadata) =>
            confluentSchemaRegistryService
              .makeAvroSerializer(
                ConfluentSchemaRegistryConnectionParams(registry, certificates),
                strategy,
                isKey,
                metadata.getId
              )
              .map(serializer => new ConstAvroSerializer(serializer, schema.schema, primitives.Natural.unsafe(metadata.getId)))
          }
          .mapError(handleSchemaRegistryError)

      case Some(_: Glue) => ZIO.fail(GlueSchemaRegistryNotSupported)
      case None          => ZIO.fail(Error.SchemaRegistryNotFound)
    }

  /**
   * The order of cases matters: the three specific registry-service errors are matched before the
   * Throwable catch-all. Both "registry not found" variants collapse to SchemaRegistryNotFound.
   * Anything else, even a SerializerService.Error, is wrapped in SchemaRegistryError with the
   * original as its cause.
   */
  private def handleSchemaRegistryError(error: Throwable): Error =
    error match {
      case SchemaRegistryServiceErrors.SubjectNotFound(subjectName) => Error.SubjectNotFound(subjectName)
      case SchemaRegistryServiceErrors.SchemaRegistryNotFound(_)    => SerializerService.Error.SchemaRegistryNotFound
      case SchemaRegistryServiceErrors.SchemaRegistryNotFoundForCluster(_) =>
        SerializerService.Error.SchemaRegistryNotFound
      case exception: Throwable => SerializerService.Error.SchemaRegistryError(cause = exception)
    }

  /**
   * Shared by the CSV JsonWithSchemaRegistry format and the
   * ConstJsonWithConfluentLikeSchemaRegistry producer type. It returns a plain Json serializer
   * that callers coerce to their own type.
   */
  private def buildJsonConstWithConfluent(
      schemaRegistry: Option[SchemaRegistry],
      certificates: List[values.KafkaServerCaPem],
      strategy: SubjectNameStrategy,
      subject: SubjectName,
      isKey: Boolean
  ): IO[Error, Serializer[Any, Json]] =
    schemaRegistry match {
      case Some(cf: ConfluentLike) =>
        // fetch schema first to fail fast
        confluentSchemaRegistryService
          .getLatestJsonSchemaBySubject(
            ConfluentSchemaRegistryConnectionParams(cf, certificates)
          )(subject)
          .flatMap { case (schema, metadata) =>
            confluentSchemaRegistryService
              .makeJsonSerializer(
                ConfluentSchemaRegistryConnectionParams(cf, certificates),
                strategy,
                isKey,
                metadata.getId
              )
              .map(serializer => GenAndConstJsonSerializer(serializer, schema.confluentSchema))
          }
          .mapError(handleSchemaRegistryError)
      case Some(_: Glue) => ZIO.fail(GlueSchemaRegistryNotSupported)
      case None          => ZIO.fail(Error.SchemaRegistryNotFound)
    }

  /**
   * Renders Json with noSpaces and then applies the string serializer, so no whitespace or
   * indentation reaches the topic.
   */
  private val jsonSerializer: Serializer[Any, Json] = Serializer.string.contramap(_.noSpaces)
  /**
   * Ignores topic, headers and value and always yields a null byte array, so the Kafka record
   * carries a null key or value; for a value on a compacted topic, that is a tombstone.
   */
  private val nullSerializer: Serializer[Any, Null] = (_, _, _) => ZIO.succeed(null)
}

object SerializerServiceLive {

  /**
   * Infallible (URLayer): it only needs the three services from the environment and performs no
   * effects while building.
   */
  val layer: URLayer[
    ConfluentLikeSchemaRegistryService with GlueSchemaRegistryService with GlueSerdeFactory,
    SerializerService
  ] =
    // fromFunction passes the three services to the constructor in declaration order.
    ZLayer.fromFunction(new SerializerServiceLive(_, _, _))

}
