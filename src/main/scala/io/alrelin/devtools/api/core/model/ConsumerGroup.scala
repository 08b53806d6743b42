/*
 * Holds a snapshot of a consumer group: its state, its members with the topic partitions each one
 * is assigned, and an optional coordinator and assignor, plus checks for topic use and activity.
 */
package io.alrelin.devtools.api.core.model

import caliban.schema.Schema
import io.alrelin.devtools.api.common.model.TopicPartition
import io.alrelin.devtools.api.common.types.cluster.ClientId
import io.alrelin.devtools.api.common.types.cluster.ConsumerGroupName
import io.alrelin.devtools.api.common.types.cluster.GroupInstanceId
import io.alrelin.devtools.api.common.types.cluster.HostName
import io.alrelin.devtools.api.common.types.cluster.MemberId
import io.alrelin.devtools.api.common.types.cluster.PartitionAssignor
import io.alrelin.devtools.api.common.types.cluster.TopicName
import zio.prelude._

final case class ConsumerGroup(
    name: ConsumerGroupName,
    state: ConsumerGroupState,
    members: List[ConsumerGroupMember],
    coordinator: Option[Node],
    partitionAssignor: Option[PartitionAssignor]
) { self =>

  /**
   * True as soon as any member holds any partition of the topic, compared with zio-prelude's typed
   * `===`; a group with no members gives false.
   */
  def isAssignedTo(topicName: TopicName): Boolean =
    self.members.exists(_.assignments.exists(_.topic === topicName))

  /**
   * Any state other than Stable gives false.
   */
  def isActive: Boolean =
    self.state == ConsumerGroupState.Stable
}

final case class ConsumerGroupMember(
    memberId: MemberId,
    clientId: Option[ClientId],
    groupInstanceId: Option[GroupInstanceId],
    assignments: Set[TopicPartition],
    host: Option[HostName]
)
/**
 * Caliban derives the GraphQL schema on first use.
 */
object ConsumerGroupMember { implicit lazy val schema: Schema[Any, ConsumerGroupMember] = Schema.gen[Any, ConsumerGroupMember] }
