/*
 * Exposes the ksqlDB REST endpoints as ZIO server endpoints by giving server logic to the endpoint
 * definitions in `ksqlDBs`, with every handler passing its work to a function of
 * SharedRoutesLogic. Each handler except the WebSocket one goes through `internalApi`, which hands
 * it the calling `ApiCaller.User`. The handler then fixes the organization to
 * `OrganizationId.defaultOrg`, passes `Left(userEmail)` as the caller, and turns the raw server
 * path segment into a `KsqlDBSlug`. `endpoints` gathers them all for mounting.
 */
package io.alrelin.devtools.api.rest.ksqldbs

import eu.timepit.refined.auto.autoUnwrap
import io.alrelin.api.public.ksqlDBs
import io.alrelin.admin.api.common.EndpointImplicitHelpers.*
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.cluster.KsqlDB.KsqlDBSlug
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.admin.api.common.ErrorInfo.NotFound
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.devtools.api.core.adapters.KafkaClientFactory
import io.alrelin.devtools.api.rest.ksqldbs.SharedRoutesLogic._
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.devtools.api.common.model.KsqlDBConnectionParams
import sttp.capabilities.WebSockets
import sttp.capabilities.zio.ZioStreams
import sttp.tapir.ztapir._

object Routes {

  /**
   * Shared environment declared by every endpoint here, so they can be collected in one list and
   * provided together.
   */
  type Env = AuthenticationChecker
    with PlatformPermissionService
    with KafkaClusterService
    with KafkaClientFactory
    with CertificateRepository

  /**
   * Ignores the caller and tests the given connection parameters under the default organization,
   * before any ksqlDB server is registered.
   */
  val checkConnection: ZServerEndpoint[Env, Any] = ksqlDBs.checkConnection.internalApi { (_: ApiCaller.User) =>
    (params: KsqlDBConnectionParams) =>
      logicTestConnection(OrganizationId.defaultOrg, params)
  }

  val listStreams: ZServerEndpoint[Env, Any] = ksqlDBs.listStreams.internalApi { (apiCaller: ApiCaller.User) =>
    {
      case (clusterSlug, ksqldbServer) =>
        val defaultOrg = OrganizationId.defaultOrg

        // `unsafeFrom` converts the server name with no typed error channel. `toSet` drops
        // duplicate streams and the order the logic returned them in.
        logicListStreams(defaultOrg, Left(apiCaller.userEmail), clusterSlug, KsqlDBSlug.unsafeFrom(ksqldbServer))
          .map(_.toSet)
    }
  }

  val listTables: ZServerEndpoint[Env, Any] = ksqlDBs.listTables.internalApi { (apiCaller: ApiCaller.User) =>
    {
      case (clusterSlug, ksqldbServer) =>
        val defaultOrg = OrganizationId.defaultOrg

        logicListTables(defaultOrg, Left(apiCaller.userEmail), clusterSlug, KsqlDBSlug.unsafeFrom(ksqldbServer))
    }
  }

  val listQueries: ZServerEndpoint[Env, Any] = ksqlDBs.listQueries.internalApi { (apiCaller: ApiCaller.User) =>
    {
      case (clusterSlug, ksqldbServer) =>
        val defaultOrg = OrganizationId.defaultOrg

        logicListQueries(defaultOrg, Left(apiCaller.userEmail), clusterSlug, KsqlDBSlug.unsafeFrom(ksqldbServer))
    }
  }

  val describeSource: ZServerEndpoint[Env, Any] = ksqlDBs.describeSource.internalApi { (apiCaller: ApiCaller.User) =>
    {
      case (clusterSlug, ksqldbServer, sourceName) =>
        val defaultOrg = OrganizationId.defaultOrg

        logicDescribeSource(defaultOrg, Left(apiCaller.userEmail), clusterSlug, KsqlDBSlug.unsafeFrom(ksqldbServer), sourceName)
          .someOrFail(NotFound(s"Source $sourceName not found"))
    }
  }

  val explainQuery: ZServerEndpoint[Env, Any] = ksqlDBs.explainQuery.internalApi { (apiCaller: ApiCaller.User) =>
    {
      case (clusterSlug, ksqldbServer, query) =>
        val defaultOrg = OrganizationId.defaultOrg

        logicExplainQuery(defaultOrg, Left(apiCaller.userEmail), clusterSlug, KsqlDBSlug.unsafeFrom(ksqldbServer), query)
          .someOrFail(NotFound(s"Query $query not found"))
    }
  }

