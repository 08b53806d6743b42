/*
 * Defines the broker-level operations the API needs from a Kafka cluster: cluster id, live nodes,
 * controller, per-broker versions, log directories and configs, plus whether brokers' configs
 * match. Every operation takes the connection parameters on each call and returns a Task. The
 * companion adds a pure helper that turns partition metadata into per-broker counts of led and
 * hosted partitions.
 */
package io.alrelin.devtools.api.core.service

import io.alrelin.devtools.api.common.model.BrokerConnectionParams
import io.alrelin.devtools.api.common.types.cluster.*
import io.alrelin.devtools.api.common.types.primitives.Natural
import io.alrelin.devtools.api.core.model.Node.AliveNode
import io.alrelin.devtools.api.core.model.*
import zio.prelude.{NonEmptyList, NonEmptySet}
import zio.Task

trait BrokerService:
  def getClusterId(brokerConnectionParams: BrokerConnectionParams): Task[Option[KafkaClusterId]]

  def getNodes(brokerConnectionParams: BrokerConnectionParams): Task[List[AliveNode]]

  def getController(brokerConnectionParams: BrokerConnectionParams): Task[Option[Node.AliveNode]]

  def getBrokersVersion(
      brokerIds: NonEmptySet[NodeId],
      brokerConnectionParams: BrokerConnectionParams
  ): Task[Map[NodeId, Option[KafkaVersion]]]

  def similarConfig(brokerIds: List[NodeId], brokerConnectionParams: BrokerConnectionParams): Task[Boolean]

  def describeLogs(
      brokerIds: NonEmptySet[NodeId],
      brokerConnectionParams: BrokerConnectionParams
  ): Task[Map[NodeId, Map[LogDirPath, LogDirDescription]]]

  def config(
      brokerIds: NonEmptySet[NodeId],
      brokerConnectionParams: BrokerConnectionParams
  ): Task[Map[NodeId, BrokerConfigs]]

object BrokerService:

  /**
   * Compute the number of partition and leader per broker, from a list of partitions
   */
  def partitionsCountByBroker(partitions: Iterable[Partition]): Map[NodeId, BrokerPartitionCount] =
    // Partitions whose leader is None are skipped, so a broker leading nothing gets no entry here
    // and later defaults to 0.
    val partitionsByLeader = partitions
      .collect { case Partition(_, Some(leader), _) =>
        leader.id
      }
      .groupMapReduce(identity)(_ => 1)(_ + _)

    // Keys come only from replica lists. For p0 (leader 1, replicas 1,2) and p1 (leader 2,
    // replicas 2,3) this yields 1→(1,1), 2→(1,2), 3→(0,1); counts are never negative.
    partitions
      .flatMap(partition => NonEmptyList.toCons(partition.replicas.map(_._1.id)))
      .groupMapReduce(identity)(_ => 1)(_ + _)
      .map { case (nodeId, length) =>
        nodeId -> BrokerPartitionCount(
          Natural.unsafe(partitionsByLeader.getOrElse(nodeId, 0)),
          Natural.unsafe(length)
        )
      }
