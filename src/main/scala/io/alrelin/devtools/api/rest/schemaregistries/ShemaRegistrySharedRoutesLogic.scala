/*
 * Lists and looks up schema registry subjects for one Kafka cluster. It joins live subject names
 * from a Confluent-like registry with indexed schema metadata from the metadata repository, and it
 * limits every result to subjects the user may read. listSubjects resolves the cluster, the
 * organization's certificates and the registry, then fetches all subject names and keeps only the
 * permitted ones. It then filters them, loads their metadata by name and optionally by numeric id,
 * and adds NotIndexed entries for names without metadata. Finally it sorts and paginates.
 * getSubjectsFromSchemaId reads the subjects that use one schema id from the repository and
 * applies the same permission check.
 */
package io.alrelin.devtools.api.rest.schemaregistries

import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.admin.api.common.ErrorInfo.BadRequest
import io.alrelin.admin.domain.models.Certificate
import io.alrelin.admin.service.{CertificateService, KafkaClusterService}
import io.alrelin.api.confluentSchemaRegistries.{ConfluentSubjectFilter, ConfluentSubjectSort}
import io.alrelin.core.domain.cluster.{KafkaCluster, SchemaRegistryWithId}
import io.alrelin.core.domain.clusters.values.{ClusterSlug, KafkaServerCaPem}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.api.confluentSchemaRegistries.ConfluentSubjectFilter.BySchemaType
import io.alrelin.api.confluentSchemaRegistries.ConfluentSubjectsResponse
import io.alrelin.api.confluentSchemaRegistries.ConfluentSubjectsResponse.{Indexed, NotIndexed}
import io.alrelin.common.utils.PageRequest
import io.alrelin.core.domain.cluster.SchemaRegistry.{ConfluentLike, Glue}
import io.alrelin.core.service.platform.{PlatformPermission, PlatformPermissionService, Resource}
import io.alrelin.devtools.api.common.LanguageExtensions.mapC
import io.alrelin.core.domain.values.{Email, ItemsPerPage, Page}
import io.alrelin.devtools.api.utils.OrderingUtils
import io.alrelin.metadata.db.models.{SubjectAndLatestSchema, Subjects}
import io.alrelin.devtools.api.common.model.ConfluentSchemaRegistryConnectionParams
import io.alrelin.devtools.api.common.types.schemaregistry
import io.alrelin.devtools.api.core.service.ConfluentLikeSchemaRegistryService
import io.alrelin.metadata.db.repository.SchemaMetadataRepository
import zio.{URIO, ZIO}

import scala.util.chaining.scalaUtilChainingOps

object ShemaRegistrySharedRoutesLogic {

  /**
   * The combined service environment needed by both public entry points, so callers must provide
   * all five services.
   */
  type SchemaRegistryEnv = SchemaMetadataRepository
    with KafkaClusterService
    with PlatformPermissionService
    with ConfluentLikeSchemaRegistryService
    with CertificateService

  def getSubjectsFromSchemaId(
      userEmail: Email,
      organizationId: OrganizationId,
      clusterSlug: ClusterSlug,
      schemaId: String
  ): ZIO[SchemaRegistryEnv, ErrorInfo, List[schemaregistry.SubjectName]] =
    for {
      cluster <- getCluster(organizationId, clusterSlug)
      // This step only validates the id and discards the parsed value. getSubjectsFromId parses it
      // again with toInt, so this check must stay ahead of that call. Because it runs after
      // getCluster, an unknown cluster is reported as NotFound before a malformed id is reported.
      _ <- ZIO.fromOption(schemaId.toIntOption).orElseFail(BadRequest("Schema id must be an integer"))
      dbResult <- getSubjectsFromId(schemaId, cluster)
      subjects = dbResult.map(_.subject).map(schemaregistry.SubjectName.unsafe)
      permissionFilteredSubjectNames <- getAccessibleSubjects(userEmail, organizationId, cluster, subjects)
      // The permission result is a membership set over the repository rows, so the repository's
      // order and any repeated subjects are kept, and only forbidden names are dropped.
      result = dbResult.map(_.subject).filter(permissionFilteredSubjectNames.contains)
    } yield result.map(schemaregistry.SubjectName.unsafe)

  private def getSubjectsFromId(
      schemaId: String,
      cluster: KafkaCluster
  ): ZIO[SchemaMetadataRepository, Nothing, List[Subjects]] = {
    // toInt throws on non-numeric text, so this relies on the integer check in
    // getSubjectsFromSchemaId having already passed.
    ZIO.serviceWithZIO[SchemaMetadataRepository](_.getSubjectsFromSchemaId(cluster.clusterSlug, schemaId.toInt))
  }

