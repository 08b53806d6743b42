/*
 * Serves the internal API's consumer-group endpoints for signed-in users: listing groups and
 * triggering a rebalance. Both handlers take the cluster slug from the path and pin the
 * organization to the default one instead of reading it from the caller. Both delegate to the same
 * shared logic that the public routes use. Only the rebalance result has its error converted with
 * errorInfo, from the imported encoder ops, before it leaves the handler.
 */
package io.alrelin.devtools.api.rest.consumergroups

import io.alrelin.admin.api.common.ErrorInfoEncoder.{identityEncoder, ZIOErrInfoOps}
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.api.common.SegmentInterceptorService
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.api.public
import io.alrelin.api.public.consumergroups.listConsumerGroup
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.devtools.api.core.service.ConsumerGroupService
import io.alrelin.metadata.db.repository.MetadataRepository
import io.alrelin.admin.api.common.EndpointImplicitHelpers.*
import sttp.tapir.ztapir.ZServerEndpoint

object Routes {
  type Env = AuthenticationChecker
    with MetadataRepository
    with KafkaClusterService
    with PlatformPermissionService
    with ConsumerGroupService
    with SegmentInterceptorService

  /**
   * apiCaller.userEmail is passed as is, whereas the list handler wraps the email in Some, so the
   * two shared methods take the email in different shapes.
   */
  val rebalanceConsumerGroup: ZServerEndpoint[Env, Any] = public.consumergroups.rebalanceConsumerGroup.internalApi(apiCaller =>
    (
      (
        clusterSlug,
        consumerGroup
      ) =>
        SharedRoutesLogic
          .rebalanceConsumerGroup(
            userEmail = apiCaller.userEmail,
            organizationId = OrganizationId.defaultOrg,
            clusterSlug = clusterSlug,
            consumerGroup = consumerGroup
          )
          .errorInfo
    )
  )

  /**
   * Same shared listing call as the public route, but with the user's email present and the
   * organization fixed to defaultOrg rather than taken from the caller.
   */
  val listConsumerGroups: ZServerEndpoint[Env, Any] = listConsumerGroup.internalApi(
    (apiCaller: ApiCaller.User) =>
      (
        (
          clusterSlug,
          consumerGroupRequest
        ) =>
          SharedRoutesLogic.listConsumerGroups(
            userEmail = Some(apiCaller.userEmail),
            organizationId = OrganizationId.defaultOrg,
            clusterSlug = clusterSlug,
            page = consumerGroupRequest.page,
            itemsPerPage = consumerGroupRequest.itemsPerPage,
            filter = consumerGroupRequest.filter,
            sort = consumerGroupRequest.sort,
            descSort = consumerGroupRequest.descSort
          )
        )
  )

  /**
   * Both internal endpoints share the one Env, so they can be mounted together from this list.
   */
  val endpoints: List[ZServerEndpoint[Env, Any]] = List(listConsumerGroups, rebalanceConsumerGroup)
}
