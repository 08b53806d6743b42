/*
 * Starts the API server. `run` first applies schema.sql to the admin database, then serves, and
 * any failure in the first step stops startup before serving. Both steps get their dependencies
 * from the one `provide` list, from which ZIO builds the layer graph. `serve` reads the port,
 * gathers the GraphQL, internal REST and public REST endpoints, and hands them to one zio-http
 * interpreter. GRAPHQL_INTROSPECTION and METRICS_INTERVAL are read from the environment here; the
 * other settings come from their own layers.
 */
package io.alrelin.devtools.api

import io.alrelin.admin.api.common.SegmentInterceptorService
import io.alrelin.admin.api.common.adapters.PostgresAuthenticationChecker
import io.alrelin.admin.license.LicenseStatus
import io.alrelin.admin.repository.postgres.{PostgresCertificateRepository, PostgresKafkaClusterRepository}
import io.alrelin.admin.service.{CertificateServiceLive, KafkaClusterServiceLive}
import io.alrelin.admin.service.postgres.PostgresGroupService
import io.alrelin.audit.service.PostgresAuditLogService
import io.alrelin.config.Environment
import io.alrelin.config.input.ConsoleConfig
import io.alrelin.consumer.kafka.filter.js.service.PredicateJsRunner
import io.alrelin.core.service.platform.PostgresPlatformPermissionService
import io.alrelin.database.schemas.{AdminDataSource, ConsoleDataSource}
import io.alrelin.datamasking.service.PolicyService
import io.alrelin.devtools.api.aiven.service.AivenRestClientService
import io.alrelin.devtools.api.common.types.common.EnableGraphQLIntrospection
import io.alrelin.devtools.api.config.ServerConfig
import io.alrelin.devtools.api.confluent.service.ConfluentClusterService
import io.alrelin.devtools.api.core.adapters.KafkaClientFactoryLive
import io.alrelin.devtools.api.core.adapters.apiversion.KafkaVersionReferenceLive
import io.alrelin.devtools.api.core.config.KafkaClientFactoryConfig
import io.alrelin.devtools.api.core.service.*
import io.alrelin.devtools.api.db.postgres.{PostgresAutoRestartJobRepository, PostgresTagRepository, PostgresViewRepository}
import io.alrelin.devtools.api.services.*
import io.alrelin.devtools.governance.{IndexedConfluentLikeSchemaRegistryList, IndexedConsumerGroupService}
import io.alrelin.metadata.api.KafkaCacheService
import io.alrelin.metadata.db.repository.{ConnectMetadataRepository, MetadataRepository, SchemaMetadataRepository}
import io.alrelin.plugins.{PluginsLoader, PluginsService}
import sttp.tapir.stringToPath
import sttp.tapir.server.ziohttp.{ZioHttpInterpreter, ZioHttpServerOptions}
import zio.*
import zio.metrics.connectors.{prometheus, MetricsConfig}

/** Starts the API server: settings from the environment, the schema, every service layer, then HTTP on PORT. */
object Main extends ZIOAppDefault {

  /**
   * Defaults to true. A value that does not parse as a boolean fails startup with `Config.Error`.
   */
  private val introspection: ZLayer[Any, Config.Error, EnableGraphQLIntrospection] = ZLayer.fromZIO(
    ConfigProvider.fromEnv().load(Config.boolean("GRAPHQL_INTROSPECTION").withDefault(true)).map(EnableGraphQLIntrospection(_))
  )

  /**
   * Defaults to 5 seconds. The prometheus layers in the `provide` list take this `MetricsConfig`.
   */
  private val metricsConfig: ZLayer[Any, Config.Error, MetricsConfig] = ZLayer.fromZIO(
    ConfigProvider.fromEnv().load(Config.duration("METRICS_INTERVAL").withDefault(5.seconds)).map(MetricsConfig(_))
  )

  private val createSchema: ZIO[AdminDataSource, Throwable, Unit] =
    ZIO.serviceWithZIO[AdminDataSource] { ds =>
      // Runs on a blocking thread and closes the connection even when the statement fails. It runs
      // on every start, so on a restart its statements meet an already created schema.
      ZIO.attemptBlocking {
        val sql  = scala.io.Source.fromResource("schema.sql").mkString
        val conn = ds.datasource.getConnection
        try conn.createStatement().execute(sql) finally conn.close()
      }.unit
    }

