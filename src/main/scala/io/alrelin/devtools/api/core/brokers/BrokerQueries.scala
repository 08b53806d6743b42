/*
 * Exposes read-only broker facts (versions, logs, disk usage, configs, partition spread, cluster
 * and controller ids) as ZIO Query values. Each public method builds a case class from Requests
 * and runs it through the matching DataSource in Datasources, and most of those delegate to
 * BrokerService. Composite queries first fetch the alive nodes or all topics, then pass that
 * result into a second request that narrows it to one broker. Queries gated by the platform run a
 * KafkaClustersConnect check on the cluster before producing data. Lookups that miss fail with
 * BrokerLogsNotFound, BrokerConfigurationNotFound or ShouldNeverHappenError.
 */
package io.alrelin.devtools.api.core.brokers

import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.platform.{Check, PlatformPermission, PlatformPermissionService, Resource}
import io.alrelin.devtools.api.common.exceptions.ShouldNeverHappenError
import io.alrelin.devtools.api.common.model.BrokerConnectionParams
import io.alrelin.devtools.api.common.types.cluster.*
import io.alrelin.devtools.api.common.types.primitives.LongNatural
import io.alrelin.devtools.api.core.model.*
import io.alrelin.devtools.api.core.queries.TopicQueries
import io.alrelin.devtools.api.core.service.{BrokerService, TopicService}
import zio.*
import zio.prelude.{NonEmptyList, NonEmptySet}
import zio.query.{DataSource, Request, RQuery, ZQuery}
object BrokerQueries {
  /**
   * One row per replica hosted in a broker log directory; Datasources.logs builds these by
   * flattening the nested LogDirDescription map.
   */
  final case class BrokerLogDescription(
      path: LogDirPath,
      topic: TopicName,
      partition: PartitionId,
      offsetLag: LongNatural,
      size: DiskUsage
  )

  /**
   * Raised by the logs data source when the requested broker id is absent from the map of
   * described logs, for example because it was not among the alive nodes.
   */
  final case class BrokerLogsNotFound(brokerId: NodeId)
      extends DevtoolsError(PublicErrorMessage("Broker logs not found", s"Logs not found for broker $brokerId"))

  /**
   * Raised by the configs data source when the map returned by BrokerService.config has no entry
   * for the requested broker.
   */
  final case class BrokerConfigurationNotFound(brokerId: NodeId)
      extends DevtoolsError(
        PublicErrorMessage("Broker configuration not found", s"Configuration not found for broker $brokerId")
      )

  /**
   * Each data source serves exactly one request type from Requests; the string passed to
   * fromFunctionZIO or fromFunction is the data source's identifier.
   */
  private object Datasources {
    val allLogs: DataSource[BrokerService, Requests.DescribeBrokerLogs] =
      DataSource.fromFunctionZIO("all-logs") { request =>
        ZIO
          .serviceWithZIO[BrokerService](
            _.describeLogs(request.nodes, request.brokerConnectionParams)
          )
      }

    val areConfigsSimilar: DataSource[BrokerService, Requests.AreConfigsSimilar] =
      DataSource.fromFunctionZIO("are-configs-similar") { request =>
        ZIO
          .serviceWithZIO[BrokerService](
            _.similarConfig(
              request.brokers,
              request.brokerConnectionParams
            )
          )
      }

    /**
     * Calls no service: it picks the broker from the versions map carried in the request. A
     * missing key fails, but a key mapped to None succeeds with None, so {1 -> None} asked for
     * broker 1 gives None while asked for broker 2 it fails.
     */
    val brokerVersion: DataSource[Any, Requests.GetBrokerVersion] =
      DataSource.fromFunctionZIO("broker-version") { request =>
        ZIO
          .succeed(request.versions.get(request.brokerId))
          .someOrFail(ShouldNeverHappenError(s"No kafka version find for node: ${request.brokerId}"))
      }

    val brokersVersion: DataSource[BrokerService, Requests.GetBrokersVersion] =
      DataSource.fromFunctionZIO("brokers-version") { request =>
        ZIO
          .serviceWithZIO[BrokerService](
            _.getBrokersVersion(
              request.brokerIds,
              request.brokerConnectionParams
            )
          )
      }

    val cluster: DataSource[BrokerService, Requests.GetClusterId] =
      DataSource.fromFunctionZIO("cluster-id") { request =>
        ZIO
          .serviceWithZIO[BrokerService](
            _.getClusterId(request.brokerConnectionParams)
          )
      }

