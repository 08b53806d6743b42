/*
 * Route logic for service accounts and API keys on Kafka clusters. Each method finds the cluster
 * by organization and slug, checks a platform permission for the caller on that cluster, and
 * narrows the cluster to the provider flavor it needs, Confluent or Aiven. It then calls that
 * provider's service and turns its failures into ErrorInfo. Every method is a ZIO
 * for-comprehension, so the first failing step stops the rest and nothing after it runs. The one
 * flavor-independent listing reads ACLs over a broker connection built from the organization's
 * certificates instead of calling a provider API.
 */
package io.alrelin.devtools.api.rest.accounts

import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.admin.api.common.ErrorInfo.BadRequest
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.api.public.dtos.accounts.{AivenServiceAccountCreateRequest, AivenServiceAccountCreateResponse}
import io.alrelin.consoleplus.model.KafkaFlavor.Confluent
import io.alrelin.core.domain.auth.ApiCaller.Token
import io.alrelin.core.domain.cluster.KafkaCluster
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.core.service.platform.PlatformPermission.{KafkaClustersAclCreate, KafkaClustersAclDelete, KafkaClustersAclRead}
import io.alrelin.devtools.api.aiven.service.AivenRestClientServiceLive.AivenServiceUserCreatePayload
import io.alrelin.devtools.api.aiven.service.AivenRestClientService
import io.alrelin.devtools.api.confluent.service.ConfluentClusterService
import io.alrelin.devtools.api.common.types.aiven.AivenSAUsername
import io.alrelin.devtools.api.core.model.acl.AclPrincipal
import io.alrelin.devtools.api.core.model.aiven.AivenServiceAccount
import io.alrelin.devtools.api.core.model.confluent.*
import io.alrelin.devtools.api.core.service.AclService
import io.alrelin.devtools.api.rest.CommonRouteLogic
import io.alrelin.devtools.api.rest.CommonRouteLogic.{AclErrorWrapper, ConfluentCloudErrorWrapper, aivenErrorToErrorInfo, checkPermOnCluster, findCluster, getCertificates, refineAsAivenCluster}
import zio.{IO, ZIO}

/**
 * Holds no state; each method's environment type names the services that must be provided for it
 * to run.
 */
object AccountSharedRouteLogic {
  /**
   * The caller's identity: a user's Email on the Left, or an admin token on the Right. It is
   * passed unchanged to findCluster and checkPermOnCluster.
   */
  type Entity = Either[Email, Token.AdminToken]

  /**
   * Needs KafkaClustersAclCreate and yields the single ServiceAccount returned by the Confluent
   * service.
   */
  def logicCreateConfluentServiceAccounts(
      organizationId: OrganizationId,
      entity: Entity,
      clusterSlug: ClusterSlug,
      account: CreateServiceAccount
  ): ZIO[KafkaClusterService with PlatformPermissionService with ConfluentClusterService, ErrorInfo, ServiceAccount] = for {
    cluster         <- findCluster(organizationId, entity, clusterSlug)
    // Here the flavor is narrowed before the permission check. A non-Confluent cluster therefore
    // fails with BadRequest even for a caller without create permission. The other Confluent
    // methods check the permission first.
    confluentFlavor <- refineAsConfluentCluster(cluster)
    _               <- checkPermOnCluster(organizationId, cluster.id, entity, KafkaClustersAclCreate)
    // The wrapper's handleError turns the Confluent service's failure channel into ErrorInfo,
    // which this method's signature requires.
    accounts        <- ConfluentCloudErrorWrapper(ZIO.serviceWithZIO[ConfluentClusterService](_.createServiceAccounts(confluentFlavor, account))).handleError
  } yield accounts

