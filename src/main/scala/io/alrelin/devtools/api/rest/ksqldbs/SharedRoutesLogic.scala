/*
 * Shared ZIO logic behind the ksqlDB REST and WebSocket routes: it resolves a cluster and one of
 * its ksqlDB servers by slug, checks the caller's ksqlDB access permission, loads the
 * organization's certificates, then builds a ksqlDB client for that server and runs one operation
 * on it. Most public methods follow the same path, retrieveCluster then callKsqlDBClient, and list
 * and details also map client models to API models through the transform functions. The
 * server-info methods do the lookup and permission check inline instead. Callers identified by an
 * admin token skip permission checks. No state is kept between calls, and every dependency comes
 * from the ZIO environment.
 */
package io.alrelin.devtools.api.rest.ksqldbs

import eu.timepit.refined.types.string.NonEmptyString
import io.circe.derivation.ConfiguredCodec
import io.circe.parser.parse
import io.circe.syntax.EncoderOps
import io.circe.{Codec, Json}
import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.api.common.dtos.AuthToken
import io.alrelin.admin.api.logging.logThrowable
import io.alrelin.admin.domain.models.Certificate
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.core.domain.auth.ApiCaller.Token.AdminToken
import io.alrelin.core.domain.cluster.KsqlDBWithId
import io.alrelin.core.domain.cluster.KsqlDB.{KsqlDBId, KsqlDBSlug}
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug, KafkaServerCaPem}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.platform.PermissionError.MissingPermission
import io.alrelin.core.service.platform.{Check, PlatformPermission, PlatformPermissionService, Resource}
import io.alrelin.devtools.api.common.model.KsqlDBConnectionParams
import io.alrelin.devtools.api.core.adapters.KsqlDBClient.{FieldInfo, QueryDescription}
import io.alrelin.devtools.api.core.adapters.{KafkaClientFactory, KsqlDBClient}
import io.alrelin.devtools.api.core.model.ksqldb._
import io.alrelin.devtools.api.rest.CommonRouteLogic
import nl.altindag.ssl.pem.exception.PemParseException
import zio.stream.{ZPipeline, ZStream}
import zio.{Task, ZIO, ZLayer}

object SharedRoutesLogic {

  /**
   * One WebSocket message: the token authenticates the user, organizationId selects whose cluster
   * and certificates are used, and payload holds the ksql and its properties.
   */
  final case class WsPayload(token: String, organizationId: OrganizationId, payload: KsqlDBQuery)

  /**
   * Derived with the default circe configuration, so JSON keys must match the case class field
   * names exactly.
   */
  implicit val wsCodec: Codec[WsPayload] = ConfiguredCodec.derived[WsPayload](using io.circe.derivation.Configuration.default)

  /**
   * Converts the certificates to CA PEMs, gets a client layer for the server from
   * KafkaClientFactory and runs call with that layer. Failures from building the layer and from
   * the call both reach refineOrDie. HTTP errors with a 4xx status become BadRequest and other
   * statuses become ServerError, so a 404 gives BadRequest and a 503 gives ServerError. A PEM
   * parse failure is always BadRequest. Any other Throwable is not refined and becomes a defect
   * rather than an ErrorInfo.
   */
  private def callKsqlDBClient[R](server: KsqlDBConnectionParams, certs: List[Certificate])(
      call: KsqlDBClient => Task[R]
  ): ZIO[KafkaClientFactory, ErrorInfo, R] = {
    val pems = certs.map(KafkaServerCaPem.fromCert)
    for {
      layer <- ZIO.serviceWith[KafkaClientFactory](_.makeKsqlDBClient(server, pems))
      response <- ZIO.serviceWithZIO[KsqlDBClient](call).provideLayer(layer).refineOrDie {
        // For this exception the client-facing text is the exception's own message.
        case e @ KsqlDBClient.KsqlDBHttpException(statusCode, _) =>
          if (statusCode.isClientError)
            ErrorInfo.BadRequest(e.getMessage)
          else
            ErrorInfo.ServerError(e.getMessage)
        // For this exception the text comes from the decoded response body, not from the exception
        // message.
        case KsqlDBClient.KsqlDBClientException(body, statusCode) =>
          if (statusCode.isClientError)
            ErrorInfo.BadRequest(body.message)
          else
            ErrorInfo.ServerError(body.message)
        case e: PemParseException => ErrorInfo.BadRequest(e.getMessage)
      }
    } yield response
  }