    /**
     * Asks the service for a one-element set and then extracts that same id from the returned map,
     * turning a missing entry into a typed error.
     */
    val configs: DataSource[BrokerService with PlatformPermissionService, Requests.GetConfig] =
      DataSource.fromFunctionZIO("configs") { request =>
        ZIO
          .serviceWithZIO[BrokerService](
            _.config(
              NonEmptySet(request.brokerId),
              request.brokerConnectionParams
            )
          )
          .map(_.get(request.brokerId))
          .someOrFail(BrokerConfigurationNotFound(request.brokerId))
      }

    val controller: DataSource[BrokerService, Requests.GetControllerId]                         =
      DataSource.fromFunctionZIO("controller-id") { request =>
        ZIO
          .serviceWithZIO[BrokerService](_.getController(request.brokerConnectionParams))
      }
    val nodes: DataSource[BrokerService, Requests.GetNodes]                                     =
      DataSource.fromFunctionZIO("nodes") { request =>
        ZIO
          .serviceWithZIO[BrokerService](_.getNodes(request.brokerConnectionParams))
      }
    /**
     * Pure counting with fromFunction, so this source cannot fail and needs no environment.
     */
    val partitions: DataSource[Any, Requests.GetPartitionsByBroker]                             =
      DataSource.fromFunction("partitions-by-broker") { request =>
        BrokerService.partitionsCountByBroker(request.partitions)
      }
    /**
     * Succeeds only if the user, identified by organization and email, holds KafkaClustersConnect
     * on the cluster resource, keyed by the cluster id's string form; otherwise the whole query
     * fails.
     */
    val checkBrokerReadConfigPermission: DataSource[PlatformPermissionService, Requests.CheckBrokerReadConfigPermission] =
      DataSource.fromFunctionZIO("checkBrokerReadConfigPermission") { request =>
        Check
          .that(request.organizationId, request.email)
          .hasPermission(PlatformPermission.KafkaClustersConnect)
          .onResource(Resource.Cluster(request.clusterId.toString))
          .hasAllPermissionsOrFail
      }
    /**
     * Flattens directory -> replica maps into a list; a broker with two directories holding 3 and
     * 2 replicas yields 5 rows, each tagged with its directory path.
     */
    val logs: DataSource[PlatformPermissionService, Requests.GetLogs]                           =
      DataSource.fromFunctionZIO("logs") { request =>
        ZIO
          .succeed(request.allLogs.get(request.brokerId))
          .someOrFail(BrokerLogsNotFound(request.brokerId))
          .map(allLogs =>
            allLogs
              .flatMap { case (logDirPath, logDirDescription) =>
                logDirDescription.replicaInfos.map { case (topicPartition, replicaInfo) =>
                  BrokerLogDescription(
                    logDirPath,
                    topicPartition.topic,
                    topicPartition.partition,
                    replicaInfo.offsetLag,
                    replicaInfo.size
                  )
                }
              }
              .toList
          )
      }

    /**
     * Sums the size of every replica across all of the broker's directories, starting from
     * DiskUsage.zero. It gives None when the broker is not in the map and Some(zero) when it is
     * present but hosts no replicas.
     */
    val size: DataSource[Any, Requests.GetSize] =
      DataSource.fromFunction("size") { request =>
        request.logs
          .get(request.brokerId)
          .map(
            _.values
              .flatMap(_.replicaInfos)
              .map(_._2.size)
              .foldLeft(DiskUsage.zero)(DiskUsage.plus)
          )
      }
  }

  /**
   * The type parameters of each Request fix the error and success types its data source must
   * produce; being case classes, requests with equal fields compare equal.
   */
  private object Requests {
    final case class DescribeBrokerLogs(
        nodes: NonEmptySet[NodeId],
        brokerConnectionParams: BrokerConnectionParams
    ) extends Request[Throwable, Map[NodeId, Map[LogDirPath, LogDirDescription]]]

    /**
     * Carries the full versions map rather than a connection, so the lookup runs locally after
     * getKafkaVersions has fetched the map.
     */
    final case class GetBrokerVersion(
        brokerId: NodeId,
        versions: Map[NodeId, Option[KafkaVersion]]
    ) extends Request[ShouldNeverHappenError, Option[KafkaVersion]]

    final case class GetBrokersVersion(
        brokerIds: NonEmptySet[NodeId],
        brokerConnectionParams: BrokerConnectionParams
    ) extends Request[Throwable, Map[NodeId, Option[KafkaVersion]]]

