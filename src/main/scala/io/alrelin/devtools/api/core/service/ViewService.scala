/*
 * Declares the contract for listing, creating, updating and deleting saved views, each scoped by
 * user, cluster and topic, together with the errors these operations raise. list and create fail
 * with the broad ConsoleError type. update and delete are narrowed to the sealed ViewError family,
 * so their callers can match exhaustively on its four cases. Every ViewError is also a
 * ConsoleError that carries a kind, a title and a message.
 */
package io.alrelin.devtools.api.core.service

import io.circe.JsonObject
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.values.Email
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.common.types.view.{ViewId, ViewKind, ViewName}
import io.alrelin.devtools.api.core.model.View
import io.alrelin.devtools.api.core.service.ViewService.ViewError
import zio.IO

trait ViewService {

  def list(
      userEmail: Email,
      clusterId: ClusterId,
      topicName: TopicName,
      kind: ViewKind
  ): IO[ConsoleError, List[View]]

  def create(
      userEmail: Email,
      clusterId: ClusterId,
      topicName: TopicName,
      name: ViewName,
      kind: ViewKind,
      parameters: JsonObject,
      shared: Boolean,
      description: String
  ): IO[ConsoleError, View]

  def update(
      id: ViewId,
      userEmail: Email,
      name: ViewName,
      parameters: JsonObject,
      shared: Boolean,
      description: String
  ): IO[ViewError, View]

  def delete(id: ViewId, userEmail: Email): IO[ViewError, Boolean]
}

object ViewService {

  /**
   * Sealed, so the cases in the companion object are the only ViewErrors. Each case maps to either
   * the NotFound or the Forbidden ConsoleErrorKind.
   */
  sealed abstract class ViewError(
      kind: ConsoleErrorKind,
      title: String,
      message: String
  ) extends ConsoleError(kind, title, message)

  object ViewError {
    /**
     * The three not-found cases put the identifier only in the title and leave the message empty.
     */
    final case class ClusterNotFound(clusterId: ClusterId)
        extends ViewError(
          kind = ConsoleErrorKind.NotFound,
          title = s"""Cluster "$clusterId" not found""",
          message = ""
        )
    final case class ViewNotFound(viewId: ViewId)
        extends ViewError(
          kind = ConsoleErrorKind.NotFound,
          title = s"""View "$viewId" not found""",
          message = ""
        )
    final case class TopicNotFound(topicName: TopicName)
        extends ViewError(
          kind = ConsoleErrorKind.NotFound,
          title = s"""Topic "$topicName" not found""",
          message = ""
        )
    /**
     * The title depends on shared. For a shared view it names the admin group as a second allowed
     * modifier; otherwise it names only the owner. Unlike the not-found cases, the view id goes
     * into message rather than title.
     */
    final case class Forbidden(viewId: ViewId, viewName: ViewName, shared: Boolean)
        extends ViewError(
          kind = ConsoleErrorKind.Forbidden,
          title =
            if (shared) s"""View "$viewName" can only be modified by its owner or a member of the admin group"""
            else s"""View "$viewName" can only be modified by its owner""",
          message = s"View id is $viewId"
        )
  }
}
