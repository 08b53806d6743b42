/*
 * Implements the view operations by checking preconditions against the cluster, topic, certificate
 * and group services before touching the view repository. list and create first resolve the
 * cluster for the caller in the default organization. create also checks that the topic exists on
 * that cluster, connecting with the organization's certificates. update and delete share one
 * permission check that loads the view and returns it, so update can reuse the stored cluster id.
 * Failures from the view read in that check and from the topic call become defects through orDie
 * rather than typed errors.
 */
package io.alrelin.devtools.api.core.service

import io.circe.JsonObject
import io.alrelin.admin.service.{ GroupService, KafkaClusterService }
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.values.Email
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.common.types.user.DevtoolsUserId
import io.alrelin.devtools.api.common.types.view.{ ViewId, ViewKind, ViewName }
import io.alrelin.devtools.api.core.model.{ Topic, View }
import io.alrelin.devtools.api.db.repository.ViewRepository
import io.alrelin.errors.ConsoleError
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.cluster.KafkaCluster
import io.alrelin.devtools.api.core.service.ViewService.ViewError
import io.alrelin.devtools.api.core.service.ViewService.ViewError.{ ClusterNotFound, Forbidden, ViewNotFound }
import zio.{ IO, URLayer, ZIO, ZLayer }

final class ViewServiceLive(
    viewRepository: ViewRepository,
    kafkaClusterService: KafkaClusterService,
    topicService: TopicService,
    certificateRepository: CertificateRepository,
    groupService: GroupService
) extends ViewService {

  override def list(
      userEmail: Email,
      clusterId: ClusterId,
      topicName: TopicName,
      kind: ViewKind
  ): IO[ConsoleError, List[View]] =
    // *> discards the cluster, so this step only guards the query: a missing cluster fails with
    // ClusterNotFound before the repository is read. The user id passed to the repository is
    // derived from the email.
    validateClusterExists(clusterId, userEmail) *> viewRepository.all(
      clusterId,
      DevtoolsUserId.from(userEmail),
      topicName,
      kind
    )

  override def create(
      userEmail: Email,
      clusterId: ClusterId,
      topicName: TopicName,
      name: ViewName,
      kind: ViewKind,
      parameters: JsonObject,
      shared: Boolean,
      description: String
  ): IO[ConsoleError, View] =
    for {
      cluster <- clusterById(clusterId, userEmail)
      // The topic value is discarded. This step stops creation with TopicNotFound, so no view is
      // saved for a topic that is absent from the cluster.
      _       <- topicByName(cluster, topicName)
      // Both the owner id and the owner email come from the caller's email.
      view <- viewRepository.save(
        clusterId = clusterId,
        ownerId = DevtoolsUserId.from(userEmail),
        ownerEmail = userEmail,
        topicName = topicName,
        name = name,
        kind = kind,
        parameters = parameters,
        shared = shared,
        description = description
      )
    } yield view

  override def update(
      id: ViewId,
      userEmail: Email,
      name: ViewName,
      parameters: JsonObject,
      shared: Boolean,
      description: String
  ): IO[ViewError, View] =
    for {
      existingView <- checkPermissionToModifyView(id, userEmail)
      // The cluster id comes from the stored view, not from the caller. An empty repository result
      // becomes ViewNotFound.
      updatedView <- viewRepository
        .update(id, existingView.clusterId, name, parameters, shared, description)
        .someOrFail(ViewNotFound(id))
    } yield updatedView

  override def delete(id: ViewId, userEmail: Email): IO[ViewError, Boolean] =
    for {
      _      <- checkPermissionToModifyView(id, userEmail)
      // The Boolean is whatever the repository reports. A view that does not exist has already
      // failed with ViewNotFound in the permission check.
      result <- viewRepository.delete(id)
    } yield result

  private def validateClusterExists(clusterId: ClusterId, userEmail: Email): IO[ConsoleError, Unit] =
    clusterById(clusterId, userEmail).unit
  /**
   * Always looks the cluster up in the default organization. A None from the service becomes
   * ClusterNotFound; other ConsoleErrors pass through unchanged.
   */
  private def clusterById(clusterId: ClusterId, userEmail: Email): IO[ConsoleError, KafkaCluster] =
    kafkaClusterService
      .byId(clusterId, OrganizationId.defaultOrg, userEmail)
      .someOrFail(ClusterNotFound(clusterId))

  private def topicByName(cluster: KafkaCluster, topicName: TopicName): IO[ViewError.TopicNotFound, Topic] =
    for {
      certificates <- certificateRepository.findByOrganizationId(cluster.organizationId)
      // orDie turns any failure of the topic call into a defect, which leaves TopicNotFound as the
      // only typed error. Connection parameters are built from the cluster plus its organization's
      // certificates.
      topic <- topicService
        .topic(
          cluster.toBrokerConnectionParams(certificates),
          topicName
        )
        .orDie
        .someOrFail(ViewError.TopicNotFound(topicName))
    } yield topic

  // The owner may always modify a view; admins may only modify shared views.
  private def checkPermissionToModifyView(id: ViewId, userEmail: Email): IO[ViewError, View] =
    for {
      existingView <- viewRepository.get(id).orDie.someOrFail(ViewNotFound(id))
      isAdmin      <- groupService.isUserInAdminGroup(OrganizationId.defaultOrg, userEmail)
      // The missing-view failure happens first. Admin membership is then looked up in the default
      // organization, even when the caller is the owner. Example: an admin who is not the owner,
      // acting on an unshared view, gets Forbidden with the owner-only title.
      _ <- ZIO
        .fail(Forbidden(id, existingView.name, existingView.shared))
        .unless(existingView.ownerId == DevtoolsUserId.from(userEmail) || (existingView.shared && isAdmin))
    } yield existingView
}

object ViewServiceLive {
  val layer: URLayer[
    ViewRepository & KafkaClusterService & TopicService & CertificateRepository & GroupService,
    ViewService
  ] =
    // Only reads the five services from the environment and builds a single instance; nothing is
    // acquired or released in the scope.
    ZLayer.scoped(
      for {
        viewRepository        <- ZIO.service[ViewRepository]
        kafkaClusterService   <- ZIO.service[KafkaClusterService]
        topicService          <- ZIO.service[TopicService]
        certificateRepository <- ZIO.service[CertificateRepository]
        groupService          <- ZIO.service[GroupService]
      } yield new ViewServiceLive(viewRepository, kafkaClusterService, topicService, certificateRepository, groupService)
    )
}