  /**
   * Deleted subjects are left out. Registry call failures become defects, not ErrorInfo.
   */
  private def getAllSubjectNames(certificates: List[KafkaServerCaPem.Type], schemaRegistry: ConfluentLike) = {
    ZIO
      .serviceWithZIO[ConfluentLikeSchemaRegistryService](
        _.getSubjects(ConfluentSchemaRegistryConnectionParams(schemaRegistry, certificates), lookupDeletedSubject = false)
      )
      .orDie
      .map(_.toList)
  }

  /**
   * A cluster with no registry, or with a Glue registry, fails as a client error. Only
   * ConfluentLike registries reach the subject listing.
   */
  private def getSchemaRegistry(cluster: KafkaCluster): ZIO[Any, BadRequest, ConfluentLike] = {
    cluster.schemaRegistry match {
      case None => ZIO.fail(BadRequest("Cluster does not have any schema registry"))
      case Some(SchemaRegistryWithId(_, registry)) =>
        registry match {
          case _: Glue => ZIO.fail(BadRequest("Glue schema registry are not supported"))
          case co: ConfluentLike => ZIO.succeed(co)
        }
    }
  }

  /**
   * Only KafkaClusterService.NotFound becomes ErrorInfo.NotFound, with the message used for both
   * fields. Every other service error is turned into a defect through identity.
   */
  private def getCluster(organizationId: OrganizationId, clusterSlug: ClusterSlug): ZIO[KafkaClusterService, ErrorInfo, KafkaCluster] = {
    ZIO
      .serviceWithZIO[KafkaClusterService](_.get(clusterSlug, organizationId))
      .refineOrDieWith { case KafkaClusterService.NotFound(msg) =>
        ErrorInfo.NotFound(msg, Some(msg))
      }(identity)
  }

  def listSubjects(
      userEmail: Email,
      organizationId: OrganizationId,
      clusterSlug: ClusterSlug,
      filters: Set[ConfluentSubjectFilter],
      sort: ConfluentSubjectSort,
      desc: Option[Boolean],
      page: Page,
      pageSize: ItemsPerPage
  ): ZIO[SchemaRegistryEnv, ErrorInfo, io.alrelin.common.utils.Page[ConfluentSubjectsResponse]] = {

    for {
      cluster <- getCluster(organizationId, clusterSlug)
      certificates <- getCertificates(organizationId)
      schemaRegistry <- getSchemaRegistry(cluster)
      allSubjectNames <- getAllSubjectNames(certificates, schemaRegistry)
      permissionFilteredSubjectNames <- getAccessibleSubjects(userEmail, organizationId, cluster, allSubjectNames)

      filteredSubjectName = filterSubjectNames(filters, permissionFilteredSubjectNames)
      dbResultByName <- getDetailedSubjectsByName(cluster, filteredSubjectName)
      // The id lookup does not depend on the name filter. A filter text of "42" matches names
      // containing "42" and also the subjects whose schema id is 42.
      dbResultById <- getDetailsSubjectsById(cluster, filters)

      // The set union removes rows returned by both queries. Only the id rows need the permission
      // check, because the name rows come from names that were already permitted. The id rows skip
      // filterSubjectNames, so HideStreams does not remove them.
      dbResult = dbResultByName.toSet ++ dbResultById.filter(r =>
        permissionFilteredSubjectNames.contains(r.subject)
      )
      result = dbResult.map(toIndexed).toList
      // BySchemaType narrows only the indexed entries, so NotIndexed entries are never dropped by
      // it.
      filteredResult = filters.foldLeft(result)((subjects, filter) => filterIndexed(subjects, filter))
      // The missing names are taken from result before the schema-type filter. For example, with
      // names a and b, metadata only for a (AVRO) and a JSON filter, a is removed but not
      // re-added, while b still appears as NotIndexed.
      missingSubjects = filteredSubjectName.toSet
        .--(result.map(_.subjectName).toSet)
        .map(
          ConfluentSubjectsResponse.NotIndexed.apply
        )

      descB = desc.getOrElse(false): Boolean

      // ByName interleaves indexed and non-indexed entries using a case-insensitive key. The count
      // and version sorts keep the non-indexed entries in a separate block.
      sortedResult = sort match {
        case ConfluentSubjectSort.ByName =>
          OrderingUtils.sortByDescCond[ConfluentSubjectsResponse, String](
            filteredResult ++ missingSubjects,
            descB
          ) {
            case r: Indexed    => r.subjectName.toLowerCase
            case r: NotIndexed => r.subjectName.toLowerCase
          }
        case ConfluentSubjectSort.ByCount =>
          addNonIndexed(missingSubjects, descB, OrderingUtils.sortByDescCond(filteredResult, descB)(_.count))
        case ConfluentSubjectSort.ByVersion =>
          addNonIndexed(missingSubjects, descB, OrderingUtils.sortByDescCond(filteredResult, descB)(_.version))

      }
    } yield sortedResult.pipe(PageRequest(page, pageSize).paginate)

  }