  /**
   * Fails rather than answering false. For an email caller it requires KafkaKsqldbsAccess on this
   * ksqlDB resource, scoped to the cluster id. A missing permission gives Forbidden, and any other
   * permission-service error is logged and reported as a generic ServerError.
   */
  private[rest] def checkPermOnKsqlDBServer(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      ksqlDBId: KsqlDBId,
      entity: Either[Email, AdminToken]
  ): ZIO[PlatformPermissionService, ErrorInfo, Unit] = {
    entity match {
      case Left(email) =>
        Check
          .that(organizationId, email)
          .hasPermissions(Set(PlatformPermission.KafkaKsqldbsAccess))
          .onResource(Resource.KsqlDB(ksqlDBId.toString, Some(clusterId.toString)))
          .hasAllPermissionsOrFail
          .flatMapError {
            case MissingPermission(_) =>
              ZIO.succeed(ErrorInfo.Forbidden(s"Missing permission on ksqlDBs: ${PlatformPermission.KafkaKsqldbsAccess}"))
            case other =>
              logThrowable(ZIO)("Could not check permission", other)
                .as(ErrorInfo.ServerError("Could not check permission"))
          }
      // Admin-token callers are always allowed.
      case Right(_) => ZIO.unit
    }
  }

  /**
   * Boolean form of checkPermOnKsqlDBServer, used to filter servers. Any permission-service error
   * is turned into a defect by orDie, so it never reaches the caller as an ErrorInfo.
   */
  private[rest] def validPermOnKsqlDBServer(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      ksqlDBId: KsqlDBId,
      entity: Either[Email, AdminToken]
  ): ZIO[PlatformPermissionService, ErrorInfo, Boolean] = {
    entity match {
      case Left(email) =>
        Check
          .that(organizationId, email)
          .hasPermissions(Set(PlatformPermission.KafkaKsqldbsAccess))
          .onResource(Resource.KsqlDB(ksqlDBId.toString, Some(clusterId.toString)))
          .hasAllPermissions
          .orDie
      case Right(_) => ZIO.succeed(true)
    }
  }

  /**
   * Runs in a fixed order: find the cluster, load the organization's certificates, find the server
   * by slug (NotFound if absent), then check permission. The certificates are loaded even when the
   * server slug turns out not to exist. It returns every certificate of the organization, not only
   * those tied to this server.
   */
  private def retrieveCluster(
      organizationId: OrganizationId,
      who: Either[Email, AdminToken],
      clusterSlug: ClusterSlug,
      slug: KsqlDBSlug
  ): ZIO[
    PlatformPermissionService & CertificateRepository & KafkaClusterService,
    ErrorInfo,
    (KsqlDBWithId, List[Certificate])
  ] =
    for {
      cluster <- CommonRouteLogic.findCluster(organizationId, who, clusterSlug)
      certs <- ZIO.serviceWithZIO[CertificateRepository](_.findByOrganizationId(organizationId))
      // Wraps the pure lookup so that a missing server fails with NotFound inside the
      // for-comprehension.
      server <- ZIO
        .succeed(cluster.ksqlDBs.find(_.slug == slug))
        .someOrFail(ErrorInfo.NotFound("KsqlDB server not found"))
      _ <- checkPermOnKsqlDBServer(organizationId, cluster.id, server.id, who)
    } yield (server, certs)

