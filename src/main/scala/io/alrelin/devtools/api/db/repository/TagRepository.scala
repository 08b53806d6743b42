/*
 * Declares tag storage scoped by organization, along with the links between tags and the topics of
 * a cluster. All operations return Task, so any of them may fail with a Throwable. Multi-key
 * lookups take a NonEmptySet, so callers must skip the call when their collection is empty.
 * tagTopic is the exception, since it accepts a plain Set of tag ids.
 */
package io.alrelin.devtools.api.db.repository

import io.alrelin.core.domain.clusters.values.{ClusterId, Color}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.common.types.tag.{TagId, TagName}
import io.alrelin.devtools.api.common.types.user.DevtoolsUserId
import io.alrelin.devtools.api.core.model.Tag
import zio.Task
import zio.prelude.NonEmptySet

trait TagRepository {
  def save(userId: DevtoolsUserId, organizationId: OrganizationId, name: TagName, color: Color): Task[Tag]
  /**
   * The Option result lets an update yield no tag, unlike save, which succeeds only with a Tag.
   */
  def update(id: TagId, organizationId: OrganizationId, name: TagName, color: Color): Task[Option[Tag]]
  def delete(id: TagId, organizationId: OrganizationId): Task[Boolean]
  def byId(id: TagId, organizationId: OrganizationId): Task[Option[Tag]]
  def byIds(ids: NonEmptySet[TagId], organizationId: OrganizationId): Task[List[Tag]]
  def all(organizationId: OrganizationId): Task[List[Tag]]
  def tagTopic(
      userId: DevtoolsUserId,
      clusterId: ClusterId,
      topicName: TopicName,
      tagIds: Set[TagId]
  ): Task[Unit]
  /**
   * Takes a cluster but no organization, unlike the lookups below.
   */
  def untagTopics(topicNames: NonEmptySet[TopicName], clusterId: ClusterId): Task[Unit]
  def tagsByTopics(
      clusterId: ClusterId,
      organizationId: OrganizationId,
      topicNames: NonEmptySet[TopicName]
  ): Task[Map[TopicName, Vector[Tag]]]
  def topicsByTags(
      clusterId: ClusterId,
      organizationId: OrganizationId,
      tagIds: NonEmptySet[TagId]
  ): Task[List[TopicName]]
}
