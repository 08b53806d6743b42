/*
 * Declares the cluster lookups by organization, caller, user, slug or child id. It also declares
 * the service's own ConsoleError subclasses, whose kind decides the REST status: NotFound gives
 * 404 and Failure gives 500.
 */
package io.alrelin.admin.service

import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectId
import io.alrelin.core.domain.cluster.SchemaRegistryWithId.SchemaRegistryId
import io.alrelin.core.domain.cluster.{KafkaCluster, KafkaConnectWithId, SchemaRegistryWithId}
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import zio.{IO, Task}

/**
 * The clusters of an organization with their schema registry, Kafka Connects and ksqlDBs. A user sees the
 * clusters on which a permission is granted to them (see PlatformPermissionService); an admin token sees
 * every cluster of its organization.
 */
trait KafkaClusterService {

  /** `onlyIds`: when given, keeps only these clusters. */
  def listClusterVisibleByUser(userEmail: Email, organizationId: OrganizationId, onlyIds: Option[Set[ClusterId]]): Task[List[KafkaCluster]]

  /**
   * Unlike listClusterVisibleByUser, failures here are typed as KafkaClusterService.Error. In the
   * live version any token caller sees every cluster.
   */
  def listClusterVisibleByCaller(
      caller: ApiCaller,
      organizationId: OrganizationId,
      onlyIds: Option[Set[ClusterId]]
  ): IO[KafkaClusterService.Error, List[KafkaCluster]]

  /**
   * Every cluster of the organization, with no permission check.
   */
  def listOrganizationClusters(organizationId: OrganizationId): Task[List[KafkaCluster]]

  /**
   * Looks a cluster up by slug among all the organization's clusters and fails with NotFound when
   * none matches.
   */
  def get(clusterSlug: ClusterSlug, organizationId: OrganizationId): IO[KafkaClusterService.Error, KafkaCluster]

  /**
   * Limited to clusters the user can see; gives None when the id is absent or not visible.
   */
  def byId(id: ClusterId, organizationId: OrganizationId, userEmail: Email): IO[KafkaClusterService.Error, Option[KafkaCluster]]

  def registryById(id: SchemaRegistryId, organizationId: OrganizationId, userEmail: Email): Task[Option[SchemaRegistryWithId]]

  def registryByClusterId(organizationId: OrganizationId, clusterId: ClusterId, userEmail: Email): Task[Option[SchemaRegistryWithId]]

  def kafkaConnectById(
      id: KafkaConnectId,
      organizationId: OrganizationId,
      caller: ApiCaller
  ): IO[KafkaClusterService.Error, Option[KafkaConnectWithId]]

  /** Without a caller: among every cluster of the organization. */
  def kafkaConnectById(id: KafkaConnectId, organizationId: OrganizationId): Task[Option[KafkaConnectWithId]]

  def kafkaConnectsByClusterId(organizationId: OrganizationId, clusterId: ClusterId, userEmail: Email): Task[Iterable[KafkaConnectWithId]]

  /**
   * Fails when no visible cluster has this registry.
   */
  def clusterIdOfSchemaRegistry(id: SchemaRegistryId, organizationId: OrganizationId, userEmail: Email): Task[ClusterId]

  def clusterIdOfKafkaConnect(organizationId: OrganizationId, userEmail: Email, id: KafkaConnectId): Task[ClusterId]
}

object KafkaClusterService {
  /**
   * Passes kind, title and details to ConsoleError, which the REST layer turns into ErrorInfo by
   * kind.
   */
  sealed abstract class Error(kind: ConsoleErrorKind, title: String, details: String, cause: Option[Throwable] = None)
      extends ConsoleError(kind, title, details, cause)

  final case class NotFound(msg: String) extends Error(ConsoleErrorKind.NotFound, "Not found", msg)

  /**
   * Wraps a repository or permission failure. Its message becomes the details, and the throwable
   * is kept as the cause.
   */
  final case class Failure(error: Throwable)
      extends Error(ConsoleErrorKind.InternalError, "Cluster lookup failed", error.getMessage, Some(error))
}
