/*
 * Turns schema-registry results into GraphQL objects for a subject. `ConfluentSchemaDto.from` maps
 * a core Confluent schema record to either a valid or an invalid GraphQL type.
 * `SubjectDto.fromCore` first loads the organization's certificates and uses them to build the
 * connection parameters for every registry call. It then fetches the subject's latest schema
 * eagerly. Compatibility, version count and version list stay as effects that run only when their
 * fields are resolved.
 */
package io.alrelin.devtools.api.gql.subjects

import caliban.schema.Annotations.GQLName
import caliban.schema.Schema
import io.circe.syntax.EncoderOps
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.core.domain.cluster.SchemaRegistry
import io.alrelin.core.domain.clusters.values.KafkaServerCaPem
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.Server.ApiRIO
import io.alrelin.devtools.api.common.LanguageExtensions.mapC
import io.alrelin.devtools.api.common.model.ConfluentSchemaRegistryConnectionParams
import io.alrelin.devtools.api.common.types.primitives.Natural
import io.alrelin.devtools.api.common.types.schemaregistry.{SchemaId, SchemaVersion, SubjectName}
import io.alrelin.devtools.api.core
import io.alrelin.devtools.api.core.model.{SchemaRecordSummary, SchemaRegistryWithId}
import io.alrelin.devtools.api.core.model.schemaregistry.SchemaData
import io.alrelin.devtools.api.core.service.ConfluentLikeSchemaRegistryService
import io.alrelin.devtools.api.core.service.SchemaRegistryServiceErrors.SubjectNotFound
import io.alrelin.devtools.api.gql.ApiSchema
import io.alrelin.devtools.api.gql.ErrorInfo.ZIOErrInfoOpts
import zio.ZIO

/**
 * GraphQL union of the two schema outcomes, exposed under the names `InvalidSchema` and
 * `ValidSchema`.
 */
sealed trait ConfluentSchemaDto derives Schema.SemiAuto

object ConfluentSchemaDto:
  @GQLName("InvalidSchema")
  final case class Invalid(
      schemaId: SchemaId,
      version: SchemaVersion,
      format: SchemaRegistryWithId.SchemaFormat,
      schema: String,
      error: String
  ) extends ConfluentSchemaDto

  object Invalid:
    implicit lazy val schema: Schema[Any, Invalid] = Schema.gen[Any, Invalid]

  @GQLName("ValidSchema")
  final case class Valid(
      schemaId: SchemaId,
      version: SchemaVersion,
      format: SchemaRegistryWithId.SchemaFormat,
      schema: String,
      documentation: Option[String],
      records: Vector[SchemaRecordSummary],
      schemaStructure: Option[String]
  ) extends ConfluentSchemaDto

  object Valid:
    implicit lazy val schema: Schema[Any, Valid] = Schema.gen[Any, Valid]

  def from(data: SchemaData.Confluent): ConfluentSchemaDto =
    data match
      case core.model.schemaregistry.SchemaData.Confluent.ValidSchemaData(
            _,
            schemaId,
            version,
            schema,
            format,
            _,
            documentation,
            records,
            schemaStructure
          ) =>
        // The parsed structure is encoded with circe and sent as a compact JSON string with no
        // whitespace, not as a nested GraphQL object.
        Valid(
          schemaId,
          version,
          format,
          schema,
          documentation,
          records,
          schemaStructure.map(_.asJson.noSpaces)
        )
      case core.model.schemaregistry.SchemaData.Confluent.InvalidSchemaData(
            schemaId,
            version,
            schema,
            format,
            _,
            e
          ) =>
        // Only the exception's message is kept, so clients see the error text rather than a
        // structured error.
        Invalid(schemaId, version, format, schema, e.getMessage)

final case class SubjectDto(
    name: SubjectName,
    latestSchema: ConfluentSchemaDto,
    compatibility: ApiRIO[ConfluentLikeSchemaRegistryService, SchemaRegistryWithId.CompatibilityInheritance],
    count: ApiRIO[ConfluentLikeSchemaRegistryService, Natural],
    versions: ApiRIO[ConfluentLikeSchemaRegistryService, Vector[SchemaVersion]]
)

/**
 * The environment type covers both services the effectful fields and `fromCore` need.
 */
object SubjectDto extends ApiSchema[ConfluentLikeSchemaRegistryService & CertificateRepository]:
  /**
   * Built with `customSchema`, so the ZIO-typed fields resolve within the combined service
   * environment.
   */
  given SchemaR[SubjectDto] = customSchema.gen

  def fromCore(
      registry: SchemaRegistry.ConfluentLike,
      name: SubjectName,
      organizationId: OrganizationId
  ): ApiRIO[ConfluentLikeSchemaRegistryService & CertificateRepository, Option[SubjectDto]] =
    // Each certificate found for the organization becomes a CA PEM, and the result goes into the
    // connection params of all later calls.
    ZIO
      .serviceWithZIO[CertificateRepository](_.findByOrganizationId(organizationId))
      .map(_.map(KafkaServerCaPem.fromCert))
      .errorInfo
      .flatMap { certificates =>
        // The versions are fetched at most once, shared by `count` and `versions`
        ZIO
          .serviceWithZIO[ConfluentLikeSchemaRegistryService](
            _.getAllVersions(ConfluentSchemaRegistryConnectionParams(registry, certificates))(name)
          )
          .memoize
          .map(r => certificates -> r)
      }
      .flatMap { case (certificates, allVersions) =>
        // A `SubjectNotFound` from the latest-schema lookup turns into `None`, while any other
        // failure still fails the whole call.
        ZIO
          .serviceWithZIO[ConfluentLikeSchemaRegistryService](
            _.latestSchema(ConfluentSchemaRegistryConnectionParams(registry, certificates))(name)
          )
          .map(schemaData => Some(ConfluentSchemaDto.from(schemaData)))
          .catchSome { case _: SubjectNotFound =>
            ZIO.none
          }
          .mapC { schemaDto =>
            // None of these effect fields is run here. Caliban runs one only when a query selects
            // that field. For example, a query asking only for `count` makes a single
            // `getAllVersions` call and never calls `getCompatibility`.
            SubjectDto(
              name = name,
              latestSchema = schemaDto,
              compatibility = ZIO
                .serviceWithZIO[ConfluentLikeSchemaRegistryService](
                  _.getCompatibility(ConfluentSchemaRegistryConnectionParams(registry, certificates))(name)
                )
                .errorInfo,
              count = Natural.unsafeAll(allVersions.map(_.size)).errorInfo,
              versions = allVersions.errorInfo
            )
          }
          .errorInfo
      }