  /**
   * Fetches a list through call, maps each element with transform and returns a Set. Elements that
   * are equal after transformation collapse into one, so two identical Query values yield a set of
   * size one.
   */
  private def list[R, V](
      organizationId: OrganizationId,
      who: Either[Email, AdminToken],
      clusterSlug: ClusterSlug,
      slug: KsqlDBSlug
  )(
      call: KsqlDBClient => Task[List[R]],
      transform: R => V
  ): ZIO[
    PlatformPermissionService with CertificateRepository with KafkaClusterService with KafkaClientFactory,
    ErrorInfo,
    Set[V]
  ] =
    for {
      serverAndCerts <- retrieveCluster(organizationId, who, clusterSlug, slug)
      (server, certs) = serverAndCerts
      response <- callKsqlDBClient(KsqlDBConnectionParams.toParams(server), certs)(call).map(_.map(transform))
    } yield response.toSet

  /**
   * Like list, but for a single optional result. A None from the client stays None, and no
   * NotFound is raised here.
   */
  private def details[R, V](
      organizationId: OrganizationId,
      who: Either[Email, AdminToken],
      clusterSlug: ClusterSlug,
      slug: KsqlDBSlug
  )(
      call: KsqlDBClient => Task[Option[R]],
      transform: R => V
  ): ZIO[
    PlatformPermissionService with CertificateRepository with KafkaClusterService with KafkaClientFactory,
    ErrorInfo,
    Option[V]
  ] =
    for {
      serverAndCerts <- retrieveCluster(organizationId, who, clusterSlug, slug)
      (server, certs) = serverAndCerts
      response <- callKsqlDBClient(KsqlDBConnectionParams.toParams(server), certs)(call).map(_.map(transform))
    } yield response

  def logicListStreams(
      organizationId: OrganizationId,
      who: Either[Email, AdminToken],
      clusterSlug: ClusterSlug,
      slug: KsqlDBSlug
  ): ZIO[
    KafkaClusterService with KafkaClientFactory with CertificateRepository with PlatformPermissionService,
    ErrorInfo,
    Set[Stream]
  ] =
    // Uses the extended SHOW so that each SourceDescription carries the read and write query lists
    // and the window type that transformStream counts.
    list(organizationId, who, clusterSlug, slug)(_.showStreamsExtended(), transformStream)

  /**
   * Tests connection params supplied by the caller instead of a stored server. There is no cluster
   * lookup or permission check here, only the organization's certificates. The serverInfo result
   * is discarded, so success means that the call returned without error.
   */
  def logicTestConnection(
      organizationId: OrganizationId,
      params: KsqlDBConnectionParams
  ): ZIO[KafkaClientFactory with CertificateRepository, ErrorInfo, Unit] =
    for {
      certs <- ZIO.serviceWithZIO[CertificateRepository](_.findByOrganizationId(organizationId))
      _ <- callKsqlDBClient(params, certs)(_.serverInfo())
    } yield ()

  def logicListTables(
      organizationId: OrganizationId,
      who: Either[Email, AdminToken],
      clusterSlug: ClusterSlug,
      slug: KsqlDBSlug
  ): ZIO[
    KafkaClusterService with KafkaClientFactory with CertificateRepository with PlatformPermissionService,
    ErrorInfo,
    Set[Table]
  ] =
    // Tables come from the same SourceDescription model as streams and are mapped by
    // transformTable.
    list(organizationId, who, clusterSlug, slug)(_.showTablesExtended(), transformTable)

  def logicListQueries(
      organizationId: OrganizationId,
      who: Either[Email, AdminToken],
      clusterSlug: ClusterSlug,
      slug: KsqlDBSlug
  ): ZIO[
    KafkaClusterService with KafkaClientFactory with CertificateRepository with PlatformPermissionService,
    ErrorInfo,
    Set[Query]
  ] =
    list(organizationId, who, clusterSlug, slug)(_.getQueries(), transformQuery)

  def logicDescribeSource(
      organizationId: OrganizationId,
      who: Either[Email, AdminToken],
      clusterSlug: ClusterSlug,
      ksqldbServer: KsqlDBSlug,
      sourceName: String
  ): ZIO[
    KafkaClusterService with KafkaClientFactory with CertificateRepository with PlatformPermissionService,
    ErrorInfo,
    Option[SourceDescription]
  ] =
    // sourceName is passed to the client unchanged. An unknown source shows up as None if the
    // client reports it that way.
    details(organizationId, who, clusterSlug, ksqldbServer)(_.describeSource(sourceName), transformSource)

