/*
 * Connects each ksqlDB endpoint definition from the public API to the shared handler logic, using
 * token-based authentication through publicApi. Every handler takes the organization id from the
 * token and passes the token itself as Right(token) for who. It also turns the raw ksqlDB server
 * path string into a KsqlDBSlug with unsafeFrom before calling the matching logic function.
 * Describe and explain turn an absent result into a NotFound error. All twelve server endpoints
 * are then gathered into one list.
 */
package io.alrelin.devtools.api.rest.ksqldbs

import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.admin.api.common.SegmentInterceptorService
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.api.public.ksqlDBs
import io.alrelin.admin.api.common.EndpointImplicitHelpers.*
import io.alrelin.core.domain.cluster.KsqlDB.KsqlDBSlug
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.devtools.api.core.adapters.KafkaClientFactory
import io.alrelin.devtools.api.rest.ksqldbs.SharedRoutesLogic._
import sttp.capabilities.zio.ZioStreams
import sttp.tapir.ztapir.ZServerEndpoint

object PublicApiRoutes {

  /**
   * Intersection of every service the handlers below need. The server must provide all of them in
   * the ZIO environment before any endpoint can run.
   */
  type Env = AuthenticationChecker & PlatformPermissionService & KafkaClusterService & KafkaClientFactory &
    CertificateRepository & SegmentInterceptorService

  val listStreams: ZServerEndpoint[Env, ZioStreams] = ksqlDBs.listStreams
    .publicApi(token => { case (clusterSlug, ksqldbServer) =>
      logicListStreams(
        organizationId = token.organizationId,
        who = Right(token),
        clusterSlug = clusterSlug,
        slug = KsqlDBSlug.unsafeFrom(ksqldbServer)
      )
    })

  val listTables: ZServerEndpoint[Env, ZioStreams] = ksqlDBs.listTables
    .publicApi(token => { case (clusterSlug, ksqldbServer) =>
      logicListTables(
        organizationId = token.organizationId,
        who = Right(token),
        clusterSlug = clusterSlug,
        slug = KsqlDBSlug.unsafeFrom(ksqldbServer)
      )
    })

  val listQueries: ZServerEndpoint[Env, ZioStreams] = ksqlDBs.listQueries
    .publicApi(token => { case (clusterSlug, ksqldbServer) =>
      logicListQueries(
        organizationId = token.organizationId,
        who = Right(token),
        clusterSlug = clusterSlug,
        slug = KsqlDBSlug.unsafeFrom(ksqldbServer)
      )
    })

  /**
   * The shared logic yields an optional description, so this endpoint adds the step that maps
   * absence to an error.
   */
  val describeSource: ZServerEndpoint[Env, ZioStreams] = ksqlDBs.describeSource
    .publicApi(token => { case (clusterSlug, ksqldbServer, sourceName) =>
      logicDescribeSource(
        organizationId = token.organizationId,
        who = Right(token),
        clusterSlug = clusterSlug,
        ksqldbServer = KsqlDBSlug.unsafeFrom(ksqldbServer),
        sourceName = sourceName
      ).someOrFail(ErrorInfo.NotFound(s"Source $sourceName not found"))
    })

  val explainQuery: ZServerEndpoint[Env, ZioStreams] = ksqlDBs.explainQuery
    .publicApi(token => { case (clusterSlug, ksqldbServer, query) =>
      logicExplainQuery(
        organizationId = token.organizationId,
        who = Right(token),
        clusterSlug = clusterSlug,
        ksqldbServer = KsqlDBSlug.unsafeFrom(ksqldbServer),
        query = query
      ).someOrFail(ErrorInfo.NotFound(s"Query $query not found"))
    })

  val deleteTable: ZServerEndpoint[Env, ZioStreams] = ksqlDBs.deleteTable
    .publicApi(token => { case (clusterSlug, ksqldbServer, sourceName) =>
      logicDeleteSource(
        organizationId = token.organizationId,
        who = Right(token),
        clusterSlug = clusterSlug,
        ksqldbServer = KsqlDBSlug.unsafeFrom(ksqldbServer),
        sourceName = sourceName,
        sourceType = "TABLE"
      )
    })

  val deleteStream: ZServerEndpoint[Env, ZioStreams] = ksqlDBs.deleteStream
    .publicApi(token => { case (clusterSlug, ksqldbServer, sourceName) =>
      logicDeleteSource(
        organizationId = token.organizationId,
        who = Right(token),
        clusterSlug = clusterSlug,
        ksqldbServer = KsqlDBSlug.unsafeFrom(ksqldbServer),
        sourceName = sourceName,
        sourceType = "STREAM"
      )
    })

  /**
   * The logic result is returned unchanged, so a missing query has no NotFound mapping here.
   */
  val terminateQuery: ZServerEndpoint[Env, ZioStreams] = ksqlDBs.terminateQuery
    .publicApi(token => { case (clusterSlug, ksqldbServer, query) =>
      logicTerminateQuery(
        organizationId = token.organizationId,
        who = Right(token),
        clusterSlug = clusterSlug,
        ksqldbServer = KsqlDBSlug.unsafeFrom(ksqldbServer),
        query = query
      )
    })

  val executeQuery: ZServerEndpoint[Env, ZioStreams] = ksqlDBs.executeQuery
    .publicApi(token => { case (clusterSlug, ksqldbServer, query) =>
      logicExecuteQuery(
        organizationId = token.organizationId,
        who = Right(token),
        clusterSlug = clusterSlug,
        ksqldbServer = KsqlDBSlug.unsafeFrom(ksqldbServer),
        query = query
      )
    })

  /**
   * Declares Any instead of ZioStreams because it needs no streaming capability.
   */
  val executeStatement: ZServerEndpoint[Env, Any] = ksqlDBs.executeStatement
    .publicApi(token => { case (clusterSlug, ksqldbServer, statement) =>
      logicExecuteStatement(
        organizationId = token.organizationId,
        who = Right(token),
        clusterSlug = clusterSlug,
        ksqldbServer = KsqlDBSlug.unsafeFrom(ksqldbServer),
        statement = statement
      )
    })

  /**
   * This endpoint has a single path input, the cluster slug, so it takes a plain function rather
   * than a tuple pattern.
   */
  val listServerInfos: ZServerEndpoint[Env, Any] = ksqlDBs.listServerInfos
    .publicApi(token =>
      clusterSlug =>
        logicListServerInfos(
          organizationId = token.organizationId,
          who = Right(token),
          clusterSlug = clusterSlug
        )
    )

  val getServerInfos: ZServerEndpoint[Env, Any] = ksqlDBs.getServerInfos
    .publicApi(token => { case (clusterSlug, ksqldbServer) =>
      logicGetServerInfos(
        organizationId = token.organizationId,
        who = Right(token),
        clusterSlug = clusterSlug,
        ksqldbServer = KsqlDBSlug.unsafeFrom(ksqldbServer)
      )
    })

  /**
   * Collects all twelve endpoints. Those typed with Any still fit this ZioStreams list because
   * tapir's capability type parameter is contravariant.
   */
  val endpoints: List[ZServerEndpoint[Env, ZioStreams]] = List(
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
    getServerInfos
  )

}
