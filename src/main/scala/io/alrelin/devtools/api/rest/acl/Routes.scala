/*
 * Serves the same four ACL operations as internal endpoints for signed-in users, reusing the
 * shared endpoint definitions through internalApi. Every endpoint here works on
 * OrganizationId.defaultOrg instead of an organization taken from a token. Each identifies the
 * caller as Left(userEmail) and then delegates to AclSharedRouteLogic. The environments are built
 * from a common base, so each endpoint declares only the services its branch uses. The endpoints
 * list widens all four to Env so they can be mounted together.
 */
package io.alrelin.devtools.api.rest.acl

import io.alrelin.admin.api.common.SegmentInterceptorService
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.api.public.dtos.acls.AivenAclsCreateRequest
import io.alrelin.api.public
import io.alrelin.admin.api.common.EndpointImplicitHelpers.*
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.devtools.api.aiven.service.AivenRestClientService
import io.alrelin.devtools.api.core.model.acl.{AclPrincipal, AllAclForPrincipal}
import io.alrelin.devtools.api.core.service.AclService
import sttp.tapir.ztapir.*

object Routes {

  /**
   * Services that both the Kafka and Aiven branches require; unlike the public routes' Aiven
   * environment, this base includes CertificateRepository for both branches.
   */
  type CommonEnv =
    AuthenticationChecker
      & PlatformPermissionService
      & KafkaClusterService
      & CertificateRepository
      & SegmentInterceptorService
  type VanillaEnv = CommonEnv & AclService
  type AivenEnv   = CommonEnv & AivenRestClientService
  type Env        = VanillaEnv & AivenEnv

  /**
   * The organization is fixed to defaultOrg rather than derived from the caller, so every user
   * reaching this route acts on that organization.
   */
  val putAcl: ZServerEndpoint[VanillaEnv, Any] = public.accounts.putAcl.internalApi { (apiCaller: ApiCaller.User) =>
    { case (clusterSlug, allAclForPrincipal: AllAclForPrincipal) =>
      AclSharedRouteLogic.logicPutAcl(
        OrganizationId.defaultOrg,
        Left(apiCaller.userEmail),
        clusterSlug,
        allAclForPrincipal
      )
    }
  }

  val getAcls: ZServerEndpoint[VanillaEnv, Any] = public.accounts.getAcls.internalApi { (apiCaller: ApiCaller.User) =>
    { case (clusterSlug, principal: AclPrincipal) =>
      AclSharedRouteLogic.logicGetAcls(OrganizationId.defaultOrg, Left(apiCaller.userEmail), clusterSlug, principal)
    }
  }

  /**
   * The second input is bound as aivenSAUsername here, but it fills the same argument that the
   * public route fills with its username pattern.
   */
  val listAivenAcls: ZServerEndpoint[AivenEnv, Any] = public.acls.listAivenAcls.internalApi { (apiCaller: ApiCaller.User) =>
    { case (clusterSlug, aivenSAUsername) =>
      AclSharedRouteLogic.logicListAivenAcls(
        OrganizationId.defaultOrg,
        Left(apiCaller.userEmail),
        clusterSlug,
        aivenSAUsername
      )
    }
  }

  val putAivenAcl: ZServerEndpoint[AivenEnv, Any] = public.acls.putAivenAcl.internalApi { (apiCaller: ApiCaller.User) =>
    { case (clusterSlug, aivenSAUsername, aivenCreateAclRequest: AivenAclsCreateRequest) =>
      AclSharedRouteLogic.logicCreateOrUpdateAivenAcls(
        OrganizationId.defaultOrg,
        Left(apiCaller.userEmail),
        clusterSlug,
        aivenSAUsername,
        aivenCreateAclRequest
      )
    }
  }

  /**
   * The explicit type argument and widen give all four entries the same element type,
   * ZServerEndpoint[Env, Any], which lets the list be built from endpoints with differing
   * environments.
   */
  val endpoints: List[ZServerEndpoint[Env, Any]] = List[ZServerEndpoint[Env, Any]](
    listAivenAcls.widen[Env],
    getAcls.widen[Env],
    putAcl.widen[Env],
    putAivenAcl.widen[Env]
  )
}