  def logicExplainQuery(
      organizationId: OrganizationId,
      who: Either[Email, AdminToken],
      clusterSlug: ClusterSlug,
      ksqldbServer: KsqlDBSlug,
      query: String
  ): ZIO[
    KafkaClusterService with KafkaClientFactory with CertificateRepository with PlatformPermissionService,
    ErrorInfo,
    Option[ExplainQuery]
  ] =
    details(organizationId, who, clusterSlug, ksqldbServer)(_.explainQuery(query), transformExplainQuery)

  /**
   * Both sourceName and sourceType are forwarded verbatim to the client's delete call, and the
   * client's reply is ignored.
   */
  def logicDeleteSource(
      organizationId: OrganizationId,
      who: Either[Email, AdminToken],
      clusterSlug: ClusterSlug,
      ksqldbServer: KsqlDBSlug,
      sourceName: String,
      sourceType: String
  ): ZIO[
    KafkaClusterService with KafkaClientFactory with CertificateRepository with PlatformPermissionService,
    ErrorInfo,
    Unit
  ] =
    for {
      serverAndCerts <- retrieveCluster(organizationId, who, clusterSlug, ksqldbServer)
      (server, certs) = serverAndCerts
      _ <- callKsqlDBClient(KsqlDBConnectionParams.toParams(server), certs)(_.deleteSource(sourceName, sourceType))
    } yield ()

  /**
   * The client returns an Either. A Left message is put into a stream that fails with a
   * RuntimeException, so that error appears only when the stream is consumed, not as an ErrorInfo
   * from this effect. A Right is returned as the raw byte stream.
   */
  def logicExecuteQuery(
      organizationId: OrganizationId,
      who: Either[Email, AdminToken],
      clusterSlug: ClusterSlug,
      ksqldbServer: KsqlDBSlug,
      query: KsqlDBQuery
  ): ZIO[
    KafkaClusterService with KafkaClientFactory with CertificateRepository with PlatformPermissionService,
    ErrorInfo,
    ZStream[Any, Throwable, Byte]
  ] =
    for {
      serverAndCerts <- retrieveCluster(organizationId, who, clusterSlug, ksqldbServer)
      (server, certs) = serverAndCerts
      stream <- callKsqlDBClient(KsqlDBConnectionParams.toParams(server), certs)(
        _.executeQuery(query.ksql, query.properties)
      )
    } yield ZStream.fromZIO(ZIO.fromEither(stream).mapError(msg => new RuntimeException(msg))).flatten