    final case class GetClusterId(brokerConnectionParams: BrokerConnectionParams) extends Request[Throwable, Option[KafkaClusterId]]
    final case class GetConfig(brokerId: NodeId, brokerConnectionParams: BrokerConnectionParams)
        extends Request[Throwable, BrokerConfigs]
    final case class GetControllerId(brokerConnectionParams: BrokerConnectionParams) extends Request[Throwable, Option[Node.AliveNode]]

    final case class CheckBrokerReadConfigPermission(organizationId: OrganizationId, clusterId: ClusterId, email: Email)
        extends Request[Throwable, Unit]

    /**
     * Like GetBrokerVersion, the pre-fetched logs travel inside the request, so the data source
     * only filters and reshapes them.
     */
    final case class GetLogs(brokerId: NodeId, allLogs: Map[NodeId, Map[LogDirPath, LogDirDescription]])
        extends Request[BrokerLogsNotFound, List[BrokerLogDescription]]
    final case class GetNodes(brokerConnectionParams: BrokerConnectionParams) extends Request[Throwable, List[Node.AliveNode]]
    final case class GetSize(logs: Map[NodeId, Map[LogDirPath, LogDirDescription]], brokerId: NodeId) extends Request[Nothing, Option[DiskUsage]]
    final case class GetPartitionsByBroker(partitions: List[Partition])
        extends Request[Nothing, Map[NodeId, BrokerPartitionCount]]
    final case class AreConfigsSimilar(brokers: List[NodeId], brokerConnectionParams: BrokerConnectionParams)
        extends Request[Throwable, Boolean]
  }

  /**
   * Flattens every partition of every topic into one list, then counts them per broker; both skew
   * methods derive from this map.
   */
  def partitions(
      brokerConnectionParams: BrokerConnectionParams
  ): ZQuery[TopicService, Throwable, Map[NodeId, BrokerPartitionCount]] = for {
    topics <- TopicQueries.allTopics(brokerConnectionParams)
    result <- ZQuery.fromRequest(
                Requests.GetPartitionsByBroker(topics.flatMap(topic => NonEmptyList.toCons(topic.partitions)))
              )(Datasources.partitions)
  } yield result
  /**
   * Skew of one broker, computed by Broker.skew over the per-broker partition counts.
   */
  def skew(
      brokerId: NodeId,
      brokerConnectionParams: BrokerConnectionParams
  ): ZQuery[BrokerService & TopicService, Throwable, Skew] =
    partitions(brokerConnectionParams).map(Broker.skew(brokerId, _))
  /**
   * Same input as skew, but measured through Broker.leadersSkew.
   */
  def leadersSkew(
      brokerId: NodeId,
      brokerConnectionParams: BrokerConnectionParams
  ): ZQuery[BrokerService & TopicService, Throwable, Skew] =
    partitions(brokerConnectionParams).map(Broker.leadersSkew(brokerId, _))

  def getNodes(
      brokerConnectionParams: BrokerConnectionParams
  ): RQuery[BrokerService, List[Node.AliveNode]] = ZQuery.fromRequest(
    Requests.GetNodes(brokerConnectionParams = brokerConnectionParams)
  )(Datasources.nodes)

  /**
   * NonEmptySet is required by GetBrokersVersion, so when no alive node is reported the query
   * returns an empty map without calling the service.
   */
  def getKafkaVersions(
      brokerConnectionParams: BrokerConnectionParams
  ): RQuery[BrokerService, Map[NodeId, Option[KafkaVersion]]] =
    for {
      aliveNodes   <- getNodes(brokerConnectionParams)
      kafkaVersions: Map[NodeId, Option[KafkaVersion]] <- NonEmptySet.fromIterableOption(aliveNodes.map(alive => alive.id)) match {
        case None      => ZQuery.succeed(Map.empty)
        case Some(ids) =>
          ZQuery.fromRequest(
            Requests
              .GetBrokersVersion(brokerConnectionParams = brokerConnectionParams, brokerIds = ids)
          )(Datasources.brokersVersion)
      }
    } yield kafkaVersions

  /**
   * Fetches versions for all alive nodes, then selects one; a broker not among the alive nodes
   * fails with ShouldNeverHappenError rather than returning None.
   */
  def getKafkaVersion(
      brokerConnectionParams: BrokerConnectionParams,
      brokerId: NodeId
  ): RQuery[BrokerService, Option[KafkaVersion]] = for {
    kafkaVersions <- getKafkaVersions(brokerConnectionParams)
    kafkaVersion  <- ZQuery.fromRequest(
                       Requests
                         .GetBrokerVersion(brokerId = brokerId, versions = kafkaVersions)
                     )(Datasources.brokerVersion)
  } yield kafkaVersion