  private def getDetailsSubjectsById(cluster: KafkaCluster, filters: Set[ConfluentSubjectFilter]) = {
    // The first ByNameOrById filter the set yields is used. Text that is not an integer gives None
    // and an empty result without a repository call.
    filters.collectFirst { case ConfluentSubjectFilter.ByNameOrById(name) => name.toIntOption }.flatten match {
      case None     => ZIO.succeed(List.empty)
      case Some(id) => ZIO.serviceWithZIO[SchemaMetadataRepository](_.getSubjectsAndLatestSchemaById(cluster.clusterSlug, id))
    }
  }

  private def getDetailedSubjectsByName(cluster: KafkaCluster, filteredSubjectName: List[schemaregistry.SubjectName]) = {
    ZIO.serviceWithZIO[SchemaMetadataRepository](_.getSubjectsAndLatestSchema(cluster.clusterSlug, filteredSubjectName))
  }

  /**
   * Filters combine as an AND. Name matching is a case-insensitive substring test, so "Pay" keeps
   * "orders-payment-value".
   */
  private def filterSubjectNames(filters: Set[ConfluentSubjectFilter], permissionFilteredSubjectNames: List[schemaregistry.SubjectName]) = {
    filters.foldLeft(permissionFilteredSubjectNames) { case (subjectNames, filter) =>
      filter match {
        case ConfluentSubjectFilter.ByNameOrById(subjectName) => subjectNames.filter(_.toLowerCase.contains(subjectName.toLowerCase))
        case _: ConfluentSubjectFilter.BySchemaType           => subjectNames
        case ConfluentSubjectFilter.HideStreams =>
          // Drop the subjects of Kafka Streams internal changelog and repartition topics
          subjectNames.filterNot(subject =>
            subject.endsWith("-changelog-key") ||
              subject.endsWith("-changelog-value") ||
              subject.endsWith("-repartition-key") ||
              subject.endsWith("-repartition-value")
          )
      }
    }
  }

  /**
   * Keeps only the subjects on which the user holds KafkaSubjectsRead, scoped to this cluster's
   * id. Permission service failures become defects.
   */
  private def getAccessibleSubjects(
      userEmail: Email,
      organizationId: OrganizationId,
      cluster: KafkaCluster,
      allSubjectNames: List[schemaregistry.SubjectName]
  ): URIO[PlatformPermissionService, List[schemaregistry.SubjectName.Type]] = {
    ZIO
      .serviceWithZIO[PlatformPermissionService](
        _.filterResourcesWithPermissions(organizationId, userEmail, allSubjectNames)(
          Set(PlatformPermission.KafkaSubjectsRead)
        )(subjectName =>
          Resource.Subject(subjectName, Some(cluster.id.toString))
        )
      )
      .orDie
  }

  /**
   * The organization's certificates are converted with KafkaServerCaPem.fromCert and later passed
   * to the registry connection. A failure is a defect, not an ErrorInfo.
   */
  private def getCertificates(organizationId: OrganizationId): URIO[CertificateService, List[KafkaServerCaPem.Type]] = {
    ZIO
      .serviceWithZIO[CertificateService](_.list(organizationId))
      .mapC((certificate: Certificate) => KafkaServerCaPem.fromCert(certificate))
      .orDie
  }

  /**
   * The unsafe constructors accept repository values as they are, without validation.
   */
  private def toIndexed(result: SubjectAndLatestSchema) = {
    Indexed(
      schemaregistry.SubjectName.unsafe(result.subject),
      schemaregistry.SchemaVersion.unsafe(result.latestVersion),
      result.latestSchemaId,
      result.count,
      result.latestType
    )
  }

  /**
   * The name and stream filters were already applied to the names before the repository lookup, so
   * here they pass entries through unchanged.
   */
  private def filterIndexed(subjects: List[Indexed], filter: ConfluentSubjectFilter): List[Indexed] = filter match {
    case _: ConfluentSubjectFilter.ByNameOrById => subjects
    case BySchemaType(schemaType)               => subjects.filter(_.schemaType == schemaType)
    case ConfluentSubjectFilter.HideStreams     => subjects
  }

  // Subjects without indexed metadata go after the indexed ones when descending, before them otherwise
  private def addNonIndexed(
      missingSubjects: Set[ConfluentSubjectsResponse.NotIndexed],
      descB: Boolean,
      indexedSubjects: List[ConfluentSubjectsResponse]
  ): List[ConfluentSubjectsResponse] = {

    // Non-indexed entries are ordered by subject name in the same direction as the indexed ones.
    // Unlike the ByName sort, this key is not lowercased.
    val nonIndexedSubject = OrderingUtils.sortByDescCond(missingSubjects.toList, descB)(_.subjectName)
    if (descB) {
      indexedSubjects ++ nonIndexedSubject
    } else {
      nonIndexedSubject ++ indexedSubjects
    }
  }

}