  /**
   * `KafkaCacheService` is passed through so that `IndexedConsumerGroupService` gets it alongside
   * the live consumer-group service.
   */
  private val consumerGroupService =
    (ConsumerGroupServiceLive.layer ++ ZLayer.service[KafkaCacheService]) >>> IndexedConsumerGroupService.layer

  private val serve = for {
    port      <- ZIO.serviceWith[ServerConfig](_.port)
    graphql   <- Server.graphqlEndpoints
    // Internal REST endpoints gain the path prefix "api" and public ones "public", both in the
    // security input.
    internal   = Server.internalRestApiEndpoint[Server.AppEnv].map(_.prependSecurityIn("api"))
    public     = Server.publicRestApiEndpoint[Server.AppEnv].map(_.prependSecurityIn("public"))
    // The websocket handshake answers with the GraphQL sub-protocol the client asked for, as clients require.
    options    = ZioHttpServerOptions.default[Server.AppEnv].withCustomWebSocketConfig(_ =>
                   zio.http.WebSocketConfig.default.subProtocol(Some("graphql-transport-ws,graphql-ws")))
    // GraphQL, internal and public endpoints are served together under the same options.
    routes     = ZioHttpInterpreter(options).toHttp(graphql ++ internal ++ public)
    _         <- ZIO.logInfo(s"Serving on port $port")
    // Serves until interrupted, on a server bound to the configured port.
    _         <- zio.http.Server.serve(routes).provideSome[Server.AppEnv](zio.http.Server.defaultWithPort(port))
  } yield ()

  override def run =
    (createSchema *> serve).provide(
      ServerConfig.layer,
      introspection,
      metricsConfig,
      prometheus.publisherLayer,
      prometheus.prometheusLayer,
      ConsoleConfig.layer,
      Environment.fromEnv,
      LicenseStatus.layer,
      AdminDataSource.layer,
      ConsoleDataSource.layer,
      KafkaClientFactoryConfig.layer,
      KafkaVersionReferenceLive.layer,
      PredicateJsRunner.live,
      KafkaClientFactoryLive.layer,
      PostgresAuthenticationChecker.layer,
      AuthenticatorServiceLive.layer,
      SessionService.http,
      PostgresPlatformPermissionService.layer,
      PostgresCertificateRepository.layer,
      CertificateServiceLive.layer,
      PostgresKafkaClusterRepository.layer,
      KafkaClusterServiceLive.layer,
      PostgresGroupService.layer,
      PostgresAuditLogService.layer,
      PolicyService.layer,
      SegmentInterceptorService.noop,
      PostgresAutoRestartJobRepository.layer,
      PostgresTagRepository.layer,
      PostgresViewRepository.layer,
      MetadataRepository.layer,
      SchemaMetadataRepository.layer,
      ConnectMetadataRepository.layer,
      KafkaCacheService.layer,
      consumerGroupService,
      AclServiceLive.layer,
      TopicServiceLive.layer,
      BrokerServiceLive.layer,
      ClusterServiceLive.layer,
      TagServiceLive.layer,
      ViewServiceLive.layer,
      ConfluentLikeSchemaRegistryServiceLive.layer,
      IndexedConfluentLikeSchemaRegistryList.layer,
      GlueSerdeFactoryLive.layer,
      GlueSchemaRegistryServiceLive.layer,
      SchemaRegistryServiceLive.layer,
      KafkaConnectServiceLive.layer,
      KafkaConnectAutoRestartServiceLive.layer,
      ConsumeServiceLive.layer,
      DeserializerService.live,
      SerializerServiceLive.layer,
      ProduceServiceLive.layer,
      GeneratorServiceLive.layer,
      PluginsLoader.live,
      PluginsService.live,
      ConfluentClusterService.live,
      AivenRestClientService.live,
      AclDtoFactory.layer,
      ConsumerGroupInfoDtoFactory.layer,
      ConsumerGroupsDtoFactory.layer,
      GeneratedDataDtoFactory.layer
    )
}
