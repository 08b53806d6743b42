/*
 * Declares storage for views saved per cluster and topic, each with an owner, a kind, JSON
 * parameters, a shared flag and a description. save has a typed conflict failure,
 * ViewAlreadyExists. update, delete by id and all return infallible effects. The topic-based
 * delete and get return Task and may fail with any Throwable.
 */
package io.alrelin.devtools.api.db.repository

import io.circe.JsonObject
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.values.Email
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.common.types.user.DevtoolsUserId
import io.alrelin.devtools.api.common.types.view.{ViewId, ViewKind, ViewName}
import io.alrelin.devtools.api.core.model.View
import io.alrelin.devtools.api.db.repository.ViewRepository.ViewAlreadyExists
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import zio.{IO, Task, UIO}
import zio.prelude.NonEmptySet

trait ViewRepository {
  def save(
      clusterId: ClusterId,
      ownerId: DevtoolsUserId,
      ownerEmail: Email,
      topicName: TopicName,
      name: ViewName,
      kind: ViewKind,
      parameters: JsonObject,
      shared: Boolean,
      description: String
  ): IO[ViewAlreadyExists, View]
  /**
   * Takes no owner, topic or kind, so the values save stored for those cannot be changed through
   * this method.
   */
  def update(
      id: ViewId,
      clusterId: ClusterId,
      name: ViewName,
      parameters: JsonObject,
      shared: Boolean,
      description: String
  ): UIO[Option[View]]
  def delete(id: ViewId): UIO[Boolean]
  /**
   * This overload removes views by topic within one cluster, and NonEmptySet requires at least one
   * topic name.
   */
  def delete(topicNames: NonEmptySet[TopicName], clusterId: ClusterId): Task[Boolean]
  def all(clusterId: ClusterId, ownerId: DevtoolsUserId, topicName: TopicName, kind: ViewKind): UIO[List[View]]
  def get(viewId: ViewId): Task[Option[View]]
}
object ViewRepository {
  /**
   * A Conflict error whose detail message quotes both the topic name and the view name.
   */
  final case class ViewAlreadyExists(name: ViewName, topicName: TopicName)
      extends ConsoleError(ConsoleErrorKind.Conflict, "View already exists", s"""A view for the topic "$topicName" already exists with the name "$name"""")

}