  val deleteTable: ZServerEndpoint[Env, Any] = ksqlDBs.deleteTable.internalApi { (apiCaller: ApiCaller.User) =>
    {
      case (clusterSlug, ksqldbServer, sourceName) =>
        val defaultOrg = OrganizationId.defaultOrg

        // Tables and streams share one delete routine. Only the kind string "TABLE" or "STREAM"
        // tells them apart, so it must match the kind of the endpoint.
        logicDeleteSource(defaultOrg, Left(apiCaller.userEmail), clusterSlug, KsqlDBSlug.unsafeFrom(ksqldbServer), sourceName, "TABLE")
    }
  }

  val deleteStream: ZServerEndpoint[Env, Any] = ksqlDBs.deleteStream.internalApi { (apiCaller: ApiCaller.User) =>
    {
      case (clusterSlug, ksqldbServer, sourceName) =>
        val defaultOrg = OrganizationId.defaultOrg

        logicDeleteSource(defaultOrg, Left(apiCaller.userEmail), clusterSlug, KsqlDBSlug.unsafeFrom(ksqldbServer), sourceName, "STREAM")
    }
  }

  val terminateQuery: ZServerEndpoint[Env, Any] = ksqlDBs.terminateQuery.internalApi { (apiCaller: ApiCaller.User) =>
    {
      case (clusterSlug, ksqldbServer, query) =>
        val defaultOrg = OrganizationId.defaultOrg

        logicTerminateQuery(defaultOrg, Left(apiCaller.userEmail), clusterSlug, KsqlDBSlug.unsafeFrom(ksqldbServer), query)
    }
  }

  /**
   * Needs both streaming and WebSocket capabilities, unlike the plain request endpoints declared
   * with `Any`.
   */
  val executeQuery: ZServerEndpoint[Env, ZioStreams with WebSockets] =
    ksqlDBs.executeQuery.internalApi { (apiCaller: ApiCaller.User) =>
      {
        case (clusterSlug, ksqldbServer, query) =>
          val defaultOrg = OrganizationId.defaultOrg

          logicExecuteQuery(defaultOrg, Left(apiCaller.userEmail), clusterSlug, KsqlDBSlug.unsafeFrom(ksqldbServer), query)
      }
    }

  /**
   * Streams its response, so it needs ZioStreams but not WebSockets.
   */
  val executeStatement: ZServerEndpoint[Env, ZioStreams] =
    ksqlDBs.executeStatement.internalApi { (apiCaller: ApiCaller.User) =>
      {
        case (clusterSlug, ksqldbServer, statement) =>
          val defaultOrg = OrganizationId.defaultOrg

          logicExecuteStatement(defaultOrg, Left(apiCaller.userEmail), clusterSlug, KsqlDBSlug.unsafeFrom(ksqldbServer), statement)
      }
    }

  val executeQueryWs: ZServerEndpoint[Env, ZioStreams with WebSockets] =
    // Built with `zServerLogic` instead of `internalApi`: no user is supplied, and no organization
    // or caller is passed to the logic, only the cluster and server.
    ksqlDBs.executeQueryWs.zServerLogic { case (clusterSlug, ksqldbServer) =>
      logicExecuteQueryWs(clusterSlug, KsqlDBSlug.unsafeFrom(ksqldbServer))
    }

  val listServerInfos: ZServerEndpoint[Env, Any] = ksqlDBs.listServerInfos.internalApi {
    (apiCaller: ApiCaller.User) => clusterSlug =>
      // Takes only the cluster slug, so the logic covers the cluster's ksqlDB servers rather than
      // a single named one.
      logicListServerInfos(OrganizationId.defaultOrg, Left(apiCaller.userEmail), clusterSlug)
  }

  val getServerInfos: ZServerEndpoint[Env, Any] = ksqlDBs.getServerInfos.internalApi {
    (apiCaller: ApiCaller.User) => { case (clusterSlug, ksqldbServer) =>
      val defaultOrg = OrganizationId.defaultOrg

      logicGetServerInfos(defaultOrg, Left(apiCaller.userEmail), clusterSlug, KsqlDBSlug.unsafeFrom(ksqldbServer))
    }
  }

  /**
   * The element type carries the widest capability set, ZioStreams with WebSockets. Endpoints
   * declared with fewer capabilities still fit because a server endpoint's capability parameter is
   * contravariant. A new endpoint must be added here to be served.
   */
  val endpoints: List[ZServerEndpoint[Env, ZioStreams with WebSockets]] = List(
    listStreams,
    listTables,
    listQueries,
    describeSource,
    explainQuery,
    deleteTable,
    deleteStream,
    terminateQuery,
    executeQuery,
    executeStatement,
    listServerInfos,
    getServerInfos,
    executeQueryWs,
    checkConnection
  )
}
