/*
 * Builds a random-value generator (a nyaya Gen) for a producer configuration and returns it in a
 * ZIO Task. Constant and primitive producer types get pure generators at once, whatever registry
 * is passed. Schema-backed types first fetch the latest schema from a Confluent-like or Glue
 * registry through the injected services, then derive a generator from that schema. A registry of
 * the wrong kind, or no registry for a schema-backed type, fails with a public DevtoolsError. The
 * companion ZLayer wires the two registry services into the live implementation.
 */
package io.alrelin.devtools.api.core.service

import io.alrelin.core.domain.cluster.SchemaRegistry
import io.alrelin.core.domain.cluster.SchemaRegistry.{ConfluentLike, Glue}
import io.alrelin.core.domain.clusters.values.KafkaServerCaPem
import io.alrelin.devtools.api.common.model.ConfluentSchemaRegistryConnectionParams
import io.alrelin.devtools.api.core.model.producer.ProducerType.GenType.GenString.Charset.{Alphanumeric, UTF8, ASCII}
import io.alrelin.devtools.api.common.types.extensions.RichGen
import io.alrelin.devtools.api.core.model.DevtoolsError
import io.alrelin.devtools.api.core.model.PublicErrorMessage
import io.alrelin.devtools.api.core.model.producer.ProducerType
import io.alrelin.devtools.api.core.model.producer.generators.stringGenerator
import io.alrelin.devtools.api.core.model.producer.generators.doubleGenerator
import io.alrelin.devtools.api.core.model.producer.generators.anyJson
import io.alrelin.devtools.api.core.service.GeneratorServiceError.{IncompatibleSchemaRegistry, SchemaRegistryNotFound}
import io.alrelin.generation.protobuf.ProtobufGenerator
import io.alrelin.generation.avro.AvroDataGenerator
import io.alrelin.generation.json.JsonGenerator
import nyaya.gen.{Gen, SizeSpec}
import zio.{Task, URLayer, ZIO, ZLayer}

/**
 * The result type depends on the producerType argument, so each call's generator yields that
 * producer type's own value type T.
 */
trait GeneratorService {
  def generator(
      producerType: ProducerType,
      schemaRegistry: Option[SchemaRegistry],
      certificates: List[KafkaServerCaPem]
  ): Task[Gen[producerType.T]]
}

/**
 * Both errors are singletons carrying a public title and detail message, raised only by the
 * fallback cases of generator.
 */
object GeneratorServiceError {
  case object SchemaRegistryNotFound
      extends DevtoolsError(PublicErrorMessage("Schema registry not found", "Schema registry must be provided"))

  case object IncompatibleSchemaRegistry
      extends DevtoolsError(
        PublicErrorMessage(
          "Incompatible schema registry",
          "Schema registry is not compatible with the selected producer type"
        )
      )
}

