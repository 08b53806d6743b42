/*
 * Exposes a Kafka cluster's brokers to a Caliban GraphQL schema as two DTOs: a cluster-level
 * `BrokersDto` and one `BrokerDto` per alive node. `fromCore` only assembles deferred ZIO queries
 * from `BrokerQueries` and `TopicQueries`, and it runs none of them. Caliban runs a query only
 * when a client selects its field, so unselected fields cost nothing. Most queries are wrapped
 * with `errorInfo` so that their failures are reported as `ErrorInfo`.
 */
package io.alrelin.devtools.api.gql.brokers

import caliban.schema.{GenericSchema, Schema}
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.devtools.api.common.model.BrokerConnectionParams
import io.alrelin.devtools.api.gql.ErrorInfo
import io.alrelin.devtools.api.core.brokers.BrokerQueries
import io.alrelin.devtools.api.core.brokers.BrokerQueries.BrokerLogDescription
import io.alrelin.devtools.api.core.model.{BrokerConfigs, Node}
import io.alrelin.devtools.api.core.queries.TopicQueries
import io.alrelin.devtools.api.core.service.{BrokerService, TopicService}
import io.alrelin.devtools.api.common.types.CommonCalibanSchema._
import io.alrelin.devtools.api.common.types.cluster.{DiskUsage, HostName, KafkaClusterId, KafkaVersion, NodeId, Rack, Skew}
import io.alrelin.devtools.api.common.types.primitives.Natural
import io.alrelin.devtools.api.gql.ErrorInfo.ZQueryErrInfoOpts
import zio.query.{RQuery, ZQuery}

/**
 * Plain fields are filled from node metadata when the DTO is built. Each `RQuery` field names only
 * the services its own query needs.
 */
final case class BrokerDto(
    _id: String,
    nodeId: NodeId,
    hostname: HostName,
    listener: String,
    rack: Option[Rack],
    version: RQuery[BrokerService, Option[KafkaVersion]],
    partitions: RQuery[BrokerService with TopicService, Natural],
    partitionsSkew: RQuery[BrokerService with TopicService, Skew],
    leaders: RQuery[BrokerService with TopicService, Natural],
    leadersSkew: RQuery[BrokerService with TopicService, Skew],
    size: RQuery[BrokerService, Option[DiskUsage]],
    replicas: RQuery[TopicService, Natural],
    underReplicatedPartitions: RQuery[TopicService, Natural],
    config: RQuery[BrokerService with PlatformPermissionService, BrokerConfigs],
    logs: RQuery[BrokerService with PlatformPermissionService, List[BrokerLogDescription]]
)

object BrokerDto {
  type Env = BrokerService with TopicService with PlatformPermissionService

  /**
   * Needs no environment (`Any`), so the `logs` field can be derived without its own service
   * requirements.
   */
  given Schema[Any, BrokerLogDescription] = Schema.Auto.derived[BrokerLogDescription]

  /**
   * Deriving through a `GenericSchema[Env]` lets the generated schema accept fields whose queries
   * need any subset of the three services. The wildcard import brings those derivations into scope
   * for `BrokerDto`.
   */
  object customSchema extends GenericSchema[Env]
  import customSchema.auto.*

  given Schema[Env, BrokerDto] = customSchema.Auto.derived[BrokerDto]
}

/**
 * Every field has the error type `ErrorInfo`, so each one needs its core query converted with
 * `errorInfo` before it fits.
 */
final case class BrokersDto(
    similarConfig: ZQuery[BrokerService, ErrorInfo, Boolean],
    clusterId: ZQuery[BrokerService, ErrorInfo, Option[KafkaClusterId]],
    controllerId: ZQuery[BrokerService, ErrorInfo, Option[NodeId]],
    brokerEntities: ZQuery[BrokerService with TopicService, ErrorInfo, List[BrokerDto]]
)

object BrokersDto {
  type Env = BrokerService with TopicService with PlatformPermissionService

  object customSchema extends GenericSchema[Env]
  import customSchema.auto.*

  given Schema[Env, BrokersDto] = customSchema.Auto.derived[BrokersDto]

  /**
   * Returns immediately without touching the cluster. The organization, cluster id and email are
   * only passed on to each broker's `config` and `logs` queries.
   */
  def fromCore(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      email: Email,
      brokerConnectionParams: BrokerConnectionParams
  ): BrokersDto = {
    BrokersDto(
      similarConfig = BrokerQueries.areConfigsSimilar(brokerConnectionParams).errorInfo,
      clusterId = BrokerQueries.clusterId(brokerConnectionParams).errorInfo,
      controllerId = BrokerQueries.controllerId(brokerConnectionParams).map(_.map(_.id)).errorInfo,
      brokerEntities = brokerEntities(organizationId, clusterId, email, brokerConnectionParams).errorInfo
    )
  }

  private def brokerEntities(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      email: Email,
      brokerConnectionParams: BrokerConnectionParams
  ): RQuery[BrokerService with TopicService, List[BrokerDto]] =
    // Fetches the alive nodes once, then builds one DTO per node with a pure map. A node list of
    // length zero yields an empty list.
    for {
      aliveNodes <- BrokerQueries.getNodes(brokerConnectionParams)
      brokers = aliveNodes.map(nodeToBrokerDto(organizationId, clusterId, email, _, brokerConnectionParams))
    } yield brokers

  private def nodeToBrokerDto(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      email: Email,
      node: Node.AliveNode,
      brokerConnectionParams: BrokerConnectionParams
  ): BrokerDto = {
    val brokerId = node.id
    BrokerDto(
      _id = s"${clusterId: ClusterId}.${node.id}",
      nodeId = brokerId,
      hostname = node.host,
      listener = s"${node.host}:${node.port}",
      rack = node.rack,
      version = BrokerQueries.getKafkaVersion(brokerConnectionParams, brokerId).errorInfo,
      partitions = BrokerQueries.partitions(brokerConnectionParams).map(_.get(brokerId).map(_.asReplica).getOrElse(Natural.zero)),
      partitionsSkew = BrokerQueries.skew(brokerId, brokerConnectionParams),
      leaders = BrokerQueries.partitions(brokerConnectionParams).map(_.get(brokerId).map(_.asLeader).getOrElse(Natural.zero)),
      leadersSkew = BrokerQueries.leadersSkew(brokerId, brokerConnectionParams),
      size = BrokerQueries.size(brokerId, brokerConnectionParams).errorInfo,
      replicas = TopicQueries.replicasOfBroker(brokerId, brokerConnectionParams).errorInfo,
      underReplicatedPartitions = TopicQueries.underReplicatedPartitions(brokerId, brokerConnectionParams).errorInfo,
      config = BrokerQueries.config(organizationId, clusterId, email, brokerId, brokerConnectionParams).errorInfo,
      logs = BrokerQueries.logs(organizationId, clusterId, email, brokerId, brokerConnectionParams).errorInfo
    )
  }
}
