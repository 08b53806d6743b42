/*
 * Builds one page of schema registry subject summaries for a cluster and user. It checks that the
 * cluster exists, resolves the cluster's registry, and loads the organization's CA certificates to
 * form the connection parameters. Subject names are filtered by substring, sorted and narrowed to
 * those the user holds a permission on, and only then paginated. Only subjects on the requested
 * page are enriched with their version count and latest schema.
 */
package io.alrelin.devtools.api.core.service

import io.alrelin.admin.repository.{CertificateRepository, KafkaClusterRepository}
import io.alrelin.common.utils.PageRequest
import io.alrelin.core.domain.clusters.values.{ClusterId, KafkaServerCaPem}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.platform.{PlatformPermissionService, Resource}
import io.alrelin.devtools.api.common.CachePage
import io.alrelin.devtools.api.core.service.ConfluentLikeSchemaRegistryListService.{ClusterNotFound, SubjectLine}
import io.alrelin.devtools.api.core.service.SchemaRegistryServiceErrors.SubjectNotFound
import io.alrelin.devtools.api.common.model.ConfluentSchemaRegistryConnectionParams
import io.alrelin.devtools.api.common.types.primitives.Natural
import zio.{Task, URLayer, ZIO, ZLayer}

class ConfluentLikeSchemaRegistryListServiceLive(
    confluentLikeSchemaRegistryService: ConfluentLikeSchemaRegistryService,
    permissionClient: PlatformPermissionService,
    certificates: CertificateRepository,
    clusterRepository: KafkaClusterRepository,
) extends ConfluentLikeSchemaRegistryListService {

  override def list(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      userEmail: Email,
      pageRequest: PageRequest,
      contains: String = ""
  ): Task[CachePage[SubjectLine]] = for {
    cluster <- clusterRepository
      .find(clusterId)
      .flatMap {
        // A missing cluster fails the whole effect with ClusterNotFound before any registry call
        // is made.
        case None          => ZIO.fail(ClusterNotFound(clusterId))
        case Some(cluster) => ZIO.succeed(cluster)
      }
    schemaRegistry <- confluentLikeSchemaRegistryService.getConfluentLikeSchemaRegistryByClusterId(
      clusterId,
      organizationId,
      userEmail
    )
    certs <- certificates.findByOrganizationId(organizationId).map(_.map(KafkaServerCaPem.fromCert))
    // The instant is taken before the registry is queried and is stored with the result by
    // CachePage.fromPage.
    now            <- ZIO.clockWith(_.instant)
    params = ConfluentSchemaRegistryConnectionParams(schemaRegistry, certs)
    subjects       <- confluentLikeSchemaRegistryService.getSubjects(params, lookupDeletedSubject = false)
    // Matching ignores case: contains "Ord" keeps "orders-value". An empty string keeps every
    // subject, and the result is sorted in either case.
    filteredWithFilter = (if (contains.isEmpty) subjects else subjects.filter(_.toLowerCase.contains(contains.toLowerCase))).sorted
    // The permission service is obtained through a local layer built from the injected client, so
    // callers need not supply it in the environment.
    filteredWithPermToo <- ZIO
      .serviceWithZIO[PlatformPermissionService](
        _.filterResourcesWithAtLeastOnePermission(organizationId, userEmail, filteredWithFilter.toList)(s =>
          Resource.Subject(s, Some(clusterId.toString()))
        )
      )
      .provideLayer(ZLayer.succeed(permissionClient))
    page = pageRequest.paginate(filteredWithPermToo)
    // Each subject costs two registry calls. A subject that vanishes between listing and lookup
    // (SubjectNotFound) yields None and is dropped by the flatten below, so a page can hold fewer
    // entries than its size.
    subjectLines <- page.mapZIO { subjectName =>
      (for {
        versions <- confluentLikeSchemaRegistryService.getAllVersions(params)(subjectName)
        latestSchema <- confluentLikeSchemaRegistryService.latestSchema(params)(subjectName)
      } yield Some(
        SubjectLine(
          subjectName,
          latestSchema.format,
          latestSchema.schema,
          Natural.unsafe(versions.length),
          latestSchema.version
        )
      )).catchSome { case SubjectNotFound(_) =>
        ZIO.none
      }
    }
  } yield CachePage.fromPage(subjectLines.copy(data = subjectLines.data.flatten), now)
}

object ConfluentLikeSchemaRegistryListServiceLive {
  /**
   * Collects the four dependencies and wraps them in one live instance.
   */
  def layer
      : URLayer[
        ConfluentLikeSchemaRegistryService with PlatformPermissionService with CertificateRepository with KafkaClusterRepository,
        ConfluentLikeSchemaRegistryListService
      ] = ZLayer.scoped {
    for {
      confluentLikeSchemaRegistryService <- ZIO.service[ConfluentLikeSchemaRegistryService]
      permissionClient                   <- ZIO.service[PlatformPermissionService]
      certificates                       <- ZIO.service[CertificateRepository]
      clusterRepository                  <- ZIO.service[KafkaClusterRepository]
    } yield new ConfluentLikeSchemaRegistryListServiceLive(
      confluentLikeSchemaRegistryService,
      permissionClient,
      certificates,
      clusterRepository
    )
  }
}
