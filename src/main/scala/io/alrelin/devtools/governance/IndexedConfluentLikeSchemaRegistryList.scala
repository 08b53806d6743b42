/*
 * Lists a cluster's schema registry subjects, preferring a prebuilt index from the Kafka cache
 * service over a direct registry query. The cluster is looked up first and a missing one fails
 * with ClusterNotFound. Its slug and the paging and filter arguments then go to the cache service.
 * When no index exists, the call goes to a wrapped listing service. Otherwise each indexed entry
 * becomes a SubjectLine inside a CachePage. The companion layer builds the live listing service as
 * that fallback.
 */
package io.alrelin.devtools.governance

import io.alrelin.admin.repository.{CertificateRepository, KafkaClusterRepository}
import io.alrelin.common.utils.PageRequest
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.devtools.api.common
import io.alrelin.devtools.api.common.CachePage
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName
import io.alrelin.devtools.api.core.model.SchemaRegistryWithId
import io.alrelin.devtools.api.core.service.ConfluentLikeSchemaRegistryListService
import io.alrelin.devtools.api.core.service.ConfluentLikeSchemaRegistryListService.{ClusterNotFound, SubjectLine}
import io.alrelin.devtools.api.core.service.ConfluentLikeSchemaRegistryListServiceLive
import io.alrelin.devtools.api.core.service.ConfluentLikeSchemaRegistryService
import io.alrelin.metadata.api.KafkaCacheService
import zio.{Task, URLayer, ZIO, ZLayer}

/**
 * Decorates another ConfluentLikeSchemaRegistryListService and delegates to it only when the cache
 * has no index for the request.
 */
final class IndexedConfluentLikeSchemaRegistryList(
    confluentLikeSchemaRegistryList: ConfluentLikeSchemaRegistryListService,
    kafkaCacheService: KafkaCacheService,
    clusterRepository: KafkaClusterRepository
) extends ConfluentLikeSchemaRegistryListService {

  override def list(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      userEmail: Email,
      pageRequest: PageRequest,
      contains: String
  ): Task[CachePage[SubjectLine]] =
    clusterRepository
      .find(clusterId)
      .flatMap {
        case None          => ZIO.fail(ClusterNotFound(clusterId))
        case Some(cluster) => ZIO.succeed(cluster)
      }
      .flatMap { cluster =>
        // The contains filter is always passed wrapped in Some, so the cache lookup is filtered
        // even when the caller supplies no meaningful text.
        kafkaCacheService
          .getSubjects(
            organizationId,
            clusterId,
            cluster.clusterSlug,
            userEmail,
            pageRequest.page,
            pageRequest.perPage,
            Some(contains)
          )
          .flatMap {
            // No index available: fall back to listing from the schema registry directly
            case None =>
              // The fallback gets the original arguments unchanged, so its paging matches what the
              // caller asked for.
              confluentLikeSchemaRegistryList.list(organizationId, clusterId, userEmail, pageRequest, contains)
            case Some(indexedSchemas) =>
              // Page and perPage are echoed from the request, while the total page count and last
              // index time come from the index itself. The schema format is looked up by the
              // cached type's entryName, so both enumerations must share value names.
              ZIO.succeed(
                CachePage(
                  indexedSchemas.subjects.map(subjectAndLastSchema =>
                    SubjectLine(
                      SubjectName.unsafe(subjectAndLastSchema.subject),
                      SchemaRegistryWithId.SchemaFormat.withValue(subjectAndLastSchema.latestType.entryName),
                      subjectAndLastSchema.schema,
                      common.types.primitives.Natural.unsafe(subjectAndLastSchema.count),
                      common.types.schemaregistry.SchemaVersion.unsafe(subjectAndLastSchema.latestVersion)
                    )
                  ),
                  pageRequest.page,
                  indexedSchemas.totalPage,
                  pageRequest.perPage,
                  indexedSchemas.lastIndexTime
                )
              )
          }
      }
}

object IndexedConfluentLikeSchemaRegistryList {
  def layer: URLayer[
    PlatformPermissionService & ConfluentLikeSchemaRegistryService & KafkaCacheService & CertificateRepository &
      KafkaClusterRepository,
    ConfluentLikeSchemaRegistryListService
  ] =
    // The fallback receives the same KafkaClusterRepository as the wrapper, plus the permission,
    // registry and certificate services that only it uses.
    ZLayer.fromFunction(
      (
          permissionClient: PlatformPermissionService,
          confluentLikeSchemaRegistryService: ConfluentLikeSchemaRegistryService,
          certificateRepository: CertificateRepository,
          kafkaCacheService: KafkaCacheService,
          kafkaClusterRepository: KafkaClusterRepository
      ) =>
        new IndexedConfluentLikeSchemaRegistryList(
          new ConfluentLikeSchemaRegistryListServiceLive(
            confluentLikeSchemaRegistryService,
            permissionClient,
            certificateRepository,
            kafkaClusterRepository
          ),
          kafkaCacheService,
          kafkaClusterRepository
        )
    )
}