  /**
   * Works on any flavor of cluster because it reads accounts from the cluster's ACLs, not from a
   * provider API.
   */
  def logicListServiceAccounts(
                                organizationId: OrganizationId,
                                entity: Entity,
                                clusterSlug: ClusterSlug
  ): ZIO[PlatformPermissionService with KafkaClusterService with AclService with CertificateRepository, ErrorInfo, Set[AclPrincipal]] = for {
    cluster      <- findCluster(organizationId, entity, clusterSlug)
    // Certificates are loaded before the permission check. A certificate lookup failure is
    // therefore reported ahead of a missing read permission.
    certificates <- getCertificates(organizationId)
    _            <- checkPermOnCluster(organizationId, cluster.id, entity, KafkaClustersAclRead)
    // Each ACL is reduced to its entry's principal. Because the result is a Set, a principal
    // shared by several ACLs appears once. For example, three ACLs for User:a and one for User:b
    // give two principals.
    acls         <- AclErrorWrapper(ZIO.serviceWithZIO[AclService](_.allAcl(cluster.toBrokerConnectionParams(certificates)))).handleError
  } yield acls.map(_.entry.principal)

  def logicListConfluentServiceAccounts(
      organizationId: OrganizationId,
      entity: Entity,
      clusterSlug: ClusterSlug
  ): ZIO[KafkaClusterService with PlatformPermissionService with ConfluentClusterService, ErrorInfo, Set[ServiceAccount]] = for {
    cluster         <- findCluster(organizationId, entity, clusterSlug)
    _               <- checkPermOnCluster(organizationId, cluster.id, entity, KafkaClustersAclRead)
    confluentFlavor <- refineAsConfluentCluster(cluster)
    accounts        <- ConfluentCloudErrorWrapper(ZIO.serviceWithZIO[ConfluentClusterService](_.listServiceAccounts(confluentFlavor))).handleError
  } yield accounts

  /**
   * resourceId is forwarded untouched, so the Confluent service decides which API keys belong to
   * it.
   */
  def logicListConfluentApiKeys(
      organizationId: OrganizationId,
      entity: Entity,
      clusterSlug: ClusterSlug,
      resourceId: ResourceId
  ): ZIO[KafkaClusterService with PlatformPermissionService with ConfluentClusterService, ErrorInfo, Set[ApiKey]] = for {
    cluster         <- findCluster(organizationId, entity, clusterSlug)
    _               <- checkPermOnCluster(organizationId, cluster.id, entity, KafkaClustersAclRead)
    confluentFlavor <- refineAsConfluentCluster(cluster)
    apiKeys         <- ConfluentCloudErrorWrapper(ZIO.serviceWithZIO[ConfluentClusterService](_.listApiKeys(confluentFlavor, resourceId))).handleError
  } yield apiKeys

  /**
   * Guarded by the create permission, like service account creation.
   */
  def logicCreateConfluentApiKeys(
      organizationId: OrganizationId,
      entity: Entity,
      clusterSlug: ClusterSlug,
      resourceId: ResourceId,
      key: CreateApiKey
  ): ZIO[KafkaClusterService with PlatformPermissionService with ConfluentClusterService, ErrorInfo, ApiKey] = for {
    cluster         <- findCluster(organizationId, entity, clusterSlug)
    _               <- checkPermOnCluster(organizationId, cluster.id, entity, KafkaClustersAclCreate)
    confluentFlavor <- refineAsConfluentCluster(cluster)
    apiKey          <- ConfluentCloudErrorWrapper(ZIO.serviceWithZIO[ConfluentClusterService](_.createApiKey(confluentFlavor, resourceId, key))).handleError
  } yield apiKey

  /**
   * Deletion checks KafkaClustersAclDelete, not the create permission. It yields Unit, so whatever
   * the service returns on success is dropped.
   */
  def logicDeleteConfluentApiKeys(
      organizationId: OrganizationId,
      entity: Entity,
      clusterSlug: ClusterSlug,
      resourceId: ResourceId,
      keyId: ApiKeyId
  ): ZIO[KafkaClusterService with PlatformPermissionService with ConfluentClusterService, ErrorInfo, Unit] = for {
    cluster         <- findCluster(organizationId, entity, clusterSlug)
    _               <- checkPermOnCluster(organizationId, cluster.id, entity, KafkaClustersAclDelete)
    confluentFlavor <- refineAsConfluentCluster(cluster)
    _               <- ConfluentCloudErrorWrapper(ZIO.serviceWithZIO[ConfluentClusterService](_.deleteApiKey(confluentFlavor, resourceId, keyId))).handleError
  } yield ()

