/*
 * Implements the broker operations by building, on each call, a cached admin-client layer from the
 * connection parameters and running one KafkaAdminClient call inside it. Most methods only forward
 * the client's answer. The cluster id is wrapped into its typed form, versions are gathered per
 * broker, and the config check runs the fetched configs through BrokerConfigDiffer. The companion
 * layer builds the service from a KafkaClientFactory.
 */
package io.alrelin.devtools.api.core.service

import io.alrelin.devtools.api.common.LanguageExtensions.*
import io.alrelin.devtools.api.common.model.BrokerConnectionParams
import io.alrelin.devtools.api.common.types.cluster.{KafkaClusterId, KafkaVersion, LogDirPath, NodeId}
import io.alrelin.devtools.api.core.adapters.{KafkaAdminClient, KafkaClientFactory}
import io.alrelin.devtools.api.core.configutils.BrokerConfigDiffer
import io.alrelin.devtools.api.core.model.*
import io.alrelin.devtools.api.core.model.Node.AliveNode
import zio.prelude.NonEmptySet
import zio.{Task, URLayer, ZIO, ZLayer}

final class BrokerServiceLive(kafkaClientFactory: KafkaClientFactory) extends BrokerService:
  /**
   * The result type shows mapC converts the id inside the Option, so a missing id stays None.
   */
  override def getClusterId(brokerConnectionParams: BrokerConnectionParams): Task[Option[KafkaClusterId]] = ZIO
    .serviceWithZIO[KafkaAdminClient](_.describeClusterId)
    .mapC(KafkaClusterId.unsafe)
    .provideLayer(kafkaClientFactory.makeCachedAdminClient(brokerConnectionParams))

  override def getController(brokerConnectionParams: BrokerConnectionParams): Task[Option[Node.AliveNode]] = ZIO
    .serviceWithZIO[KafkaAdminClient](_.describeClusterController)
    .provideLayer(kafkaClientFactory.makeCachedAdminClient(brokerConnectionParams))

  override def getNodes(brokerConnectionParams: BrokerConnectionParams): Task[List[AliveNode]] = ZIO
    .serviceWithZIO[KafkaAdminClient](_.describeClusterNodes)
    .provideLayer(kafkaClientFactory.makeCachedAdminClient(brokerConnectionParams))

  /**
   * Each broker is queried in parallel and paired with its id, then collected into a map. For
   * brokers {1,2} where only 1 reports a version, the result is 1→Some(v), 2→None. The layer wraps
   * the whole parallel effect, so one admin-client layer serves every query.
   */
  override def getBrokersVersion(
      brokerIds: NonEmptySet[NodeId],
      brokerConnectionParams: BrokerConnectionParams
  ): Task[Map[NodeId, Option[KafkaVersion]]] = ZIO
    .foreachPar(brokerIds)(brokerId =>
      ZIO.serviceWithZIO[KafkaAdminClient](_.brokerKafkaVersion(brokerId)).map(brokerId -> _)
    )
    .map(_.toMap)
    .provideLayer(kafkaClientFactory.makeCachedAdminClient(brokerConnectionParams))

  /**
   * The layer is provided before the map, so comparing the fetched per-broker configs runs after
   * the admin-client work completes.
   */
  override def similarConfig(brokerIds: List[NodeId], brokerConnectionParams: BrokerConnectionParams): Task[Boolean] = {
    ZIO
      .serviceWithZIO[KafkaAdminClient](_.brokersConfig(brokerIds))
      .provideLayer(kafkaClientFactory.makeCachedAdminClient(brokerConnectionParams))
      .map(BrokerConfigDiffer.similarConfig)
  }

  override def describeLogs(
      brokerIds: NonEmptySet[NodeId],
      brokerConnectionParams: BrokerConnectionParams
  ): Task[Map[NodeId, Map[LogDirPath, LogDirDescription]]] = ZIO
    .serviceWithZIO[KafkaAdminClient](_.describeLogDirs(brokerIds))
    .provideLayer(kafkaClientFactory.makeCachedAdminClient(brokerConnectionParams))

  /**
   * The set is turned into a list so the same brokersConfig call as similarConfig can be reused.
   */
  override def config(
      brokerIds: NonEmptySet[NodeId],
      brokerConnectionParams: BrokerConnectionParams
  ): Task[Map[NodeId, BrokerConfigs]] =
    ZIO
      .serviceWithZIO[KafkaAdminClient](_.brokersConfig(brokerIds.toList))
      .provideLayer(kafkaClientFactory.makeCachedAdminClient(brokerConnectionParams))

object BrokerServiceLive:
  /**
   * Built straight from the constructor; the resulting layer needs only a KafkaClientFactory.
   */
  val layer: URLayer[KafkaClientFactory, BrokerService] =
    ZLayer.fromFunction(BrokerServiceLive(_))
