/*
 * Serves the ACL operations to callers holding an admin token, as four ZIO tapir server endpoints.
 * Each one is built from a shared endpoint definition through publicApi and pattern-matches the
 * decoded inputs. It then hands them to AclSharedRouteLogic along with the token's organization id
 * and the token wrapped in Right. The endpoints list widens every endpoint to one combined
 * environment so that all four can be mounted together.
 */
package io.alrelin.devtools.api.rest.acl

import io.alrelin.admin.api.common.SegmentInterceptorService
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.api.public.dtos.acls.AivenAclsCreateRequest
import io.alrelin.api.public
import io.alrelin.admin.api.common.EndpointImplicitHelpers.*
import io.alrelin.core.domain.auth.ApiCaller.Token
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.devtools.api.aiven.service.AivenRestClientService
import io.alrelin.devtools.api.core.model.acl.{AclPrincipal, AllAclForPrincipal}
import io.alrelin.devtools.api.core.service.AclService
import sttp.tapir.ztapir.*

object PublicApiRoutes {

  /**
   * Services needed by the Kafka ACL endpoints; the Aiven endpoints need AivenRestClientService
   * instead, and neither AclService nor CertificateRepository.
   */
  type VanillaEnv =
    AuthenticationChecker
      & PlatformPermissionService
      & KafkaClusterService
      & AclService
      & CertificateRepository
      & SegmentInterceptorService
  type AivenEnv =
    AuthenticationChecker & PlatformPermissionService & KafkaClusterService & AivenRestClientService & SegmentInterceptorService
  /**
   * An intersection of both environments, so a single layer that provides Env satisfies every
   * endpoint below.
   */
  type Env = VanillaEnv & AivenEnv

  /**
   * The caller is identified as Right(token) here, while the internal routes pass Left with a user
   * email; the shared logic receives one or the other.
   */
  val listAivenAcls: ZServerEndpoint[AivenEnv, Any] = public.acls.listAivenAcls.publicApi { (token: Token.AdminToken) =>
    { case (clusterSlug, aivenSAUsernamePattern) =>
      AclSharedRouteLogic.logicListAivenAcls(token.organizationId, Right(token), clusterSlug, aivenSAUsernamePattern)
    }
  }

  val putAcl: ZServerEndpoint[VanillaEnv, Any] = public.accounts.putAcl.publicApi { (token: Token.AdminToken) =>
    { case (clusterSlug, aclDesiredState: AllAclForPrincipal) =>
      AclSharedRouteLogic.logicPutAcl(token.organizationId, Right(token), clusterSlug, aclDesiredState)
    }

  }

  val getAcls: ZServerEndpoint[VanillaEnv, Any] = public.accounts.getAcls.publicApi { (token: Token.AdminToken) =>
    { case (clusterSlug, principal: AclPrincipal) =>
      AclSharedRouteLogic.logicGetAcls(token.organizationId, Right(token), clusterSlug, principal)
    }
  }

  val putAivenAcl: ZServerEndpoint[AivenEnv, Any] = public.acls.putAivenAcl.publicApi { (token: Token.AdminToken) =>
    { case (clusterSlug, aivenSAUsernamePattern, aivenCreateAclRequest: AivenAclsCreateRequest) =>
      AclSharedRouteLogic.logicCreateOrUpdateAivenAcls(
        token.organizationId,
        Right(token),
        clusterSlug,
        aivenSAUsernamePattern,
        aivenCreateAclRequest
      )
    }
  }

  /**
   * widen is required because the list's element type is fixed to Env, and Env contains every
   * service that each narrower endpoint asks for.
   */
  val endpoints: List[ZServerEndpoint[Env, Any]] = List(
    listAivenAcls.widen[Env],
    getAcls.widen[Env],
    putAcl.widen[Env],
    putAivenAcl.widen[Env]
  )
}