  /**
   * Aiven methods map errors with aivenErrorToErrorInfo instead of a wrapper's handleError. The
   * cluster is refined through refineAsAivenCluster from CommonRouteLogic.
   */
  def logicListAivenServiceAccounts(
      organizationId: OrganizationId,
      entity: Entity,
      clusterSlug: ClusterSlug
  ): ZIO[KafkaClusterService with PlatformPermissionService with AivenRestClientService, ErrorInfo, Set[AivenServiceAccount]] = for {
    cluster     <- findCluster(organizationId, entity, clusterSlug)
    _           <- checkPermOnCluster(organizationId, cluster.id, entity, KafkaClustersAclRead)
    aivenFlavor <- refineAsAivenCluster(cluster)
    accounts    <- ZIO.serviceWithZIO[AivenRestClientService](_.listServiceAccounts(aivenFlavor)).mapError(aivenErrorToErrorInfo)
  } yield accounts

  /**
   * The service account to remove is named by aivenSAUsername, not by an id.
   */
  def logicDeleteAivenServiceAccounts(
      organizationId: OrganizationId,
      entity: Entity,
      clusterSlug: ClusterSlug,
      aivenSAUsername: AivenSAUsername
  ): ZIO[KafkaClusterService with PlatformPermissionService with AivenRestClientService, ErrorInfo, Unit] = for {
    cluster     <- findCluster(organizationId, entity, clusterSlug)
    _           <- checkPermOnCluster(organizationId, cluster.id, entity, KafkaClustersAclDelete)
    aivenFlavor <- refineAsAivenCluster(cluster)
    _           <- ZIO.serviceWithZIO[AivenRestClientService](_.deleteServiceAccounts(aivenFlavor, aivenSAUsername)).mapError(aivenErrorToErrorInfo)
  } yield ()

  def logicCreateAivenServiceAccount(
      organizationId: OrganizationId,
      entity: Entity,
      clusterSlug: ClusterSlug,
      aivenServiceAccountCreateRequest: AivenServiceAccountCreateRequest
  ): ZIO[KafkaClusterService with PlatformPermissionService with AivenRestClientService, ErrorInfo, AivenServiceAccountCreateResponse] = for {
    // The qualified call resolves to the same findCluster that the other methods use through the
    // import.
    cluster     <- CommonRouteLogic.findCluster(organizationId, entity, clusterSlug)
    _           <- checkPermOnCluster(organizationId, cluster.id, entity, KafkaClustersAclCreate)
    aivenFlavor <- refineAsAivenCluster(cluster)
    // The create payload carries only the request's username. The service's reply is converted by
    // AivenServiceAccountCreateResponse.fromModel into the API response.
    serviceUserDetail <- ZIO
      .serviceWithZIO[AivenRestClientService](_.createServiceAccount(aivenFlavor, AivenServiceUserCreatePayload(aivenServiceAccountCreateRequest.username)))
      .mapError(aivenErrorToErrorInfo)
  } yield AivenServiceAccountCreateResponse.fromModel(serviceUserDetail)

  /**
   * kafkaFlavor is an Option, so a cluster passes only when it is Some(Confluent). None and every
   * other flavor fail with BadRequest, and no provider call is made.
   */
  private def refineAsConfluentCluster(cluster: KafkaCluster): IO[ErrorInfo, Confluent] =
    cluster.kafkaFlavor match {
      case Some(confluentFlavor: Confluent) => ZIO.succeed(confluentFlavor)
      case _                                => ZIO.fail(BadRequest("This cluster isn't a confluent cluster."))
    }

}
