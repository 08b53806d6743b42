/*
 * Builds the GraphQL view of one schema in a Glue schema registry from GlueSchemaRegistryService
 * calls. fromCore fetches the latest definition up front and yields no DTO when that schema is not
 * found. Compatibility, version count and version list are kept as effects inside the DTO. One
 * memoized effect fetches the version list for both count and versions. SchemaDefinitionDto turns
 * the service's parsed or unparsable schema data into a Valid or Invalid GraphQL type.
 */
package io.alrelin.devtools.api.gql.subjects

import caliban.schema.Annotations.GQLName
import caliban.schema.Schema
import io.circe.syntax._
import io.alrelin.devtools.api.Server.ApiRIO
import io.alrelin.devtools.api.common.types.amazon.{SchemaName, SchemaVersionId}
import io.alrelin.devtools.api.common.types.primitives.Natural
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.memeidUUIDSchema
import io.alrelin.core.domain.cluster.SchemaRegistry.Glue
import io.alrelin.devtools.api.common.types.schemaregistry.SchemaVersion
import io.alrelin.devtools.api.common.LanguageExtensions.mapC
import io.alrelin.devtools.api.core.model.SchemaRecordSummary
import io.alrelin.devtools.api.core.model.SchemaRegistryWithId.{GlueCompatibility, SchemaFormat}
import io.alrelin.devtools.api.core.model.schemaregistry.SchemaData
import io.alrelin.devtools.api.core.service.GlueSchemaRegistryService
import io.alrelin.devtools.api.core.service.GlueSchemaRegistryService.LatestSchemaError
import io.alrelin.devtools.api.gql.ErrorInfo.ZIOErrInfoOpts
import zio.ZIO

/**
 * The three effect fields need GlueSchemaRegistryService to resolve and are not run when the DTO
 * is built.
 */
final case class GlueSchemaDto(
    name: SchemaName,
    latestSchema: SchemaDefinitionDto,
    compatibility: ApiRIO[GlueSchemaRegistryService, GlueCompatibility],
    count: ApiRIO[GlueSchemaRegistryService, Natural],
    versions: ApiRIO[GlueSchemaRegistryService, Vector[SchemaVersion]]
) {}

object GlueSchemaDto {
  type Env = GlueSchemaRegistryService

  /**
   * Only the latest-schema lookup runs before the DTO exists; compatibility is built here but not
   * executed.
   */
  def fromCore(registry: Glue, name: SchemaName): ApiRIO[GlueSchemaRegistryService, Option[GlueSchemaDto]] = {
    val compatibility =
      ZIO.serviceWithZIO[GlueSchemaRegistryService](_.getSchemaMetadata(registry)(name))

    val latestSchema =
      ZIO.serviceWithZIO[GlueSchemaRegistryService](_.latestSchema(registry)(name))

    // the versions are fetched once and shared by count and versions
    ZIO.serviceWithZIO[GlueSchemaRegistryService](_.getAllVersions(registry)(name)).memoize.flatMap { allVersions =>
      mapC(
        latestSchema
          .map(d => Some(SchemaDefinitionDto.from(d)))
          .catchSome { case _: LatestSchemaError.SchemaNotFound =>
            ZIO.none
          }
      ) { schemaDto =>
        // count and versions both read the memoized allVersions, so a query asking for both
        // fetches the versions once.
        GlueSchemaDto(
          name = name,
          latestSchema = schemaDto,
          compatibility = compatibility.map(_.compatibility).errorInfo,
          count = Natural.unsafeAll(allVersions.map(_.size)).errorInfo,
          versions = mapC(allVersions)(_.version).errorInfo
        )
      }.errorInfo
    }
  }
}

sealed trait SchemaDefinitionDto

object SchemaDefinitionDto {
  @GQLName("InvalidSchemaDefinition")
  final case class Invalid(
      schemaId: SchemaVersionId,
      version: SchemaVersion,
      format: SchemaFormat,
      schema: String,
      error: String
  ) extends SchemaDefinitionDto

  @GQLName("ValidSchemaDefinition")
  final case class Valid(
      schemaId: SchemaVersionId,
      version: SchemaVersion,
      format: SchemaFormat,
      schema: String,
      documentation: Option[String],
      records: Vector[SchemaRecordSummary],
      schemaStructure: Option[String]
  ) extends SchemaDefinitionDto

  def from(data: SchemaData.Glue): SchemaDefinitionDto = {
    data match {
      case SchemaData.Glue.ValidSchemaDefinitionData(schemaId, version, schema, format, documentation, recordSummaries, schemaStructure) =>
        // The parsed structure is exposed as a compact JSON string rather than as a nested GraphQL
        // type.
        Valid(schemaId, version, format, schema, documentation, recordSummaries, schemaStructure.map(_.asJson.noSpaces))
      case SchemaData.Glue.InvalidSchemaDefinitionData(schemaId, version, schema, format, parsingError) =>
        // Only the parsing exception's message reaches the client.
        Invalid(schemaId, version, format, schema, parsingError.getMessage)
    }
  }
  /**
   * Derives a GraphQL union whose members carry the GQLName names given above.
   */
  given Schema[Any, SchemaDefinitionDto] = Schema.Auto.derived
}
