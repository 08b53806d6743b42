/*
 * Implements the cluster lookups on top of one repository call per request. Each method loads the
 * organization's clusters, may narrow them to the requested ids, and filters user callers through
 * PlatformPermissionService. It then searches the result in memory for the wanted cluster,
 * registry or Connect. Task failures are wrapped in Failure where the signature has the typed
 * Error.
 */
package io.alrelin.admin.service

import io.alrelin.admin.repository.KafkaClusterRepository
import io.alrelin.admin.service.KafkaClusterService.{Error, Failure, NotFound}
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectId
import io.alrelin.core.domain.cluster.SchemaRegistryWithId.SchemaRegistryId
import io.alrelin.core.domain.cluster.{KafkaCluster, KafkaConnectWithId, SchemaRegistryWithId}
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.platform.{PlatformPermissionService, Resource}
import zio.{IO, Task, URLayer, ZIO, ZLayer}

/** A user sees the clusters on which some permission is granted to them (resource type Cluster). */
final class KafkaClusterServiceLive(repository: KafkaClusterRepository, permissions: PlatformPermissionService)
    extends KafkaClusterService {

  override def listOrganizationClusters(organizationId: OrganizationId): Task[List[KafkaCluster]] =
    repository.findByOrganizationId(organizationId)

  override def listClusterVisibleByUser(
      userEmail: Email,
      organizationId: OrganizationId,
      onlyIds: Option[Set[ClusterId]]
  ): Task[List[KafkaCluster]] =
    // The id filter runs before the permission check, so only the requested clusters are checked.
    // Each is checked as Resource.Cluster, keyed by its id string.
    listOrganizationClusters(organizationId)
      .map(clusters => onlyIds.fold(clusters)(ids => clusters.filter(c => ids.contains(c.id))))
      .flatMap(permissions.filterResourcesWithAtLeastOnePermission(organizationId, userEmail, _)(c => Resource.Cluster(c.id.toString)))

  override def listClusterVisibleByCaller(
      caller: ApiCaller,
      organizationId: OrganizationId,
      onlyIds: Option[Set[ClusterId]]
  ): IO[Error, List[KafkaCluster]] =
    (caller match {
      case user: ApiCaller.User => listClusterVisibleByUser(user.userEmail, organizationId, onlyIds)
      // Any token caller, not only an admin token, gets every cluster of the organization, still
      // narrowed by onlyIds.
      case _: ApiCaller.Token   =>
        listOrganizationClusters(organizationId).map(clusters => onlyIds.fold(clusters)(ids => clusters.filter(c => ids.contains(c.id))))
    }).mapError(Failure(_))

  /**
   * There is no permission check here: the first organization cluster with this slug is returned.
   */
  override def get(clusterSlug: ClusterSlug, organizationId: OrganizationId): IO[Error, KafkaCluster] =
    listOrganizationClusters(organizationId)
      .mapError(Failure(_))
      .map(_.find(_.clusterSlug == clusterSlug))
      .someOrFail(NotFound(s"Cluster $clusterSlug not found"))

  override def byId(id: ClusterId, organizationId: OrganizationId, userEmail: Email): IO[Error, Option[KafkaCluster]] =
    // A missing or invisible cluster gives None rather than NotFound.
    listClusterVisibleByUser(userEmail, organizationId, Some(Set(id))).mapBoth(Failure(_), _.headOption)

  override def registryById(id: SchemaRegistryId, organizationId: OrganizationId, userEmail: Email): Task[Option[SchemaRegistryWithId]] =
    // Searches the registries of all clusters visible to the user, so a registry on a cluster the
    // user cannot see gives None.
    listClusterVisibleByUser(userEmail, organizationId, None).map(_.flatMap(_.schemaRegistry).find(_.id == id))

  override def registryByClusterId(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      userEmail: Email
  ): Task[Option[SchemaRegistryWithId]] =
    listClusterVisibleByUser(userEmail, organizationId, Some(Set(clusterId))).map(_.headOption.flatMap(_.schemaRegistry))

  override def kafkaConnectById(
      id: KafkaConnectId,
      organizationId: OrganizationId,
      caller: ApiCaller
  ): IO[Error, Option[KafkaConnectWithId]] =
    // Uses caller-based visibility, so a token caller searches every cluster of the organization.
    listClusterVisibleByCaller(caller, organizationId, None).map(_.flatMap(_.kafkaConnects).find(_.id == id))

  override def kafkaConnectById(id: KafkaConnectId, organizationId: OrganizationId): Task[Option[KafkaConnectWithId]] =
    // No permission filter: searches every cluster of the organization.
    listOrganizationClusters(organizationId).map(_.flatMap(_.kafkaConnects).find(_.id == id))

  override def kafkaConnectsByClusterId(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      userEmail: Email
  ): Task[Iterable[KafkaConnectWithId]] =
    // Unlike registryByClusterId, a cluster that is absent or not visible fails with NotFound
    // instead of giving an empty result.
    listClusterVisibleByUser(userEmail, organizationId, Some(Set(clusterId)))
      .map(_.headOption)
      .someOrFail(NotFound(s"Cluster $clusterId not found"))
      .map(_.kafkaConnects)

  override def clusterIdOfSchemaRegistry(id: SchemaRegistryId, organizationId: OrganizationId, userEmail: Email): Task[ClusterId] =
    // Returns the first visible cluster whose registry has this id, or fails with NotFound when
    // none does.
    listClusterVisibleByUser(userEmail, organizationId, None)
      .map(_.find(_.schemaRegistry.exists(_.id == id)).map(_.id))
      .someOrFail(NotFound(s"No cluster has the schema registry $id"))

  override def clusterIdOfKafkaConnect(organizationId: OrganizationId, userEmail: Email, id: KafkaConnectId): Task[ClusterId] =
    // Works like clusterIdOfSchemaRegistry, but matches the Kafka Connects of each visible
    // cluster.
    listClusterVisibleByUser(userEmail, organizationId, None)
      .map(_.find(_.kafkaConnects.exists(_.id == id)).map(_.id))
      .someOrFail(NotFound(s"No cluster has the Kafka Connect $id"))
}

object KafkaClusterServiceLive {
  /**
   * Needs the cluster repository and the permission service.
   */
  val layer: URLayer[KafkaClusterRepository & PlatformPermissionService, KafkaClusterService] =
    ZLayer.fromFunction(new KafkaClusterServiceLive(_, _))
}
