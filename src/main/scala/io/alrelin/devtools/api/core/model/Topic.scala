/*
 * Models a topic with its name, kind and non-empty partition list, and derives on first access its
 * topic-partition pairs, distinct leaders, replication factor and partition count.
 */
package io.alrelin.devtools.api.core.model

import io.alrelin.devtools.api.common.model.TopicPartition
import io.alrelin.devtools.api.common.types.cluster.{ReplicationFactor, TopicName}
import io.alrelin.devtools.api.common.types.primitives.Natural
import zio.prelude.NonEmptyList

final case class Topic(
    name: TopicName,
    kind: TopicKind,
    partitions: NonEmptyList[Partition]
) {
  lazy val topicPartitions: NonEmptyList[TopicPartition] =
    partitions.map(part => TopicPartition(this.name, part.partition))
  /**
   * Leaderless partitions add nothing, and a node leading several partitions is listed once.
   */
  lazy val leaders: List[Node.AliveNode]         = partitions.toList.flatMap(_.leader).distinct
  /**
   * Takes the largest replica count across partitions, so sizes 2 and 3 give 3; the non-empty list
   * guarantees max has a value.
   */
  lazy val replicationFactor: ReplicationFactor  = ReplicationFactor.unsafe(partitions.map(_.replicas.size).max)
  lazy val numberOfPartitions: Natural = Natural.unsafe(partitions.length)
}
