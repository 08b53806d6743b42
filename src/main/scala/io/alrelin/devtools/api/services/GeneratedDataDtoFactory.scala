/*
 * Produces one sample value in a requested producer format for a cluster and wraps it in a GraphQL
 * result type. The public create first loads the cluster the user can see, then the organization's
 * certificates, then matches on format and schema-registry options to pick a generator type. It
 * asks GeneratorService for a generator and samples it once. The companion holds the fixed
 * settings for the plain formats and the ZIO layer that supplies the three services.
 */
package io.alrelin.devtools.api.services

import io.alrelin.admin.service.CertificateService
import io.alrelin.core.domain.cluster.{KafkaCluster, SchemaRegistry}
import io.alrelin.core.domain.clusters.values.{ClusterId, KafkaServerCaPem}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.devtools.api.common.LanguageExtensions._
import io.alrelin.devtools.api.common.types.producer.{GenBytesLength, GenStringLength}
import io.alrelin.devtools.api.core.model.producer.ProducerType.GenType
import io.alrelin.devtools.api.core.model.producer.{ProducerFormat, ProducerType}
import io.alrelin.devtools.api.core.service.{ClusterService, GeneratorService}
import io.alrelin.devtools.api.gql.clusters.GenOptions.SchemaRegistryGenOptions
import io.alrelin.devtools.api.gql.clusters.GenOptions.GlueSchemaRegistryGenOptions
import io.alrelin.devtools.api.gql.clusters.GenOptions.ConfluentLikeSchemaRegistryGenOptions
import io.alrelin.devtools.api.gql.{ErrorInfo, GeneratedDataDto}
import io.alrelin.devtools.api.gql.{GeneratedDataDto => dto}
import io.alrelin.devtools.api.Server.ApiTask
import zio.{URLayer, ZIO, ZLayer}

import java.util.Base64

/**
 * Holds no state beyond the three injected services, so one instance can serve every request.
 */
final class GeneratedDataDtoFactory(clusterService: ClusterService, certificateService: CertificateService, generatorService: GeneratorService) {
  import ErrorInfo._

  /**
   * byId yields an optional cluster; None becomes a BadRequest naming the id, and errorInfo
   * converts the remaining failures into the API error type.
   */
  private def getCluster(clusterId: ClusterId, organizationId: OrganizationId, userEmail: Email): ApiTask[KafkaCluster] = {
    clusterService
      .byId(clusterId, organizationId, userEmail)
      .someOrFail(BadRequest(s"Cluster ${clusterId} not found"))
      .errorInfo
  }

  /**
   * Each listed certificate is converted with KafkaServerCaPem.fromCert. Any failure, in listing
   * or conversion, becomes a defect through orDie rather than a typed API error.
   */
  private def getCertificates(organisationId: OrganizationId): ApiTask[List[KafkaServerCaPem]] = {
    certificateService
      .list(organisationId)
      .mapC[KafkaServerCaPem](KafkaServerCaPem.fromCert)
      .orDie
  }

