package io.alrelin.devtools.api.core.model

import io.alrelin.devtools.api.common.types.cluster.{NodeId, Skew}
import io.alrelin.devtools.api.common.types.primitives.Natural
import io.alrelin.devtools.api.core.model.Node.AliveNode
import zio.prelude.NonEmptyList

object Broker {

  /** Compute the skew of the given count against the average of the given counts.
    *
    * The returned skew is comprised between -1 and +∞. It can be multiplied by 100 to obtain the skew percentage.
    * An average of zero gives a skew of zero.
    */
  def skew(node: Natural, others: NonEmptyList[Natural]): Skew = {
    // For example, node 6 against counts 2, 4 and 6 gives an average of 4 and a skew of (6 - 4) /
    // 4 = 0.5.
    val avg  = Natural.unwrapAll(others).sum.toDouble / others.length.toDouble
    // Counts are Natural, so the average is zero only when every count is zero; this guard avoids
    // a NaN.
    val skew = if (avg == 0) 0 else (Natural.unwrap(node) - avg) / avg
    Skew(skew)
  }

  /** Same as #skew(Natural,NonEmptyList[Natural]) but take a broker id instead of the node count itself. */
  def skew(brokerId: NodeId, brokerPartitionCounts: Map[NodeId, BrokerPartitionCount]): Skew = {
    // A broker absent from the map counts as zero, giving a skew of -1 whenever the average is
    // positive.
    val brokerPartitionCount =
      brokerPartitionCounts.getOrElse(brokerId, BrokerPartitionCount(Natural.zero, Natural.zero))
    // An empty map has no average to compare against, so it yields zero skew.
    NonEmptyList
      .fromIterableOption(brokerPartitionCounts.values)
      .fold(Skew(0))(counts => Broker.skew(brokerPartitionCount.asReplica, counts.map(_.asReplica)))
  }

  /** Same as #skew(NodeId,Map[NodeId,BrokerPartitionCount]) but for leaders only. */
  def leadersSkew(brokerId: NodeId, brokerPartitionCounts: Map[NodeId, BrokerPartitionCount]): Skew = {
    val brokerPartitionCount =
      brokerPartitionCounts.getOrElse(brokerId, BrokerPartitionCount(Natural.zero, Natural.zero))
    NonEmptyList
      .fromIterableOption(brokerPartitionCounts.values)
      .fold(Skew(0))(counts => Broker.skew(brokerPartitionCount.asLeader, counts.map(_.asLeader)))
  }
}

final case class Broker(node: AliveNode, partitions: Natural, leaders: Natural) {

  /** See #skew(Natural,NonEmptyList[Natural]) */
  def skew(nodes: NonEmptyList[Broker]): Skew =
    Broker.skew(partitions, nodes.map(_.partitions))

  /** Same as #skew(NonEmptyList[Broker]) but it returns the leader skew instead of the replica skew. */
  def leadersSkew(nodes: NonEmptyList[Broker]): Skew =
    Broker.skew(leaders, nodes.map(_.leaders))
}