  /**
   * Captures the services once and returns a stream transformer. Each incoming JSON message is
   * decoded, authenticated, resolved (always as an email caller, so always permission-checked) and
   * executed. Its output is followed by an end marker. Because takeUntil stops at the first
   * KsqlRequestEnd, the output stream completes after the first message's results. ErrorInfo
   * failures become a RuntimeException whose text is the title, then ". " and the message when one
   * is present.
   */
  def logicExecuteQueryWs(
      clusterSlug: ClusterSlug,
      ksqldbServer: KsqlDBSlug
  ): ZIO[
    KafkaClusterService
      with KafkaClientFactory
      with CertificateRepository
      with PlatformPermissionService
      with AuthenticationChecker,
    ErrorInfo,
    ZStream[Any, Throwable, Json] => ZStream[Any, Throwable, Json]
  ] =
    for {
      authenticationChecker <- ZIO.service[AuthenticationChecker]
      ksqlDBClientFactory <- ZIO.service[KafkaClientFactory]
      kafkaClusterService <- ZIO.service[KafkaClusterService]
      certificateRepository <- ZIO.service[CertificateRepository]
      permissionClient <- ZIO.service[PlatformPermissionService]
      // The returned function runs outside this effect's environment, so the captured services are
      // rebuilt into a layer and provided to each per-message effect.
      layer = ZLayer.succeed(ksqlDBClientFactory) ++ ZLayer.succeed(kafkaClusterService) ++
        ZLayer.succeed(certificateRepository) ++ ZLayer.succeed(permissionClient)
    } yield { (in: ZStream[Any, Throwable, Json]) =>
      (in.mapZIO { json =>
        (for {
          // A message that does not decode as WsPayload becomes a defect, not the RuntimeException
          // path used for ErrorInfo failures.
          payload <- ZIO.fromEither(json.as[WsPayload]).orDie
          user <- authenticationChecker.checkUser(AuthToken(NonEmptyString.unsafeFrom(payload.token)))
          serverAndCerts <- retrieveCluster(payload.organizationId, Left(user), clusterSlug, ksqldbServer)
            .provideLayer(layer)
          (server, certs) = serverAndCerts
          streamEither <- callKsqlDBClient(KsqlDBConnectionParams.toParams(server), certs)(
            _.executeQuery(payload.payload.ksql, payload.payload.properties)
          ).provideLayer(layer)
          // A Left from the client is sent to the socket as a single result object with an
          // errorMessage field instead of failing the stream.
          stream = streamEither match {
            case Left(error) => ZStream.succeed(KsqlRequestResult(Json.obj("errorMessage" -> error.asJson)))
            case Right(stream) =>
              // The bytes are decoded as UTF-8, split into lines and each line is parsed as JSON.
              // Lines that fail to parse, including empty ones, are silently dropped.
              stream
                .via(ZPipeline.utf8Decode.>>>(ZPipeline.splitLines))
                .flatMap(line =>
                  parse(line) match {
                    case Left(_)      => ZStream.empty
                    case Right(value) => ZStream.succeed(KsqlRequestResult(value))
                  }
                )
          }
        } yield stream ++ ZStream.succeed(KsqlRequestEnd))
          .mapError(error => new RuntimeException(error.title + error.msg.map(msg => s". $msg").getOrElse("")))
      }.flatten.takeUntil {
        // Result lines pass through. takeUntil also emits the end marker itself, and the collect
        // below then removes it.
        case KsqlRequestResult(_) => false
        case KsqlRequestEnd       => true
      }.collect { case KsqlRequestResult(line) => line })
    }

  def logicTerminateQuery(
      organizationId: OrganizationId,
      who: Either[Email, AdminToken],
      clusterSlug: ClusterSlug,
      ksqldbServer: KsqlDBSlug,
      query: String
  ): ZIO[
    KafkaClusterService with KafkaClientFactory with CertificateRepository with PlatformPermissionService,
    ErrorInfo,
    Unit
  ] =
    for {
      serverAndCerts <- retrieveCluster(organizationId, who, clusterSlug, ksqldbServer)
      (server, certs) = serverAndCerts
      _ <- callKsqlDBClient(KsqlDBConnectionParams.toParams(server), certs)(_.terminateQuery(query))
    } yield ()

  def logicExecuteStatement(
      organizationId: OrganizationId,
      who: Either[Email, AdminToken],
      clusterSlug: ClusterSlug,
      ksqldbServer: KsqlDBSlug,
      statement: KsqlDBStatement
  ): ZIO[
    KafkaClusterService with KafkaClientFactory with CertificateRepository with PlatformPermissionService,
    ErrorInfo,
    Unit
  ] =
    for {
      serverAndCerts <- retrieveCluster(organizationId, who, clusterSlug, ksqldbServer)
      (server, certs) = serverAndCerts
      _ <- callKsqlDBClient(KsqlDBConnectionParams.toParams(server), certs)(_.executeStatement(statement.ksql))
    } yield ()

