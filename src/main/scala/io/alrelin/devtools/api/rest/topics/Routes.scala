/*
 * Binds the internal topic endpoint definitions to server logic, each handler taking the
 * authenticated caller and the decoded inputs and passing them on to SharedRoutesLogic. Topic
 * listing and single-record consumption run in the default organization, while the view routes
 * work from the caller's email alone. All six endpoints are collected into one list for the
 * server.
 */
package io.alrelin.devtools.api.rest.topics

import io.alrelin.admin.api.common.EndpointImplicitHelpers.*
import io.alrelin.api.topics
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.core.service.{ConsumeService, ViewService}
import sttp.tapir.ztapir.ZServerEndpoint

/** Internal topic routes: the caller is a user of the default organization. */
object Routes {
  /**
   * The environment is the public routes' environment extended with the consume and view services,
   * so these routes can share SharedRoutesLogic with them.
   */
  type Env = PublicApiRoutes.Env & ConsumeService & ViewService

  /**
   * A missing filter becomes an empty set; sorting, direction and paging pass through as
   * requested.
   */
  val listTopics: ZServerEndpoint[Env, Any] = topics.listTopics.internalApi { apiCaller => { case (clusterSlug, topicRequest) =>
    SharedRoutesLogic.listTopics(
      userEmail = Some(apiCaller.userEmail),
      organizationId = OrganizationId.defaultOrg,
      clusterSlug = clusterSlug,
      filters = topicRequest.filter.getOrElse(Set.empty),
      sort = topicRequest.sort,
      desc = topicRequest.descSort,
      page = topicRequest.page,
      pageSize = topicRequest.itemsPerPage
    )
  }}

  /**
   * The nine decoded inputs are passed on in order, after the organization and the caller's email.
   */
  val consumeOneRecord: ZServerEndpoint[Env, Any] = topics.consumeOneRecord.internalApi { apiCaller => {
    case (clusterSlug, topicName, partition, offset, keyFormat, valueFormat, valueJsonProjection) =>
      SharedRoutesLogic.consumeOneRecord(
        OrganizationId.defaultOrg, apiCaller.userEmail, clusterSlug, topicName, partition, offset, keyFormat, valueFormat, valueJsonProjection
      )
  }}

  /**
   * Views are listed by the caller's email, the cluster slug and the topic name; no organization
   * is passed.
   */
  val listConsumerViews: ZServerEndpoint[Env, Any] = topics.listConsumerViews.internalApi { apiCaller => { case (clusterSlug, topicName) =>
    SharedRoutesLogic.listConsumerViews(apiCaller.userEmail, clusterSlug, topicName)
  }}

  val createConsumerView: ZServerEndpoint[Env, Any] = topics.createConsumerView.internalApi { apiCaller => {
    case (clusterSlug, topicName, request) =>
      SharedRoutesLogic.createConsumerView(
        apiCaller.userEmail, clusterSlug, topicName, request.name, request.parameters, request.shared, request.description
      )
  }}

  /**
   * A view is addressed by its id alone, with the caller's email passed along for the shared
   * logic.
   */
  val updateConsumerView: ZServerEndpoint[Env, Any] = topics.updateConsumerView.internalApi { apiCaller => { case (viewId, request) =>
    SharedRoutesLogic.updateConsumerView(apiCaller.userEmail, viewId, request.name, request.parameters, request.shared, request.description)
  }}

  val deleteConsumerView: ZServerEndpoint[Env, Any] = topics.deleteConsumerView.internalApi { apiCaller => viewId =>
    SharedRoutesLogic.deleteConsumerView(apiCaller.userEmail, viewId)
  }

  /**
   * Only the endpoints in this list are served, so a new route must be added here as well.
   */
  val endpoints: List[ZServerEndpoint[Env, Any]] =
    List(listTopics, consumeOneRecord, listConsumerViews, createConsumerView, updateConsumerView, deleteConsumerView)
}
