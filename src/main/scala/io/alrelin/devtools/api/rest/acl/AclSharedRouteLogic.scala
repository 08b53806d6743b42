/*
 * Route handlers for reading and changing Kafka ACLs on an organization's cluster, either through
 * a generic ACL service over a direct broker connection or through the Aiven REST client. Every
 * handler first resolves the cluster by slug for the calling entity, then checks the platform
 * permissions the operation needs, and only then does the ACL work. Each handler is a sequential
 * ZIO for-comprehension, so the first failing step ends it and skips all later steps. Errors from
 * the ACL service or the Aiven client are converted into ErrorInfo, so each handler fails only
 * with that type.
 */
package io.alrelin.devtools.api.rest.acl

import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.api.public.dtos.acls.AivenAclsCreateRequest
import io.alrelin.api.public.dtos.accounts.AivenListAclResponse
import io.alrelin.core.domain.auth.ApiCaller.Token.AdminToken
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.platform.PlatformPermission.{KafkaClustersAclCreate, KafkaClustersAclDelete, KafkaClustersAclRead}
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.devtools.api.aiven.service.AivenRestClientService
import io.alrelin.devtools.api.aiven.service.AivenRestClientServiceLive.{AivenAclCreatePayload, AivenSRAclCreatePayload}
import io.alrelin.devtools.api.common.types.aiven.AivenSAUsernamePattern
import io.alrelin.devtools.api.core.model.acl.{AclBinding, AclPrincipal, AllAclForPrincipal}
import io.alrelin.devtools.api.core.service.AclService
import io.alrelin.devtools.api.rest.CommonRouteLogic
import io.alrelin.devtools.api.rest.CommonRouteLogic.AclErrorWrapper
import zio.ZIO

object AclSharedRouteLogic {

  /**
   * The caller is either a user identified by email or an admin token; it is passed unchanged to
   * the cluster lookup and the permission check.
   */
  type Entity = Either[Email, AdminToken]

  def logicListAivenAcls(
      organizationId: OrganizationId,
      entity: Entity,
      clusterSlug: ClusterSlug,
      aivenSAUsernamePattern: AivenSAUsernamePattern
  ): ZIO[KafkaClusterService & PlatformPermissionService & AivenRestClientService, ErrorInfo, AivenListAclResponse] =
    for {
      // Checks
      cluster <- CommonRouteLogic.findCluster(organizationId, entity, clusterSlug)
      _ <- CommonRouteLogic.checkPermOnCluster(organizationId, cluster.id, entity, KafkaClustersAclRead)
      aivenFlavor <- CommonRouteLogic.refineAsAivenCluster(cluster)
      // The Aiven client is read from the environment only after the permission and flavor checks
      // have succeeded.
      aivenService <- ZIO.service[AivenRestClientService]
      // Logic
      acls <- aivenService
        .listAcls(aivenFlavor, aivenSAUsernamePattern)
        .zipWithPar(aivenService.listSchemaRegistryAcls(aivenFlavor, aivenSAUsernamePattern))(AivenListAclResponse.apply)
        .mapError(CommonRouteLogic.aivenErrorToErrorInfo)
    } yield acls

  /**
   * Replaces the principal's ACL set, so the caller must hold both the delete and the create
   * permission on the cluster.
   */
  def logicPutAcl(
      organizationId: OrganizationId,
      entity: Entity,
      clusterSlug: ClusterSlug,
      allAclForPrincipal: AllAclForPrincipal
  ): ZIO[KafkaClusterService & AclService & PlatformPermissionService & CertificateRepository, ErrorInfo, Unit] =
    for {
      // Checks
      cluster <- CommonRouteLogic.findCluster(organizationId, entity, clusterSlug)
      // The organization's certificates are needed later to build the broker connection parameters
      // from the cluster.
      certificates <- CommonRouteLogic.getCertificates(organizationId)
      _ <- CommonRouteLogic.checkPermOnCluster(organizationId, cluster.id, entity, KafkaClustersAclDelete, KafkaClustersAclCreate)
      // Logic
      _ <- AclErrorWrapper(ZIO.serviceWithZIO[AclService](_.setAclForPrincipal(cluster.toBrokerConnectionParams(certificates), allAclForPrincipal)))
        .handleError
    } yield ()

  /**
   * Returns the ACL bindings for one principal as a set, read over a broker connection built from
   * the cluster and the organization's certificates.
   */
  def logicGetAcls(
      organizationId: OrganizationId,
      entity: Entity,
      clusterSlug: ClusterSlug,
      principal: AclPrincipal
  ): ZIO[KafkaClusterService & AclService & PlatformPermissionService & CertificateRepository, ErrorInfo, Set[AclBinding]] =
    for {
      // Checks
      cluster <- CommonRouteLogic.findCluster(organizationId, entity, clusterSlug)
      certificates <- CommonRouteLogic.getCertificates(organizationId)
      _ <- CommonRouteLogic.checkPermOnCluster(organizationId, cluster.id, entity, KafkaClustersAclRead)
      // Logic
      aclBindings <- AclErrorWrapper(
        ZIO.serviceWithZIO[AclService](_.aclForPrincipal(cluster.toBrokerConnectionParams(certificates), principal))
      ).handleError

    } yield aclBindings

  def logicCreateOrUpdateAivenAcls(
      organizationId: OrganizationId,
      entity: Entity,
      clusterSlug: ClusterSlug,
      aivenSAUsernamePattern: AivenSAUsernamePattern,
      aivenAclsCreateRequest: AivenAclsCreateRequest
  ): ZIO[KafkaClusterService & PlatformPermissionService & AivenRestClientService, ErrorInfo, Unit] =
    // Each requested topic ACL and schema registry ACL is turned into a payload that carries the
    // permission's entryName string and the username pattern, and both lists are sent in one
    // createOrUpdateAcls call.
    for {
      // Checks
      cluster <- CommonRouteLogic.findCluster(organizationId, entity, clusterSlug)
      // Create and delete permissions are both required, because the call may update existing
      // Aiven ACLs.
      _ <- CommonRouteLogic.checkPermOnCluster(organizationId, cluster.id, entity, KafkaClustersAclCreate, KafkaClustersAclDelete)
      // The Aiven flavor is resolved only after the permission check has passed, and the client
      // calls below use it.
      aivenFlavor <- CommonRouteLogic.refineAsAivenCluster(cluster)
      // Logic
      _ <- ZIO.serviceWithZIO[AivenRestClientService](
        _.createOrUpdateAcls(
          aivenFlavor,
          aivenSAUsernamePattern,
          acls = aivenAclsCreateRequest.acls.toList.map(acl =>
            AivenAclCreatePayload(acl.permission.entryName, acl.topic, aivenSAUsernamePattern)
          ),
          srAcls = aivenAclsCreateRequest.schemaRegistryAcls.toList.map(srAcl =>
            AivenSRAclCreatePayload(srAcl.permission.entryName, srAcl.resource, aivenSAUsernamePattern)
          )
        )
      )
        .mapError(CommonRouteLogic.aivenErrorToErrorInfo)
    } yield ()

}