final class GeneratorServiceLive(
    confluentLikeRegistryService: ConfluentLikeSchemaRegistryService,
    glueRegistryService: GlueSchemaRegistryService
) extends GeneratorService {

  /**
   * One protobuf generator instance is shared by every call, while Avro generators are created
   * fresh for each request.
   */
  private val protobufGenerator = new ProtobufGenerator()

  /**
   * Case order matters: the registry-backed cases need a matching registry kind, so they must come
   * before the mismatch cases and the final None fallback.
   */
  override def generator(
      producerType: ProducerType,
      schemaRegistry: Option[SchemaRegistry],
      certificates: List[KafkaServerCaPem]
  ): Task[Gen[producerType.T]] = (producerType, schemaRegistry) match {
    case (c: ProducerType.ConstType, _)                                                 =>
      ZIO.succeed(Gen.pure(c.value).coerce)
    case (ProducerType.GenType.GenString(charset, minLength, maxLength), _)             =>
      // The charset only selects the character generator; stringGenerator applies the length
      // bounds.
      val gen = charset match {
        case ASCII        => stringGenerator(minLength, maxLength)(Gen.ascii)
        case Alphanumeric => stringGenerator(minLength, maxLength)(Gen.alphaNumeric)
        case UTF8         => stringGenerator(minLength, maxLength)(Gen.unicode)
      }
      ZIO.succeed(gen)
    case (ProducerType.GenType.GenLong(min, max), _)                                    =>
      ZIO.succeed(Gen.chooseLong(min, max).coerce)
    case (ProducerType.GenType.GenFloat(min, max), _)                                   =>
      ZIO.succeed(Gen.chooseFloat(min, max).coerce)
    case (ProducerType.GenType.GenDouble(min, max), _)                                  =>
      ZIO.succeed(doubleGenerator(min, max).coerce)
    case (ProducerType.GenType.GenBytes(min, max, minL, maxL), _)                       =>
      val gen =
        // Length is picked first, then that many bytes are drawn as ints in min..max and truncated
        // by toByte, so for example 200 becomes -56. With minL 2 and maxL 4, a drawn size of 3
        // gives a three-byte array.
        Gen
          .chooseInt(minL, maxL)
          .flatMap(size =>
            Gen
              .chooseInt(min, max)
              .map(_.toByte)
              .list(SizeSpec.autoFromInt(size))
              .map(_.toArray)
          )
          .coerce
      ZIO.succeed(gen)
    case (ProducerType.GenType.Null, _)                                                 =>
      // A pure null generator, so every generated value is null.
      ZIO.succeed(Gen.pure(null).coerce)
    case (ProducerType.GenType.Json, _)                                                 =>
      ZIO.succeed(anyJson.coerce)
    case (
          ProducerType.GenType.GenAvroWithConfluentLikeSchemaRegistry(_, subject),
          Some(r: ConfluentLike)
        ) =>
      // Registry params combine the Confluent-like registry with the given CA certificates; the
      // second element of the fetched tuple is ignored.
      confluentLikeRegistryService
        .getLatestAvroSchemaBySubject(ConfluentSchemaRegistryConnectionParams(r, certificates))(subject)
        .map { case (schema, _) => new AvroDataGenerator().generateDataFromSchema(schema.schema).coerce }
    case (
          ProducerType.GenType.GenProtobufWithConfluentLikeSchemaRegistry(_, subject),
          Some(r: ConfluentLike)
        ) =>
      confluentLikeRegistryService
        .getLatestProtobufSchemaBySubject(ConfluentSchemaRegistryConnectionParams(r, certificates))(subject)
        .map { case (schema, _) => protobufGenerator.generate(schema.descriptor).coerce }
    case (
          ProducerType.GenType.GenJsonWithConfluentLikeSchemaRegistry(_, subject),
          Some(r: ConfluentLike)
        ) =>
      confluentLikeRegistryService
        .getLatestJsonSchemaBySubject(ConfluentSchemaRegistryConnectionParams(r, certificates))(subject)
        .flatMap { case (schema, _) => ZIO.fromEither(JsonGenerator.generateFrom(schema.schema)) }
        .map(_.coerce)
    case (
          ProducerType.GenType.GenAvroWithGlueSchemaRegistry(schemaName),
          Some(r: Glue)
        ) =>
      glueRegistryService
        .getLatestAvroSchemaBySchemaName(r)(schemaName)
        .map(schema => new AvroDataGenerator().generateDataFromSchema(schema).coerce)
    case (
          ProducerType.GenType.GenProtobufWithGlueSchemaRegistry(schemaName),
          Some(r: Glue)
        ) =>
      glueRegistryService
        .getLatestProtobufSchemaBySchemaName(r)(schemaName)
        .map(schema => protobufGenerator.generate(schema).coerce)
    case (
          ProducerType.GenType.GenJsonWithGlueSchemaRegistry(schemaName),
          Some(r: Glue)
        ) =>
      glueRegistryService
        .getLatestJsonSchemaBySchemaName(r)(schemaName)
        .flatMap(schema => ZIO.fromEither(JsonGenerator.generateFrom(schema)))
        .map(_.coerce)
    // A Confluent-like producer type paired with a Glue registry, or the reverse below, is
    // rejected rather than sent to the wrong service.
    case (_: ProducerType.WithConfluentLikeSchemaRegistry, Some(_: Glue))               =>
      ZIO.fail(IncompatibleSchemaRegistry)
    case (_: ProducerType.WithGlueSchemaRegistry, Some(_: ConfluentLike))               =>
      ZIO.fail(IncompatibleSchemaRegistry)
    // Reached only by schema-backed types, because every schema-free type matched earlier whatever
    // the registry was.
    case (_, None)                                                                      =>
      ZIO.fail(SchemaRegistryNotFound)
  }

}

object GeneratorServiceLive {
  /**
   * Needs both registry services in the environment and cannot fail while it is built.
   */
  val layer: URLayer[ConfluentLikeSchemaRegistryService & GlueSchemaRegistryService, GeneratorService] =
    ZLayer.fromFunction(new GeneratorServiceLive(_, _))
}
