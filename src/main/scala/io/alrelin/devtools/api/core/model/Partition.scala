/*
 * Describes a partition's optional alive leader and its replicas, each paired with a sync status.
 */
package io.alrelin.devtools.api.core.model

import io.alrelin.devtools.api.common.types.cluster._
import zio.prelude._

final case class Partition(
    partition: PartitionId,
    leader: Option[Node.AliveNode],
    replicas: NonEmptyList[(Node, SyncStatus)]
) {
  lazy val aliveReplicas: List[Node.AliveNode] =
    NonEmptyList.toCons(replicas).collect { case (node: Node.AliveNode, _) => node }

  /**
   * True when even one replica is NotInSync.
   */
  lazy val isUnderReplicated: Boolean = replicas.exists(_._2 == SyncStatus.NotInSync)
}
