/*
 * Serves the public topic-listing endpoint. publicApi supplies a token whose organizationId scopes
 * the query, and the handler delegates to SharedRoutesLogic.listTopics without a user email.
 */
package io.alrelin.devtools.api.rest.topics

import io.alrelin.admin.api.common.SegmentInterceptorService
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.api.topics
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.devtools.api.core.service.TopicService
import io.alrelin.metadata.db.repository.MetadataRepository
import io.alrelin.admin.api.common.EndpointImplicitHelpers.*
import sttp.tapir.ztapir.ZServerEndpoint

object PublicApiRoutes {
  type Env = AuthenticationChecker
    & PlatformPermissionService
    & MetadataRepository
    & KafkaClusterService
    & TopicService
    & CertificateRepository
    & SegmentInterceptorService

  val listTopics: ZServerEndpoint[Env, Any] =
    // The organization comes from the token rather than the default organization. userEmail is
    // None because the token gives no caller email here.
    topics.listTopics.publicApi { token => { case (clusterSlug, topicRequest) =>
      SharedRoutesLogic.listTopics(
        userEmail = None,
        organizationId = token.organizationId,
        clusterSlug = clusterSlug,
        filters = topicRequest.filter.getOrElse(Set.empty),
        sort = topicRequest.sort,
        desc = topicRequest.descSort,
        page = topicRequest.page,
        pageSize = topicRequest.itemsPerPage
      )
    }}

  val endpoints = List(listTopics)
}
