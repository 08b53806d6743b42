/*
 * Builds the GraphQL view of a Confluent-compatible schema registry, whose metadata fields are
 * effects that run only when evaluated. fromCore memoizes the organization's CA certificates and
 * the permission-filtered list of all subjects, then builds each field from those shared results.
 * The subject count, deleted-subject count, compatibility and mode are each mapped through
 * errorInfo.
 */
package io.alrelin.devtools.api.gql.schemaregistry

import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.core.domain.cluster.SchemaRegistryWithId.SchemaRegistryId
import io.alrelin.core.domain.clusters.values.KafkaServerCaPem
import io.alrelin.core.domain.cluster.SchemaRegistry
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.core.service.platform.Resource.Subject
import io.alrelin.devtools.api.Server.ApiRIO
import io.alrelin.devtools.api.common.types.primitives.{Natural}
import io.alrelin.devtools.api.core.model.SchemaRegistryWithId
import io.alrelin.devtools.api.core.service.ConfluentLikeSchemaRegistryService
import io.alrelin.devtools.api.gql.{ApiSchema, ErrorInfo}
import zio.{UIO, ZIO}
import io.alrelin.devtools.api.common.model.ConfluentSchemaRegistryConnectionParams

final case class ConfluentLikeSchemaRegistryDto(metadata: ConfluentLikeSchemaRegistryMetadata)

/**
 * Fields hold unevaluated effects, so resolving several of them reuses the certificate and subject
 * lookups memoized in fromCore.
 */
final case class ConfluentLikeSchemaRegistryMetadata(
    subjects: ApiRIO[ConfluentLikeSchemaRegistryService with KafkaClusterService with CertificateRepository, Natural],
    deletedSubjects: ApiRIO[ConfluentLikeSchemaRegistryService with KafkaClusterService with CertificateRepository, Natural],
    compatibility: ApiRIO[ConfluentLikeSchemaRegistryService with CertificateRepository, SchemaRegistryWithId.Compatibility],
    mode: ApiRIO[ConfluentLikeSchemaRegistryService with CertificateRepository, Option[SchemaRegistryWithId.Mode]])

object ConfluentLikeSchemaRegistryMetadata extends ApiSchema[ConfluentLikeSchemaRegistryService with KafkaClusterService with CertificateRepository] {
  given SchemaR[ConfluentLikeSchemaRegistryMetadata] = customSchema.gen
}

object ConfluentLikeSchemaRegistryDto extends ApiSchema[ConfluentLikeSchemaRegistryService with KafkaClusterService with CertificateRepository] {
  import ErrorInfo._

  given SchemaR[ConfluentLikeSchemaRegistryDto] = customSchema.gen

  /**
   * The outer UIO only allocates the memo caches, so each call gets its own cache and no remote
   * lookup has run yet.
   */
  def fromCore(schemaRegistryId: SchemaRegistryId, schemaRegistry: SchemaRegistry.ConfluentLike, user: ApiCaller.User): UIO[ConfluentLikeSchemaRegistryDto] = {
    // Certificates are looked up once per DTO and converted to KafkaServerCaPem. memoize returns a
    // UIO holding the cached effect, hence the flatMap below.
    val memoizedCertificates = ZIO.serviceWithZIO[CertificateRepository](_.findByOrganizationId(user.organizationId).map(_.map(KafkaServerCaPem.fromCert))).memoize

    val memoizedAllSubjects = memoizedCertificates.flatMap(certificatesIo =>
      for {
        certificates <- certificatesIo
        clusterId <- ZIO.serviceWithZIO[KafkaClusterService](_.clusterIdOfSchemaRegistry(schemaRegistryId, user.organizationId, user.userEmail))
        // Passing true lists every subject, including deleted ones; the false call further down
        // lists only non-deleted ones.
        subjects <- ZIO.serviceWithZIO[ConfluentLikeSchemaRegistryService](_.getSubjects(ConfluentSchemaRegistryConnectionParams(schemaRegistry, certificates), true))
        // Keeps only subjects on which the user holds at least one permission, scoped to the
        // cluster id of this registry.
        authorizedSubjects <- ZIO.serviceWithZIO[PlatformPermissionService](
          _.filterResourcesWithAtLeastOnePermission[String](user.organizationId, user.userEmail, subjects.toList, Subject(_, Some(clusterId.toString)))
        )
      } yield authorizedSubjects).memoize

    memoizedAllSubjects
      .zip(memoizedCertificates)
      .map { case (allSubjects, certificates) =>
        // The deleted count is authorized subjects minus authorized non-deleted ones. For example,
        // 10 authorized with 7 still live gives 3; a negative difference falls back to zero.
        val deletedSubjects =
          for {
            subjects <- allSubjects
            certificates <- certificates
            nonDeletedSubjects <- ZIO.serviceWithZIO[ConfluentLikeSchemaRegistryService](_.getSubjects(ConfluentSchemaRegistryConnectionParams(schemaRegistry, certificates), false))
            // The intersection excludes live subjects the user cannot see, so they are not
            // counted.
            authorizedNonDeletedSubjects = nonDeletedSubjects.intersect(subjects)
          } yield Natural.make(subjects.size - authorizedNonDeletedSubjects.size).getOrElse(Natural.zero)

        ConfluentLikeSchemaRegistryDto(
          ConfluentLikeSchemaRegistryMetadata(
            subjects = allSubjects.map(subjects => Natural.unsafe(subjects.size)).errorInfo,
            deletedSubjects = deletedSubjects.errorInfo,
            compatibility =
              certificates.flatMap(c => ZIO.serviceWithZIO[ConfluentLikeSchemaRegistryService](_.getGlobalLevelCompatibility(ConfluentSchemaRegistryConnectionParams(schemaRegistry, c)))).errorInfo,
            mode = certificates.flatMap(c => ZIO.serviceWithZIO[ConfluentLikeSchemaRegistryService](_.getMode(ConfluentSchemaRegistryConnectionParams(schemaRegistry, c)))).errorInfo
          )
        )
      }
  }
}