  /**
   * Describes logs for all alive nodes in one request; an empty node list short-circuits to an
   * empty map, as in getKafkaVersions.
   */
  def logs(
      brokerConnectionParams: BrokerConnectionParams
  ): RQuery[BrokerService, Map[NodeId, Map[LogDirPath, LogDirDescription]]] = for {
    aliveNodes <- getNodes(brokerConnectionParams)
    logs       <- NonEmptySet.fromIterableOption(aliveNodes.map(_.id)) match {
                    case None        => ZQuery.succeed(Map.empty)
                    case Some(nodes) =>
                      ZQuery.fromRequest(
                        Requests.DescribeBrokerLogs(nodes = nodes, brokerConnectionParams = brokerConnectionParams)
                      )(Datasources.allLogs)
                  }
  } yield logs

  /**
   * Disk usage of one broker derived from the logs of every alive node; see Datasources.size for
   * the None and zero cases.
   */
  def size(
      brokerId: NodeId,
      brokerConnectionParams: BrokerConnectionParams
  ): RQuery[BrokerService, Option[DiskUsage]] = for {
    logs <- logs(brokerConnectionParams)
    size <- ZQuery.fromRequest(
              Requests.GetSize(logs = logs, brokerId = brokerId)
            )(Datasources.size)
  } yield size

  /**
   * Steps run in sequence: logs are described first, then the permission check, and only then the
   * per-broker rows are extracted, so no rows are returned to a user who fails the check.
   */
  def logs(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      email: Email,
      brokerId: NodeId,
      brokerConnectionParams: BrokerConnectionParams
  ): RQuery[BrokerService & PlatformPermissionService, List[BrokerLogDescription]] = for {
    allLogs <- logs(brokerConnectionParams)
    _       <-
      ZQuery.fromRequest(Requests.CheckBrokerReadConfigPermission(organizationId = organizationId, clusterId = clusterId, email = email))(
        Datasources.checkBrokerReadConfigPermission
      )
    logs    <- ZQuery.fromRequest(Requests.GetLogs(brokerId, allLogs))(Datasources.logs)
  } yield logs

  /**
   * *> runs the permission check first and discards its Unit; the configuration request is issued
   * only if the check succeeds.
   */
  def config(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      email: Email,
      brokerId: NodeId,
      brokerConnectionParams: BrokerConnectionParams
  ): RQuery[BrokerService with PlatformPermissionService, BrokerConfigs] =
    ZQuery.fromRequest(Requests.CheckBrokerReadConfigPermission(organizationId = organizationId, clusterId = clusterId, email = email))(
      Datasources.checkBrokerReadConfigPermission
    ) *>
      ZQuery
        .fromRequest(
          Requests
            .GetConfig(brokerId = brokerId, brokerConnectionParams = brokerConnectionParams)
        )(Datasources.configs)

  /**
   * Passes the ids of all alive nodes, in list form and possibly empty, to
   * BrokerService.similarConfig, which decides whether their configurations match.
   */
  def areConfigsSimilar(brokerConnectionParams: BrokerConnectionParams): RQuery[BrokerService, Boolean] = for {
    brokers   <- getNodes(brokerConnectionParams)
    isSimilar <- ZQuery.fromRequest(
                   Requests.AreConfigsSimilar(brokers = brokers.map(_.id), brokerConnectionParams = brokerConnectionParams)
                 )(Datasources.areConfigsSimilar)
  } yield isSimilar

  /**
   * Thin wrapper: the cluster id comes straight from BrokerService and may be None.
   */
  def clusterId(brokerConnectionParams: BrokerConnectionParams): RQuery[BrokerService, Option[KafkaClusterId]]   = ZQuery.fromRequest(
    Requests
      .GetClusterId(brokerConnectionParams = brokerConnectionParams)
  )(
    Datasources.cluster
  )
  /**
   * Thin wrapper returning the current controller node as reported by BrokerService, or None.
   */
  def controllerId(brokerConnectionParams: BrokerConnectionParams): RQuery[BrokerService, Option[Node.AliveNode]] = ZQuery.fromRequest(
    Requests
      .GetControllerId(brokerConnectionParams = brokerConnectionParams)
  )(
    Datasources.controller
  )

}
