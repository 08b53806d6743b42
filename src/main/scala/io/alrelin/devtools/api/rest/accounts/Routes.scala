/*
 * Wires the public account endpoint definitions to handler logic from AccountSharedRouteLogic
 * through internalApi, which gives each handler the calling user and then the decoded request
 * inputs. Every handler passes OrganizationId.defaultOrg and the caller's email wrapped in Left,
 * so each request acts in the default organization on behalf of that user. Each route declares
 * only the environment it needs, which is CommonEnv plus one service tied to its cluster flavour.
 * The endpoints list then widens all of them to Env so they can be served together.
 */
package io.alrelin.devtools.api.rest.accounts

import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.api.common.SegmentInterceptorService
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.api.public.accounts
import io.alrelin.admin.api.common.EndpointImplicitHelpers.*
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.devtools.api.aiven.service.AivenRestClientService
import io.alrelin.devtools.api.confluent.service.ConfluentClusterService
import io.alrelin.devtools.api.core.service.AclService
import sttp.tapir.ztapir.*
import io.alrelin.devtools.api.rest.accounts.AccountSharedRouteLogic.*

object Routes:
  /**
   * Services that every route in this object requires, whatever cluster flavour it targets.
   */
  type CommonEnv = AuthenticationChecker
    with PlatformPermissionService
    with KafkaClusterService
    with CertificateRepository
    with SegmentInterceptorService
  /**
   * Each flavour adds one service to CommonEnv, so a handler that called another flavour's service
   * would not type-check against its narrower environment.
   */
  type VanillaEnv     = CommonEnv with AclService
  type ConfluentEnv   = CommonEnv with ConfluentClusterService
  type AivenEnv       = CommonEnv with AivenRestClientService
  /**
   * Combines all three flavours, so a single layer that provides Env satisfies every route in
   * endpoints.
   */
  type Env            = VanillaEnv with ConfluentEnv with AivenEnv

  /**
   * Runs in VanillaEnv, so its logic can reach AclService but not the Confluent or Aiven services.
   */
  val listServiceAccounts: ZServerEndpoint[VanillaEnv, Any] =
    accounts.listServiceAccounts
      .internalApi(apiCaller =>
        clusterSlug => logicListServiceAccounts(OrganizationId.defaultOrg, Left(apiCaller.userEmail), clusterSlug)
      )

  val createConfluentServiceAccounts: ZServerEndpoint[ConfluentEnv, Any] =
    accounts.createConfluentServiceAccounts
      .internalApi(apiCaller => { case (clusterSlug, createServiceAccount) =>
        logicCreateConfluentServiceAccounts(
          OrganizationId.defaultOrg,
          Left(apiCaller.userEmail),
          clusterSlug,
          createServiceAccount
        )
      })

  val listConfluentServiceAccounts: ZServerEndpoint[ConfluentEnv, Any] =
    accounts.listConfluentServiceAccounts
      .internalApi(apiCaller =>
        clusterSlug =>
          logicListConfluentServiceAccounts(OrganizationId.defaultOrg, Left(apiCaller.userEmail), clusterSlug)
      )

  val listConfluentApiKeys: ZServerEndpoint[ConfluentEnv, Any] =
    accounts.listConfluentApiKeys
      .internalApi(apiCaller => { case (clusterSlug, resourceId) =>
        logicListConfluentApiKeys(OrganizationId.defaultOrg, Left(apiCaller.userEmail), clusterSlug, resourceId)
      })

  val createConfluentApiKeys: ZServerEndpoint[ConfluentEnv, Any] =
    accounts.createConfluentApiKeys
      .internalApi(apiCaller => { case (clusterSlug, resourceId, createApiKey) =>
        logicCreateConfluentApiKeys(
          OrganizationId.defaultOrg,
          Left(apiCaller.userEmail),
          clusterSlug,
          resourceId,
          createApiKey
        )
      })

  val deleteConfluentApiKeys: ZServerEndpoint[ConfluentEnv, Any] =
    accounts.deleteConfluentApiKeys
      .internalApi(apiCaller => { case (clusterSlug, resourceId, keyId) =>
        logicDeleteConfluentApiKeys(OrganizationId.defaultOrg, Left(apiCaller.userEmail), clusterSlug, resourceId, keyId)
      })

  /**
   * The outer map works on the effect's success value and the inner map on each element, so a
   * result holding two account records becomes a list of their two usernames.
   */
  val listAivenServiceAccounts: ZServerEndpoint[AivenEnv, Any] =
    // map result to keep only the username
    accounts.listAivenServiceAccounts
      .internalApi(apiCaller =>
        clusterSlug =>
          logicListAivenServiceAccounts(OrganizationId.defaultOrg, Left(apiCaller.userEmail), clusterSlug)
            .map(_.map(_.username))
      )

  val deleteAivenServiceAccount: ZServerEndpoint[AivenEnv, Any] =
    accounts.deleteAivenServiceAccounts
      .internalApi(apiCaller => { case (clusterSlug, aivenSAUsername) =>
        logicDeleteAivenServiceAccounts(
          OrganizationId.defaultOrg,
          Left(apiCaller.userEmail),
          clusterSlug,
          aivenSAUsername
        )
      })

  val createAivenServiceAccount: ZServerEndpoint[AivenEnv, Any] =
    accounts.createAivenServicAccount
      .internalApi(apiCaller => { case (clusterSlug, aivenServiceAccountCreateRequest) =>
        logicCreateAivenServiceAccount(
          OrganizationId.defaultOrg,
          Left(apiCaller.userEmail),
          clusterSlug,
          aivenServiceAccountCreateRequest
        )
      })

  /**
   * widen only enlarges the required environment type to Env and leaves each handler's behaviour
   * unchanged.
   */
  val endpoints: List[ZServerEndpoint[Env, Any]] = List(
    listServiceAccounts.widen[Env],
    listConfluentServiceAccounts.widen[Env],
    createConfluentServiceAccounts.widen[Env],
    listConfluentApiKeys.widen[Env],
    createConfluentApiKeys.widen[Env],
    deleteConfluentApiKeys.widen[Env],
    listAivenServiceAccounts.widen[Env],
    deleteAivenServiceAccount.widen[Env],
    createAivenServiceAccount.widen[Env]
  )
end Routes