  /**
   * Lists server summaries for every ksqlDB server in the cluster that the caller may access.
   * Servers without permission are dropped silently instead of causing Forbidden. Per server, the
   * four client calls run one after another, and any failure inside them becomes a failure entry,
   * so one unreachable server does not fail the whole list. Errors raised while building a client
   * layer happen outside that catchAll and still fail the whole request.
   */
  def logicListServerInfos(
      organizationId: OrganizationId,
      who: Either[Email, AdminToken],
      clusterSlug: ClusterSlug
  ): ZIO[
    KafkaClusterService with KafkaClientFactory with CertificateRepository with PlatformPermissionService,
    ErrorInfo,
    Set[KsqlServerInfo]
  ] =
    for {
      cluster <- CommonRouteLogic.findCluster(organizationId, who, clusterSlug)
      certs <- ZIO.serviceWithZIO[CertificateRepository](_.findByOrganizationId(organizationId))
      // Permission checks for all servers run in parallel. A permission-service error dies here
      // instead of failing with ErrorInfo.
      ksqldbs <- ZIO.filterPar(cluster.ksqlDBs)(ksqldb =>
        validPermOnKsqlDBServer(organizationId, cluster.id, ksqldb.id, who)
      )
      result <- ZIO
        .foreachPar(ksqldbs)(ksqldb =>
          callKsqlDBClient(KsqlDBConnectionParams.toParams(ksqldb), certs)(client =>
            (for {
              serverInfo <- client.serverInfo()
              streams <- client.getStreams()
              queries <- client.getQueries()
              tables <- client.getTables()
            } yield KsqlServerInfo.success(
              name = ksqldb.name.value,
              slug = ksqldb.slug.value,
              version = serverInfo.version,
              numberOfTables = tables.size,
              numberOfStreams = streams.size,
              numberOfQueries = queries.size
            )).catchAll(throwable => ZIO.succeed(KsqlServerInfo.failure(ksqldb.name.value, ksqldb.slug.value, throwable.getMessage)))
          )
        )
    } yield result

  def logicGetServerInfos(
      organizationId: OrganizationId,
      who: Either[Email, AdminToken],
      clusterSlug: ClusterSlug,
      ksqldbServer: KsqlDBSlug
  ): ZIO[
    KafkaClusterService with KafkaClientFactory with CertificateRepository with PlatformPermissionService,
    ErrorInfo,
    KsqlServerInfo
  ] =
    for {
      cluster <- CommonRouteLogic.findCluster(organizationId, who, clusterSlug)
      certs <- ZIO.serviceWithZIO[CertificateRepository](_.findByOrganizationId(organizationId))
      ksqldb <- ZIO
        .fromOption(cluster.ksqlDBs.find(_.slug == ksqldbServer))
        .orElseFail(ErrorInfo.NotFound(s"KsqlDB server ${ksqldbServer.value} not found"))
      _ <- checkPermOnKsqlDBServer(organizationId, cluster.id, ksqldb.id, who)
      // Unlike the listing method, a missing permission here fails with Forbidden. A failure of
      // the client calls still yields a failure summary instead of an error.
      result <- callKsqlDBClient(KsqlDBConnectionParams.toParams(ksqldb), certs)(client =>
        (for {
          serverInfo <- client.serverInfo()
          streams <- client.getStreams()
          queries <- client.getQueries()
          tables <- client.getTables()
        } yield KsqlServerInfo.success(
          name = ksqldb.name.value,
          slug = ksqldb.slug.value,
          version = serverInfo.version,
          numberOfTables = tables.size,
          numberOfStreams = streams.size,
          numberOfQueries = queries.size
        )).catchAll(throwable => ZIO.succeed(KsqlServerInfo.failure(ksqldb.name.value, ksqldb.slug.value, throwable.getMessage)))
      )
    } yield result

  /**
   * Marks each element of a WebSocket query stream as either a result line or the end of one
   * message's results. It is used only inside logicExecuteQueryWs.
   */
  sealed trait QueryStreamLine

  final case class KsqlRequestResult(line: Json) extends QueryStreamLine

  case object KsqlRequestEnd extends QueryStreamLine

  //
  //    Transformation of KsqlDBClient models to Shared Models
  //      These shared models are the ones used in the API
  //

