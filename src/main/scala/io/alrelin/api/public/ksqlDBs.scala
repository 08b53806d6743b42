/*
 * Declares, as tapir endpoint descriptions with no server logic, the public HTTP API over the
 * ksqlDB servers of a cluster. Every endpoint shares one error output. Most sit under
 * clusters/{clusterSlug}/ksqldbs followed by a server-name segment, so their inputs are tuples
 * that begin with the slug and the server name. The connection check stands outside any cluster.
 * Query results come back either as a raw byte stream or over a WebSocket of JSON frames.
 */
package io.alrelin.api.public

import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.api.public.ModelCodecs.given
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.devtools.api.common.model.KsqlDBConnectionParams
import io.alrelin.devtools.api.core.model.ksqldb.*
import io.circe.Json
import sttp.capabilities.WebSockets
import sttp.capabilities.zio.ZioStreams
import sttp.tapir.*
import sttp.tapir.json.circe.*
import zio.stream.ZStream

/** The ksqlDB servers of a cluster: their streams, tables and queries. */
object ksqlDBs {
  /**
   * Every endpoint here derives from base, so all of them report failures through the same
   * ErrorInfo output.
   */
  private val base    = endpoint.errorOut(ErrorInfo.output)
  private val cluster = base.in("clusters" / path[ClusterSlug]("clusterSlug") / "ksqldbs")
  /**
   * The server name is a plain String segment, so GET /clusters/prod/ksqldbs/main/streams gives
   * the inputs for slug prod and server main.
   */
  private val server  = cluster.in(path[String]("ksqldbServer"))

  val checkConnection: PublicEndpoint[KsqlDBConnectionParams, ErrorInfo, Unit, Any] =
    // This endpoint has no cluster prefix: the connection parameters come entirely from the JSON
    // body, and success returns no body.
    base.post.in("ksqldbs" / "check-connection").in(jsonBody[KsqlDBConnectionParams])

  val listStreams: PublicEndpoint[(ClusterSlug, String), ErrorInfo, Set[Stream], Any] =
    server.get.in("streams").out(jsonBody[Set[Stream]])

  val listTables: PublicEndpoint[(ClusterSlug, String), ErrorInfo, Set[Table], Any] =
    server.get.in("tables").out(jsonBody[Set[Table]])

  val listQueries: PublicEndpoint[(ClusterSlug, String), ErrorInfo, Set[Query], Any] =
    server.get.in("queries").out(jsonBody[Set[Query]])

  val describeSource: PublicEndpoint[(ClusterSlug, String, String), ErrorInfo, SourceDescription, Any] =
    server.get.in("sources" / path[String]("sourceName")).out(jsonBody[SourceDescription])

  val explainQuery: PublicEndpoint[(ClusterSlug, String, String), ErrorInfo, ExplainQuery, Any] =
    server.get.in("queries" / path[String]("queryId") / "explain").out(jsonBody[ExplainQuery])

  val deleteTable: PublicEndpoint[(ClusterSlug, String, String), ErrorInfo, Unit, Any] =
    // Tables and streams are deleted by source name under different path segments, and neither
    // returns a body on success.
    server.delete.in("tables" / path[String]("sourceName"))

  val deleteStream: PublicEndpoint[(ClusterSlug, String, String), ErrorInfo, Unit, Any] =
    server.delete.in("streams" / path[String]("sourceName"))

  val terminateQuery: PublicEndpoint[(ClusterSlug, String, String), ErrorInfo, Unit, Any] =
    // DELETE on the same queryId segment that explainQuery reads terminates that query.
    server.delete.in("queries" / path[String]("queryId"))

  /** The server's answer as it comes: one JSON document per line. */
  val executeQuery: PublicEndpoint[(ClusterSlug, String, KsqlDBQuery), ErrorInfo, ZStream[Any, Throwable, Byte], ZioStreams] =
    // The body has a binary schema with a JSON format, so the bytes are passed through unparsed
    // instead of being decoded into a model.
    server.post.in("query").in(jsonBody[KsqlDBQuery]).out(streamBody(ZioStreams)(Schema.binary, CodecFormat.Json()))

  val executeStatement: PublicEndpoint[(ClusterSlug, String, KsqlDBStatement), ErrorInfo, Unit, Any] =
    server.post.in("statements").in(jsonBody[KsqlDBStatement])

  /** Each frame sent is a query with the caller's token; the frames back are the result rows. */
  val executeQueryWs: PublicEndpoint[
    (ClusterSlug, String),
    ErrorInfo,
    ZStream[Any, Throwable, Json] => ZStream[Any, Throwable, Json],
    ZioStreams & WebSockets
  ] =
    // A GET upgrades to a WebSocket. The handler maps the stream of incoming JSON frames to the
    // outgoing stream, which is why the capabilities add WebSockets to ZioStreams.
    server.get.in("query" / "ws").out(webSocketBody[Json, CodecFormat.Json, Json, CodecFormat.Json](ZioStreams))

  val listServerInfos: PublicEndpoint[ClusterSlug, ErrorInfo, Set[KsqlServerInfo], Any] =
    // Without a server segment, a GET on the cluster prefix lists the info of every server;
    // getServerInfos below adds the segment to get a single server.
    cluster.get.out(jsonBody[Set[KsqlServerInfo]])

  val getServerInfos: PublicEndpoint[(ClusterSlug, String), ErrorInfo, KsqlServerInfo, Any] =
    server.get.out(jsonBody[KsqlServerInfo])
}
