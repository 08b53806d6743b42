/*
 * Exposes consumer-group listing on the public API, where the caller is identified by an admin
 * token rather than a signed-in user. The handler unpacks the cluster slug and the request's
 * paging, filter and sort fields. It hands them to the same shared listing logic that the internal
 * routes call. The token supplies the organization, and no user email is passed.
 */
package io.alrelin.devtools.api.rest.consumergroups

import io.alrelin.admin.api.common.SegmentInterceptorService
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.api.public.consumergroups.listConsumerGroup
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.devtools.api.core.service.ConsumerGroupService
import io.alrelin.metadata.db.repository.MetadataRepository
import io.alrelin.admin.api.common.EndpointImplicitHelpers.*
import sttp.tapir.ztapir.ZServerEndpoint

object PublicApiRoutes {
  /**
   * Everything the shared logic and the public-API authentication need; the endpoint can only be
   * served by a layer that provides all of these services.
   */
  type Env = AuthenticationChecker
    with MetadataRepository
    with KafkaClusterService
    with PlatformPermissionService
    with ConsumerGroupService
    with SegmentInterceptorService

  /**
   * publicApi authenticates the call and gives the handler the AdminToken; its organization is the
   * one passed on, and userEmail stays None on this token-only path.
   */
  val listConsumerGroups: ZServerEndpoint[Env, Any] = listConsumerGroup.publicApi(
    (token: ApiCaller.Token.AdminToken) =>
      (
        (
          clusterSlug,
          consumerGroupRequest
        ) =>
          SharedRoutesLogic.listConsumerGroups(
            userEmail = None,
            organizationId = token.organizationId,
            clusterSlug = clusterSlug,
            page = consumerGroupRequest.page,
            itemsPerPage = consumerGroupRequest.itemsPerPage,
            filter = consumerGroupRequest.filter,
            sort = consumerGroupRequest.sort,
            descSort = consumerGroupRequest.descSort
          )
        )
  )

  val endpoints: List[ZServerEndpoint[Env, Any]] = List(
    listConsumerGroups
  )
}
