/*
 * Exposes the public API's account-management operations by attaching handlers to endpoint
 * definitions that are imported under "public" aliases. Each handler first receives the caller's
 * token, then the decoded endpoint input. It forwards the token's organizationId, the token
 * wrapped in Right, and the input fields to the matching AccountSharedRouteLogic method. The
 * environment aliases record which services each group of endpoints needs, and the endpoints list
 * widens every endpoint to the combined Env so they can be served together.
 */
package io.alrelin.devtools.api.rest.accounts

import io.alrelin.admin.api.common.SegmentInterceptorService
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.api.public.accounts.{
  createAivenServicAccount => publicCreateAivenServiceAccount,
  createConfluentApiKeys => publicCreateConfluentApiKeys,
  createConfluentServiceAccounts => publicCreateConfluentServiceAccounts,
  deleteAivenServiceAccounts => publicDeleteAivenServiceAccounts,
  deleteConfluentApiKeys => publicDeleteConfluentApiKeys,
  listAivenServiceAccounts => publicListAivenServiceAccounts,
  listConfluentApiKeys => publicListConfluentApiKeys,
  listConfluentServiceAccounts => publicListConfluentServiceAccounts,
  listServiceAccounts => publicListServiceAccounts
}
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.admin.api.common.EndpointImplicitHelpers.*
import io.alrelin.devtools.api.aiven.service.AivenRestClientService
import io.alrelin.devtools.api.confluent.service.ConfluentClusterService
import io.alrelin.devtools.api.core.service.AclService
import sttp.tapir.ztapir._

object PublicApiRoutes {

  /**
   * Each group has its own requirement set. Vanilla-cluster listing adds the ACL service and
   * CertificateRepository, Confluent endpoints add ConfluentClusterService, and Aiven endpoints
   * add AivenRestClientService. The authentication, permission, Kafka cluster and segment services
   * are common to all three groups.
   */
  type VanillaEnv = AuthenticationChecker & PlatformPermissionService & KafkaClusterService & AclService
    & CertificateRepository & SegmentInterceptorService
  type ConfluentEnv = AuthenticationChecker & PlatformPermissionService & KafkaClusterService
    & ConfluentClusterService & SegmentInterceptorService
  type AivenEnv = AuthenticationChecker & PlatformPermissionService & KafkaClusterService & AivenRestClientService & SegmentInterceptorService
  /**
   * Env is the intersection of the three group sets, so any layer that provides Env satisfies
   * every endpoint below. A new group alias must also be added here, or widening its endpoints to
   * Env will not compile.
   */
  type Env = VanillaEnv & ConfluentEnv & AivenEnv

  /**
   * This is a single-input endpoint, so the handler is curried: it takes the token and then
   * receives the cluster slug directly.
   */
  val listServiceAccounts: ZServerEndpoint[VanillaEnv, Any] = publicListServiceAccounts
    .publicApi(token =>
      clusterSlug => AccountSharedRouteLogic.logicListServiceAccounts(token.organizationId, Right(token), clusterSlug)
    )

  val listConfluentServiceAccounts: ZServerEndpoint[ConfluentEnv, Any] = publicListConfluentServiceAccounts
    .publicApi(token =>
      clusterSlug =>
        AccountSharedRouteLogic.logicListConfluentServiceAccounts(token.organizationId, Right(token), clusterSlug)
    )

  val createConfluentServiceAccounts: ZServerEndpoint[ConfluentEnv, Any] = publicCreateConfluentServiceAccounts
    .publicApi(token => { case (clusterSlug, account) =>
      AccountSharedRouteLogic.logicCreateConfluentServiceAccounts(token.organizationId, Right(token), clusterSlug, account)
    })

  val listConfluentApiKeys: ZServerEndpoint[ConfluentEnv, Any] = publicListConfluentApiKeys
    .publicApi(token => { case (clusterSlug, resourceId) =>
      AccountSharedRouteLogic.logicListConfluentApiKeys(token.organizationId, Right(token), clusterSlug, resourceId)
    })

  val createConfluentApiKeys: ZServerEndpoint[ConfluentEnv, Any] = publicCreateConfluentApiKeys
    .publicApi(token => { case (clusterSlug, resourceId, key) =>
      AccountSharedRouteLogic.logicCreateConfluentApiKeys(token.organizationId, Right(token), clusterSlug, resourceId, key)
    })

  val deleteConfluentApiKeys: ZServerEndpoint[ConfluentEnv, Any] = publicDeleteConfluentApiKeys
    .publicApi(token => { case (clusterSlug, resourceId, keyId) =>
      AccountSharedRouteLogic.logicDeleteConfluentApiKeys(token.organizationId, Right(token), clusterSlug, resourceId, keyId)
    })

  val listAivenServiceAccounts: ZServerEndpoint[AivenEnv, Any] = publicListAivenServiceAccounts
    .publicApi(token =>
      clusterSlug =>
        AccountSharedRouteLogic
          .logicListAivenServiceAccounts(token.organizationId, Right(token), clusterSlug)
          .map(_.map(_.username))
    )

  val deleteAivenServiceAccounts: ZServerEndpoint[AivenEnv, Any] = publicDeleteAivenServiceAccounts
    .publicApi(token => { case (clusterSlug, aivenSAUsername) =>
      AccountSharedRouteLogic.logicDeleteAivenServiceAccounts(
        token.organizationId,
        Right(token),
        clusterSlug,
        aivenSAUsername
      )
    })

  val createAivenServiceAccount: ZServerEndpoint[AivenEnv, Any] = publicCreateAivenServiceAccount
    .publicApi(token => { case (clusterSlug, aivenServiceAccountCreateRequest) =>
      AccountSharedRouteLogic.logicCreateAivenServiceAccount(
        token.organizationId,
        Right(token),
        clusterSlug,
        aivenServiceAccountCreateRequest
      )
    })

  /**
   * Every endpoint is widened to Env so that one list type can hold them all. Widening changes
   * only the requirement type, not the handler behaviour.
   */
  val endpoints: List[ZServerEndpoint[Env, Any]] = List(
    listServiceAccounts.widen[Env],
    listConfluentServiceAccounts.widen[Env],
    listConfluentApiKeys.widen[Env],
    listAivenServiceAccounts.widen[Env],
    createConfluentServiceAccounts.widen[Env],
    createConfluentApiKeys.widen[Env],
    deleteConfluentApiKeys.widen[Env],
    deleteAivenServiceAccounts.widen[Env],
    createAivenServiceAccount.widen[Env]
  )

}