  /**
   * Plain formats ignore the options and pass no schema registry. Schema-registry formats match
   * only when exactly one of the Confluent-like or Glue options is set. For example,
   * AvroWithSchemaRegistry with options None, or with both set, falls through to the final
   * BadRequest case.
   */
  private def create(format: ProducerFormat, options: Option[SchemaRegistryGenOptions], schemaRegistry: Option[SchemaRegistry], certificates: List[KafkaServerCaPem]): ApiTask[GeneratedDataDto] = (format, options) match {
    case (ProducerFormat.Bytes, _) =>
      // Raw bytes are returned Base64-encoded
      generatorService
        .generator(GeneratedDataDtoFactory.bytesGenerator, None, certificates)
        .map(gen => dto.GeneratedBytes(gen.map(Base64.getEncoder.encodeToString).sample()))
        .errorInfo
    // The same pattern as the bytes case: build from a companion preset with no registry, then
    // sample once.
    case (ProducerFormat.String, _) =>
      generatorService
        .generator(GeneratedDataDtoFactory.stringGenerator, None, certificates)
        .map(gen => dto.GeneratedString(gen.sample()))
        .errorInfo
    // The sampled Json value is rendered compactly with noSpaces.
    case (ProducerFormat.Json, _) =>
      generatorService
        .generator(GeneratedDataDtoFactory.jsonGenerator, None, certificates)
        .map(gen => dto.GeneratedJson(gen.sample().noSpaces))
        .errorInfo
    // Long, Float and Double presets cover their full ranges, so any value of the type may be
    // returned.
    case (ProducerFormat.Long, _) =>
      generatorService
        .generator(GeneratedDataDtoFactory.longGenerator, None, certificates)
        .map(gen => dto.GeneratedLong(gen.sample()))
        .errorInfo
    case (ProducerFormat.Float, _) =>
      generatorService
        .generator(GeneratedDataDtoFactory.floatGenerator, None, certificates)
        .map(gen => dto.GeneratedFloat(gen.sample()))
        .errorInfo
    case (ProducerFormat.Double, _) =>
      generatorService
        .generator(GeneratedDataDtoFactory.doubleGenerator, None, certificates)
        .map(gen => dto.GeneratedDouble(gen.sample()))
        .errorInfo
    // Converting an Avro sample to a JSON string is itself an effect, so it is flatMapped and its
    // failure also goes through errorInfo. The Protobuf cases below use a plain map.
    case (ProducerFormat.AvroWithSchemaRegistry, Some(SchemaRegistryGenOptions(Some(ConfluentLikeSchemaRegistryGenOptions(strategy, subject)), None))) =>
      val avroGenerator = GenType.GenAvroWithConfluentLikeSchemaRegistry.apply(strategy, subject)
      generatorService
        .generator(avroGenerator, schemaRegistry, certificates)
        .flatMap(gen => gen.sample().asJsonString.map(str => dto.GeneratedAvro(str)))
        .errorInfo
    case (ProducerFormat.ProtobufWithSchemaRegistry, Some(SchemaRegistryGenOptions(Some(ConfluentLikeSchemaRegistryGenOptions(strategy, subject)), None))) =>
      val protobufGenerator = GenType.GenProtobufWithConfluentLikeSchemaRegistry.apply(strategy, subject)
      generatorService
        .generator(protobufGenerator, schemaRegistry, certificates)
        .map(gen => dto.GeneratedProtobuf(gen.sample().asJsonString))
        .errorInfo
    // Samples from a JSON schema are Json values and are rendered with noSpaces, like the plain
    // Json case.
    case (ProducerFormat.JsonWithSchemaRegistry, Some(SchemaRegistryGenOptions(Some(ConfluentLikeSchemaRegistryGenOptions(strategy, subject)), None))) =>
      val jsonGenerator = GenType.GenJsonWithConfluentLikeSchemaRegistry.apply(strategy, subject)
      generatorService
        .generator(jsonGenerator, schemaRegistry, certificates)
        .map(gen => dto.GeneratedJson(gen.sample().noSpaces))
        .errorInfo
    // Glue variants are selected by schema name alone, with no subject or naming strategy.
    case (ProducerFormat.AvroWithSchemaRegistry, Some(SchemaRegistryGenOptions(None, Some(GlueSchemaRegistryGenOptions(schemaName))))) =>
      val avroGenerator = GenType.GenAvroWithGlueSchemaRegistry.apply(schemaName)
      generatorService
        .generator(avroGenerator, schemaRegistry, certificates)
        .flatMap(gen => gen.sample().asJsonString.map(str => dto.GeneratedAvro(str)))
        .errorInfo
    case (ProducerFormat.ProtobufWithSchemaRegistry, Some(SchemaRegistryGenOptions(None, Some(GlueSchemaRegistryGenOptions(schemaName))))) =>
      val protobufGenerator = GenType.GenProtobufWithGlueSchemaRegistry.apply(schemaName)
      generatorService
        .generator(protobufGenerator, schemaRegistry, certificates)
        .map(gen => dto.GeneratedProtobuf(gen.sample().asJsonString))
        .errorInfo
    case (ProducerFormat.JsonWithSchemaRegistry, Some(SchemaRegistryGenOptions(None, Some(GlueSchemaRegistryGenOptions(schemaName))))) =>
      val jsonGenerator = GenType.GenJsonWithGlueSchemaRegistry.apply(schemaName)
      generatorService
        .generator(jsonGenerator, schemaRegistry, certificates)
        .map(gen => dto.GeneratedJson(gen.sample().noSpaces))
        .errorInfo
    // Catches every other format and option pair, and the message includes both values.
    case (f, o) =>
      ZIO.fail(BadRequest(s"Unsupported format ${f} with options ${o}"))
  }

  /**
   * The cluster lookup runs first, so an unknown or inaccessible cluster fails before any
   * certificates are listed. The schema registry comes from the cluster and is None when the
   * cluster has none configured.
   */
  def create(clusterId: ClusterId, organizationId: OrganizationId, userEmail: Email, format: ProducerFormat, options: Option[SchemaRegistryGenOptions]): ApiTask[GeneratedDataDto] =
    for {
      cluster      <- getCluster(clusterId, organizationId, userEmail)
      certificates <- getCertificates(organizationId)
      data         <- create(format, options, cluster.schemaRegistry.map(_.schemaRegistry), certificates)
    } yield data
}

object GeneratedDataDtoFactory {
  /**
   * fromFunction wires the constructor's three service parameters from the environment by their
   * types.
   */
  val layer: URLayer[ClusterService & GeneratorService & CertificateService, GeneratedDataDtoFactory] =
    ZLayer.fromFunction(new GeneratedDataDtoFactory(_, _, _))

  /**
   * Bytes span the whole signed byte range, and the generator gets two lengths, 128 and 1024. The
   * result is Base64-encoded in create.
   */
  private val bytesGenerator  = GenType.GenBytes(Byte.MinValue, Byte.MaxValue, GenBytesLength(128), GenBytesLength(1024))
  /**
   * Alphanumeric strings, with the two lengths 20 and 50.
   */
  private val stringGenerator = ProducerType.GenType.GenString(ProducerType.GenType.GenString.Charset.Alphanumeric, GenStringLength(20), GenStringLength(50))
  private val jsonGenerator   = ProducerType.GenType.Json
  private val longGenerator   = ProducerType.GenType.GenLong(Long.MinValue, Long.MaxValue)
  /**
   * In Scala, -Float.MaxValue and -Double.MaxValue are the most negative finite values, so these
   * ranges run across all finite numbers.
   */
  private val floatGenerator  = ProducerType.GenType.GenFloat(-Float.MaxValue, Float.MaxValue)
  private val doubleGenerator = ProducerType.GenType.GenDouble(-Double.MaxValue, Double.MaxValue)
}