  private def transformQuery(query: KsqlDBClient.QueryInfo) = Query(
    queryString = query.queryString,
    sinks = query.sinks,
    sinkKafkaTopics = query.sinkKafkaTopics,
    id = query.id,
    statusCount = query.statusCount,
    queryType = query.queryType,
    state = query.state
  )

  /**
   * readQueries and writeQueries become counts, and windowed is true exactly when a window type is
   * present. transformTable maps the same fields in the same way.
   */
  private def transformStream(detail: KsqlDBClient.SourceDescription) = Stream(
    name = detail.name,
    topic = detail.topic,
    keyFormat = detail.keyFormat,
    valueFormat = detail.valueFormat,
    readQueries = detail.readQueries.size,
    writeQueries = detail.writeQueries.size,
    windowed = detail.windowType.isDefined
  )

  private def transformTable(detail: KsqlDBClient.SourceDescription) = Table(
    name = detail.name,
    topic = detail.topic,
    keyFormat = detail.keyFormat,
    valueFormat = detail.valueFormat,
    readQueries = detail.readQueries.size,
    writeQueries = detail.writeQueries.size,
    windowed = detail.windowType.isDefined
  )

  /**
   * The nested field schemas are flattened into API Field values by transformFieldsTailRec. All
   * other fields are copied unchanged.
   */
  private def transformExplainQuery(explainQuery: QueryDescription): ExplainQuery =
    ExplainQuery(
      statementText = explainQuery.statementText,
      sources = explainQuery.sources,
      sinks = explainQuery.sinks,
      topology = explainQuery.topology,
      executionPlan = explainQuery.executionPlan,
      state = explainQuery.state,
      windowType = explainQuery.windowType,
      fields = transformFieldsTailRec(explainQuery.fields, List.empty)
    )

  /**
   * Walks the fields in order and appends each converted Field to acc, so the output order matches
   * the input. A schema with sub-fields is converted by a separate call with a fresh accumulator.
   * Only the call that moves along the list is in tail position, and nesting depth adds stack
   * frames. Example: [a: INT, b: STRUCT{c: STRING}] becomes [Field(a, INT, None), Field(b, STRUCT,
   * Some([Field(c, STRING, None)]))].
   */
  private def transformFieldsTailRec(fields: List[FieldInfo], acc: List[Field]): List[Field] = {
    fields match {
      case Nil => acc
      case head :: tail =>
        head.schema.fields match
          // A schema without sub-fields gives subFields None, not an empty list.
          case None =>
            transformFieldsTailRec(
              tail,
              acc :+ Field(name = head.name, `type` = head.schema.`type`, subFields = None)
            )
          case Some(value) =>
            transformFieldsTailRec(
              tail,
              acc :+ Field(
                name = head.name,
                `type` = head.schema.`type`,
                subFields = Some(transformFieldsTailRec(value, List.empty))
              )
            )
    }
  }

  /**
   * statistics maps each cluster statistic's name to its value, then adds last-message, the
   * largest timestamp as a Double. Because the right side of ++ wins, a statistic already named
   * last-message is replaced. Example: (rate, 2.0, t=100) and (total, 50, t=120) give {rate: 2.0,
   * total: 50, last-message: 120.0}. With no statistics the map is empty.
   */
  private def transformSource(source: KsqlDBClient.SourceDescription): SourceDescription = SourceDescription(
    name = source.name,
    windowType = source.windowType,
    topic = source.topic,
    `type` = source.`type`,
    keyFormat = source.keyFormat,
    valueFormat = source.valueFormat,
    sourceConstraints = source.sourceConstraints,
    statement = source.statement,
    statistics = source.clusterStatistics
      .map(s => s.name -> s.value)
      .toMap ++ source.clusterStatistics
      .maxByOption(_.timestamp)
      .map(s => "last-message" -> s.timestamp.toDouble),
    readQueries = source.readQueries.size,
    writeQueries = source.writeQueries.size,
    fields = transformFieldsTailRec(source.fields, List.empty)
  )
}
