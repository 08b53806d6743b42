/*
 * Builds ZIO layers that hand out Kafka admin, consumer and producer clients, Confluent-like and
 * Glue schema-registry clients, and Kafka Connect, ksqlDB and gateway HTTP clients from connection
 * parameters. Extension methods on BrokerConnectionParams merge TLS, AWS IAM and user properties
 * into one Kafka property map, then into zio-kafka settings whose client.id comes from a per-kind
 * counter. The companion's layer creates the counters, builder functions and scoped caches once,
 * and the live class uses them for the life of that layer. Uncached methods call a builder
 * directly, while cached ones look a client up by its connection parameters. The HTTP clients get
 * their TLS trust from one shared helper.
 */
package io.alrelin.devtools.api.core.adapters

import cats.effect.std.Dispatcher
import io.alrelin.certificate.KafkaConnectionProperties.ClientCertificateAuth.{CertAuth, NoAuth}
import io.alrelin.certificate.KafkaConnectionProperties.ServerCertificateCheck.{CheckChain, IgnoreUntrustedCertificate}
import io.alrelin.certificate.KafkaConnectionProperties.forCertificates
import io.alrelin.certificate.PemCertificate
import io.alrelin.config.Environment
import io.alrelin.consoleplus.model.KafkaFlavor
import io.alrelin.consumer.kafka.AlrelinConsumer
import io.alrelin.consumer.kafka.AlrelinConsumerConfig
import io.alrelin.consumer.kafka.AlrelinConsumerLive
import io.alrelin.consumer.kafka.filter.js.service.PredicateJsRunner
import io.alrelin.core.domain.cluster.AmazonSecurity
import io.alrelin.core.domain.cluster.ConfluentLikeSchemaRegistrySecurity
import io.alrelin.core.domain.cluster.KafkaConnectSecurity.KafkaConnectBasicAuth
import io.alrelin.core.domain.cluster.KafkaConnectSecurity.KafkaConnectBearerToken
import io.alrelin.core.domain.cluster.KafkaConnectSecurity.KafkaConnectSSLAuth
import io.alrelin.core.domain.cluster.KafkaConnectValues
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectHeaders
import io.alrelin.core.domain.cluster.KsqlDBSecurity
import io.alrelin.core.domain.cluster.SchemaRegistry
import io.alrelin.core.domain.clusters
import io.alrelin.core.domain.clusters.values.KafkaServerCaPem
import io.alrelin.core.domain.utils.Anonymize
import io.alrelin.devtools.api.common.Constants.COMMERCIAL_APP_NAME
import io.alrelin.devtools.api.common.model.BrokerConnectionParams
import io.alrelin.devtools.api.common.model.ConfluentSchemaRegistryConnectionParams
import io.alrelin.devtools.api.common.model.KafkaConnectConnectionParams
import io.alrelin.devtools.api.common.model.KsqlDBConnectionParams
import io.alrelin.devtools.api.common.types.primitives.PosInt
import io.alrelin.devtools.api.core.adapters.apiversion.ApiVersionCaller
import io.alrelin.devtools.api.core.adapters.apiversion.KafkaVersionReference
import io.alrelin.devtools.api.core.adapters.cache.LocalScopedCache
import io.alrelin.devtools.api.core.adapters.cache.SelfInvalidatedZioAdminClientCentralizer
import io.alrelin.devtools.api.core.config.AdminClientCacheConfig
import io.alrelin.devtools.api.core.config.GlueClientCacheConfig
import io.alrelin.devtools.api.core.config.KafkaClientFactoryConfig
import io.alrelin.devtools.api.core.config.KafkaProducerConfig
import io.alrelin.devtools.api.core.config.SchemaRegistryClientCacheConfig
import io.alrelin.devtools.api.core.model.producer.Ack
import io.alrelin.devtools.api.core.model.producer.ProducerCompressionType
import io.alrelin.devtools.api.core.sttp.ConsoleSttpBackend
import io.alrelin.devtools.api.ziocache.extension.MonitoredScopedCache
import io.alrelin.errors.ConsoleError
import io.alrelin.errors.ConsoleErrorKind.InternalError
import io.alrelin.glue.GlueClient
import io.alrelin.metrics.MetricName
import io.confluent.kafka.schemaregistry.SchemaProvider
import io.confluent.kafka.schemaregistry.avro.AvroSchemaProvider
import io.confluent.kafka.schemaregistry.client.CachedSchemaRegistryClient
import io.confluent.kafka.schemaregistry.client.rest.RestService
import io.confluent.kafka.schemaregistry.json.JsonSchemaProvider
import io.confluent.kafka.schemaregistry.protobuf.ProtobufSchemaProvider
import nl.altindag.ssl.SSLFactory
import nl.altindag.ssl.exception.GenericKeyStoreException
import nl.altindag.ssl.hostnameverifier.FenixHostnameVerifier
import nl.altindag.ssl.pem.util.PemUtils.parseIdentityMaterial
import nl.altindag.ssl.pem.util.PemUtils.parseTrustMaterial
import org.apache.http.impl.client.HttpClientBuilder
import org.apache.http.message.BasicHeader
import org.apache.kafka.clients.admin.AdminInternals
import org.apache.kafka.common.security.auth.SecurityProtocol
import org.sourcelab.kafka.connect.apiclient.Configuration
import org.sourcelab.kafka.connect.apiclient.rest.HttpClientConfigHooks
import org.sourcelab.kafka.connect.apiclient.rest.HttpClientRestClient
import org.sourcelab.kafka.connect.apiclient.rest.HttpsContextBuilder
import software.amazon.awssdk.regions.Region
import software.amazon.msk.auth.iam.IAMClientCallbackHandler
import software.amazon.msk.auth.iam.IAMLoginModule
import sttp.client3.basicRequest
import sttp.client3.httpclient.fs2.HttpClientFs2Backend
import sttp.client3.httpclient.zio.HttpClientZioBackend
import zio._
import zio.cache.CacheStats
import zio.cache.EntryStats
import zio.cache.ScopedCache
import zio.cache.ScopedLookup
import zio.interop.catz._
import zio.kafka.admin.AdminClient
import zio.kafka.admin.AdminClientSettings
import zio.kafka.consumer.ConsumerSettings
import zio.kafka.producer.Producer
import zio.kafka.producer.ProducerSettings
import zio.prelude.Newtype

import java.net.http.HttpClient
import java.util
import javax.net.ssl.HostnameVerifier
import scala.jdk.CollectionConverters._

/**
 * Each method returns a layer rather than a client, so the caller's scope decides when the client
 * is built and released.
 */
trait KafkaClientFactory {

  def makeAdminClient(
      brokerConnectionParams: BrokerConnectionParams,
      timeout: Option[Duration]
  ): TaskLayer[KafkaAdminClient]

  /**
   * invalidateOnInterruption is passed to the cache's self-invalidating wrapper, so an interrupted
   * caller can drop the cached client.
   */
  def makeCachedAdminClient(
      brokerConnectionParams: BrokerConnectionParams,
      invalidateOnInterruption: Boolean = false
  ): TaskLayer[KafkaAdminClient]

  /**
   * Shares the cache entry behind makeCachedAdminClient but exposes the lower-level centraliser
   * instead of the KafkaAdminClient wrapper.
   */
  def makeCachedZioAdminClient(
      brokerConnectionParams: BrokerConnectionParams,
      invalidateOnInterruption: Boolean = false
  ): TaskLayer[ZioAdminClientCentraliser]

  def makeConsumer(
      brokerConnectionParams: BrokerConnectionParams,
      consumerConfig: AlrelinConsumerConfig
  ): TaskLayer[KafkaConsumer]

  def makeProducer(
      brokerConnectionParams: BrokerConnectionParams,
      compression: ProducerCompressionType,
      idempotence: Boolean,
      ack: Ack,
      producerConfig: KafkaProducerConfig
  ): TaskLayer[KafkaProducer]

  def makeConfluentSchemaRegistryClient(
      schemaRegistry: ConfluentSchemaRegistryConnectionParams,
      timeout: Duration
  ): TaskLayer[ConfluentSchemaRegistryClient]

  def makeCachedConfluentSchemaRegistryClient(
      schemaRegistry: ConfluentSchemaRegistryConnectionParams
  ): TaskLayer[ConfluentSchemaRegistryClient]

  def makeGlueSchemaRegistryClient(schemaRegistry: SchemaRegistry.Glue, timeout: Duration): TaskLayer[GlueSchemaRegistryClient]

  def makeCachedGlueSchemaRegistryClient(schemaRegistry: SchemaRegistry.Glue): TaskLayer[GlueSchemaRegistryClient]

  /**
   * Unlike the other methods, failure is typed as KafkaConnectClientInitError, which carries the
   * Connect URL for the error message.
   */
  def makeKafkaConnectClient(
      kafkaConnect: KafkaConnectConnectionParams,
      timeout: Option[Duration] = None
  ): Layer[KafkaClientFactory.KafkaConnectClientInitError, KafkaConnectClient]

  /**
   * serverCa is passed separately from ksqlDB, and it is the only CA list used to trust the ksqlDB
   * server.
   */
  def makeKsqlDBClient(ksqlDB: KsqlDBConnectionParams, serverCa: List[clusters.values.KafkaServerCaPem]): TaskLayer[KsqlDBClient]

  def makeZioKafkaProducer(
      brokerConnectionParams: BrokerConnectionParams,
      compression: ProducerCompressionType,
      idempotence: Boolean,
      ack: Ack,
      producerConfig: KafkaProducerConfig
  ): TaskLayer[Producer]

  /**
   * serverCa is combined with default and system trust unless the gateway ignores untrusted
   * certificates.
   */
  def makeGatewayRestClient(gateway: KafkaFlavor.Gateway, serverCa: List[clusters.values.KafkaServerCaPem]): TaskLayer[GatewayRestClientService]
}

object KafkaClientFactory {

  /**
   * details passes the URL through Anonymize before putting it in the message, and the original
   * Throwable is kept as the cause.
   */
  final case class KafkaConnectClientInitError(url: KafkaConnectValues.KafkaConnectUrl, errorCause: Throwable)
      extends ConsoleError(
        kind = InternalError,
        title = "Failed to create client for Kafka Connect",
        details =
          s"An error occurred while creating a client for Kafka Connect (${Anonymize.anonymize(url.value)}). Make sure your configuration is correct.",
        cause = Some(errorCause)
      )

  /**
   * These extensions turn connection parameters into settings; the counter-taking variants are how
   * the live factory numbers its clients.
   */
  extension (brokerConnectionParams: BrokerConnectionParams) {

    /**
     * Merges three maps in a fixed order: SSL settings, then AWS IAM settings, then the user's
     * broker properties. With Scala Map ++, later keys win. For example, a user property
     * security.protocol=SSL overrides the SASL_SSL set by AWS settings. Returns Left only for AWS
     * security that is not supported yet.
     */
    private[adapters] def buildKafkaSettings: Either[UnsupportedOperationException, Map[String, AnyRef]] = {
      // A client certificate is used only when both key and cert are present; if several pairs
      // exist, only the first one counts.
      val accessCerts = brokerConnectionParams.accessKey.zip(brokerConnectionParams.accessCert).headOption
      // Ignoring untrusted certificates wins over any supplied CA. Otherwise the server chain is
      // checked against the CAs chosen below.
      val serverCertVerification =
        if (brokerConnectionParams.ignoreUntrustedCertificate) IgnoreUntrustedCertificate
        else
          // The supplied CAs are passed only when ssl.truststore.type is unset or equal to PEM.
          // With, say, JKS, the list is Nil, so the user's own truststore properties stay in
          // charge.
          CheckChain(
            maybeCaFullChainCert =
              if (
                brokerConnectionParams.properties
                  .flatMap(_.get("ssl.truststore.type"))
                  .forall(_ == "PEM")
              ) brokerConnectionParams.serverCa.map(PemCertificate(_))
              else Nil
          )
      // With no key/cert pair, the connection carries no client authentication (NoAuth).
      val clientCerts = accessCerts
        .map { case (key, cert) => CertAuth(PemCertificate(cert), PemCertificate(key)) }
        .getOrElse(NoAuth)
      val sslSettings = forCertificates(serverCertVerification, clientCerts)

      // Shared by the three context-based AWS variants; the argument is appended after the login
      // module class name in the JAAS line.
      def toFromContext(properties: String): Map[String, String] = Map(
        "security.protocol" -> SecurityProtocol.SASL_SSL.name,
        "sasl.mechanism"    -> "AWS_MSK_IAM",
        "sasl.jaas.config"  -> s"${classOf[IAMLoginModule].getName} $properties",
        "sasl.client.callback.handler.class" -> classOf[IAMClientCallbackHandler].getName
      )

      val amazonSecuritySettings = brokerConnectionParams.amazonSecurity
        .map {
          // No profile gives the JAAS line "<IAMLoginModule> required;".
          case AmazonSecurity.FromContext(None) => Right(toFromContext("required;"))
          // A profile named dev gives "<IAMLoginModule> required awsProfileName="dev";". The value
          // is inserted as-is, without escaping.
          case AmazonSecurity.FromContext(Some(profile)) =>
            Right(toFromContext(s"""required awsProfileName="${profile}";"""))
          // Like the profile case, but the role is passed as awsRoleArn.
          case AmazonSecurity.FromRole(role) => Right(toFromContext(s"""required awsRoleArn="${role}";"""))
          // Static credentials use a different callback handler class and pass the key id and
          // secret as plain Kafka properties, not in the JAAS line.
          case AmazonSecurity.Credentials(accessKeyId, secretKey) =>
            Right(
              Map(
                "security.protocol" -> SecurityProtocol.SASL_SSL.name,
                "sasl.mechanism"    -> "AWS_MSK_IAM",
                "sasl.jaas.config"  -> s"${classOf[IAMLoginModule].getName} required;",
                "sasl.client.callback.handler.class" -> classOf[io.alrelin.aws.IAMClientCallbackHandler].getName,
                "aws_access_key_id"                  -> accessKeyId.value,
                "aws_secret_access_key"              -> secretKey.value
              )
            )

          // This Left makes buildKafkaSettings fail, and every settings builder below turns that
          // into a failed ZIO through ZIO.fromEither.
          case _: AmazonSecurity.IAMAnywhere =>
            Left(new UnsupportedOperationException("IAM anywhere authentication is not supported yet"))
        }
        .getOrElse(Right(Map.empty))

      // Missing user properties count as an empty map, so nothing is overridden.
      val brokerSettings = brokerConnectionParams.properties.getOrElse(clusters.values.Properties.empty)
      amazonSecuritySettings.map(amzSettings => sslSettings ++ amzSettings ++ brokerSettings)
    }

    /**
     * Builds the producer's zio-kafka settings. Compression, idempotence and acks are set last, so
     * they override the same keys in the user's broker properties. client.id, by contrast, can be
     * overridden by those properties.
     */
    private[adapters] def buildProducerSettings(
        producerCounter: KafkaClientFactoryLive.ProducerCounter,
        compression: ProducerCompressionType,
        idempotence: Boolean,
        ack: Ack,
        producerConfig: KafkaProducerConfig
    ): Task[ProducerSettings] =
      for {
        // Settings are built before the counter is read. A failed build stops the
        // for-comprehension, so it consumes no id.
        kafkaSettings <- ZIO.fromEither(brokerConnectionParams.buildKafkaSettings)
        // next returns the current value and then increments it, so the first producer is named
        // "<app>-0", the second "<app>-1", and so on.
        id            <- producerCounter.next
      } yield ProducerSettings(brokerConnectionParams.bootstrapServers.asList)
        .withProperties(producerConfig.toKafka)
        .withProperties("client.id" -> s"$COMMERCIAL_APP_NAME-$id")
        .withProperties(kafkaSettings)
        .withProperty("compression.type", ProducerCompressionType.toKafka(compression).name)
        .withProperty("enable.idempotence", idempotence.toString)
        .withProperty("acks", Ack.toKafkaConfig(ack))

    /**
     * Public variant where the caller chooses client.id. It starts from an empty property map, a
     * fixed 30-second duration and the configured poll duration. The merged Kafka settings are
     * applied last, so the user's broker properties can override consumerConfig and client.id.
     */
    def buildConsumerSettings(consumerConfig: AlrelinConsumerConfig, clientId: String): Task[ConsumerSettings] =
      for {
        kafkaSettings <- ZIO.fromEither[Throwable, Map[String, AnyRef]](brokerConnectionParams.buildKafkaSettings)
      } yield ConsumerSettings(Map.empty, 30.seconds, zio.Duration.fromScala(consumerConfig.pollDuration))
        .withBootstrapServers(brokerConnectionParams.bootstrapServers.asList)
        .withProperties(consumerConfig.toKafka)
        .withProperty("client.id", clientId)
        .withProperties(kafkaSettings)

    /**
     * Counter-based variant used by the factory. It takes an id first and then builds, so an id is
     * used up even when the settings build fails.
     */
    private[adapters] def buildConsumerSettings(
        consumerCounter: KafkaClientFactoryLive.ConsumerCounter,
        consumerConfig: AlrelinConsumerConfig
    ): Task[ConsumerSettings] =
      for {
        id <- consumerCounter.next
        consumerSettings <- brokerConnectionParams.buildConsumerSettings(consumerConfig, s"$COMMERCIAL_APP_NAME-$id")
      } yield consumerSettings

    /**
     * Admin settings apply the manual timeouts first, then client.id, then the merged Kafka
     * settings, so user broker properties can replace any of them.
     */
    private[adapters] def buildAdminClientSettings(
        adminCounter: KafkaClientFactoryLive.AdminCounter,
        maybeTimeout: Option[Duration]
    ): Task[AdminClientSettings] =
      for {
        kafkaSettings <- ZIO.fromEither(brokerConnectionParams.buildKafkaSettings)
        id            <- adminCounter.next
      } yield {

        // With no timeout, the defaults of the admin client or the user properties apply.
        val manualTimeoutSettings = maybeTimeout match {
          case None => Map.empty
          // One duration drives both keys. For example, 45 seconds becomes Int 45000 for both
          // request.timeout.ms and default.api.timeout.ms. Values are boxed because the map holds
          // AnyRef.
          case Some(timeout) =>
            Map(
              "request.timeout.ms"     -> Int.box(timeout.toMillis.intValue),
              "default.api.timeout.ms" -> Int.box(timeout.toMillis.intValue)
            )
        }

        AdminClientSettings(brokerConnectionParams.bootstrapServers.asList)
          .withProperties(manualTimeoutSettings)
          .withProperties("client.id" -> s"$COMMERCIAL_APP_NAME-$id")
          .withProperties(kafkaSettings)
      }
  }
}

/**
 * The companion's layer supplies every constructor argument. The counters and caches are shared by
 * every call on one instance. Each builder is curried as timeout then parameters, or parameters
 * then timeout; the caches call the builders with no timeout.
 */
final class KafkaClientFactoryLive(
    consumerCounter: KafkaClientFactoryLive.ConsumerCounter,
    producerCounter: KafkaClientFactoryLive.ProducerCounter,
    kafkaAdminClientBuilder: Option[Duration] => BrokerConnectionParams => RIO[Scope, ZioAdminClientCentraliser],
    kafkaAdminClientCache: KafkaClientFactoryLive.AdminClientCache,
    confluentLikeSchemaRegistryClientBuilder: ConfluentSchemaRegistryConnectionParams => Option[
      Duration
    ] => RIO[Scope, ConfluentSchemaRegistryClient],
    confluentLikeSchemaRegistryClientCache: ScopedCache[
      ConfluentSchemaRegistryConnectionParams,
      Throwable,
      ConfluentSchemaRegistryClient
    ],
    glueSchemaRegistryClientBuilder: SchemaRegistry.Glue => Option[Duration] => RIO[Scope, GlueSchemaRegistryClient],
    glueSchemaRegistryClientCache: ScopedCache[SchemaRegistry.Glue, Throwable, GlueSchemaRegistryClient],
    predicateJsRunner: PredicateJsRunner,
    kafkaVersionReference: KafkaVersionReference,
    recordSizeLimitInBytes: PosInt
) extends KafkaClientFactory {

  /**
   * Builds a fresh admin client that is not cached, with the given timeout. It is closed when the
   * returned layer's scope ends.
   */
  override def makeAdminClient(
      brokerConnectionParams: BrokerConnectionParams,
      timeout: Option[Duration]
  ): TaskLayer[KafkaAdminClient] =
    ZLayer.scoped(
      kafkaAdminClientBuilder(timeout)
        .apply(brokerConnectionParams)
        .map(zioAdminClient => new KafkaAdminClientLive(zioAdminClient, kafkaVersionReference))
    )

  /**
   * Takes the cached pair and keeps only the KafkaAdminClient wrapper. Both wrappers share the
   * same self-invalidating centraliser.
   */
  override def makeCachedAdminClient(
      brokerConnectionParameter: BrokerConnectionParams,
      invalidateOnInterruption: Boolean = false
  ): TaskLayer[KafkaAdminClient] =
    ZLayer.scoped(
      kafkaAdminClientCache
        .get(brokerConnectionParameter, invalidateOnInterruption)
        .map { case (_, adminClient) => adminClient }
    )

  /**
   * Same cache entry as makeCachedAdminClient, but keeps the centraliser half of the pair.
   */
  override def makeCachedZioAdminClient(
      brokerConnectionParams: BrokerConnectionParams,
      invalidateOnInterruption: Boolean
  ): TaskLayer[ZioAdminClientCentraliser] =
    ZLayer.scoped(
      kafkaAdminClientCache
        .get(brokerConnectionParams, invalidateOnInterruption)
        .map { case (zioAdminClient, _) => zioAdminClient }
    )

  override def makeConsumer(
      brokerConnectionParams: BrokerConnectionParams,
      consumerConfig: AlrelinConsumerConfig
  ): TaskLayer[KafkaConsumer] = {
    // Numbering happens when the layer is built, not when makeConsumer is called. Rebuilding the
    // same layer therefore takes a new id.
    val consumerSettings = ZLayer.fromZIO(
      KafkaClientFactory.buildConsumerSettings(brokerConnectionParams)(this.consumerCounter, consumerConfig)
    )

    val lowLevelConsumerLayer =
      // The low-level consumer reuses a cached admin client for this cluster, and that client is
      // never invalidated on interruption.
      ZLayer.service[ConsumerSettings].flatMap { set =>
        AlrelinConsumerLive.makeWithProvidedConsumerSettingsAndAdminClient(
          set.get,
          kafkaAdminClientCache.get(brokerConnectionParams, false).map { case (adminClient, _) => adminClient }
        )
      }

    val zioAlrelinLayer: Layer[Throwable, AlrelinConsumer] = consumerSettings >>> lowLevelConsumerLayer

    val predicateJsRunnerLayer = ZLayer.succeed[PredicateJsRunner](predicateJsRunner)

    // Precedence groups this as (consumer ++ runner) >>> KafkaConsumerLive. The record size limit
    // from config is passed to the top layer.
    zioAlrelinLayer ++ predicateJsRunnerLayer >>> KafkaConsumerLive.layer(recordSizeLimitInBytes)

  }

  override def makeZioKafkaProducer(
      brokerConnectionParams: BrokerConnectionParams,
      compression: ProducerCompressionType,
      idempotence: Boolean,
      ack: Ack,
      producerConfig: KafkaProducerConfig
  ): TaskLayer[Producer] =
    // Settings are built and numbered inside the layer, then fed to zio-kafka's Producer.live,
    // which owns the producer's lifecycle.
    ZLayer.fromZIO(
      KafkaClientFactory.buildProducerSettings(brokerConnectionParams)(
        this.producerCounter,
        compression,
        idempotence,
        ack,
        producerConfig
      )
    ) >>> Producer.live

  /**
   * Builds a plain zio-kafka consumer without the JS predicate runner or admin client. Creation
   * errors become a RuntimeException that names the bootstrap servers and keeps the original
   * cause.
   */
  def makeZioKafkaConsumer(
      brokerConnectionParams: BrokerConnectionParams,
      consumerConfig: AlrelinConsumerConfig
  ): TaskLayer[zio.kafka.consumer.Consumer] =
    ZLayer.scoped[Any](
      KafkaClientFactory
        .buildConsumerSettings(brokerConnectionParams)(consumerCounter, consumerConfig)
        .flatMap(settings =>
          AlrelinConsumerLive
            .makeConsumer(settings, None)
            .mapError(error =>
              new RuntimeException(s"Failed to create consumer for ${brokerConnectionParams.bootstrapServers}", error.cause)
            )
            .map(consumer => consumer)
        )
    )

  override def makeProducer(
      brokerConnectionParams: BrokerConnectionParams,
      compression: ProducerCompressionType,
      idempotence: Boolean,
      ack: Ack,
      producerConfig: KafkaProducerConfig
  ): TaskLayer[KafkaProducer] =
    // Adds the KafkaProducerLive wrapper on top of the zio-kafka producer layer, so both use the
    // same numbered settings.
    makeZioKafkaProducer(brokerConnectionParams, compression, idempotence, ack, producerConfig) >>> KafkaProducerLive.make

  override def makeConfluentSchemaRegistryClient(
      schemaRegistry: ConfluentSchemaRegistryConnectionParams,
      timeout: Duration
  ): TaskLayer[ConfluentSchemaRegistryClient] =
    // Uncached client with an explicit timeout. Each layer build creates and later releases its
    // own client.
    ZLayer.scoped(confluentLikeSchemaRegistryClientBuilder(schemaRegistry)(Some(timeout)))

  override def makeCachedConfluentSchemaRegistryClient(
      confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams
  ): TaskLayer[ConfluentSchemaRegistryClient] =
    // Cached by connection parameters, with no timeout. The entry's lifetime follows the cache's
    // TTL and capacity.
    ZLayer.scoped(confluentLikeSchemaRegistryClientCache.get(confluentLikeSchemaRegistry))

  override def makeGlueSchemaRegistryClient(
      schemaRegistry: SchemaRegistry.Glue,
      timeout: Duration
  ): TaskLayer[GlueSchemaRegistryClient] =
    // Uncached Glue client with the given timeout.
    ZLayer.scoped(glueSchemaRegistryClientBuilder(schemaRegistry)(Some(timeout)))

  override def makeCachedGlueSchemaRegistryClient(
      schemaRegistry: SchemaRegistry.Glue
  ): TaskLayer[GlueSchemaRegistryClient] =
    // Cached Glue client. Failed builds stay cached for the configured failure TTL.
    ZLayer.scoped(glueSchemaRegistryClientCache.get(schemaRegistry))

  override def makeKafkaConnectClient(
      kafkaConnect: KafkaConnectConnectionParams,
      timeout: Option[Duration] = None
  ): Layer[KafkaClientFactory.KafkaConnectClientInitError, KafkaConnectClient] = {

    // Adds client identity only for SSL auth, parsing the PEM cert and key with an empty key
    // password. Other security modes leave the builder unchanged.
    def configureKafkaConnectClientSSL(
        kafkaConnect: KafkaConnectConnectionParams,
        sslFactoryBuilder: SSLFactory.Builder
    ): SSLFactory.Builder =
      kafkaConnect.security match {
        case KafkaConnectSSLAuth(accessKey, accessCert) =>
          val keyPassword      = Array.empty[Char]
          val identityMaterial = parseIdentityMaterial(accessCert.value, accessKey.value, keyPassword)

          sslFactoryBuilder.withIdentityMaterial(identityMaterial)

        case _ => sslFactoryBuilder
      }

    // Everything inside runs on the blocking pool because the Connect library does synchronous
    // setup. Any exception is wrapped with the Connect URL as KafkaConnectClientInitError.
    def makeHttpClientAndConfig(
        kafkaConnect: KafkaConnectConnectionParams,
        timeout: Option[Duration]
    ): IO[KafkaClientFactory.KafkaConnectClientInitError, (HttpClientRestClient, Configuration)] = {
      ZIO
        .attemptBlocking {
          // The configuration starts from the URL only. Auth, timeouts and the insecure flag are
          // added below, before init.
          val config = new Configuration(kafkaConnect.url.value)
          kafkaConnect.security match {
            case KafkaConnectBasicAuth(username, password) => config.useBasicAuth(username.value, password)
            case _                                         => ()
          }

          // Header values are turned into Apache BasicHeader objects. The list is empty when no
          // headers are configured.
          val headers = kafkaConnect.headers.toList
            .flatMap(h => KafkaConnectHeaders.headersMap(h).map { case (k, v) => new BasicHeader(k, v) })

          // Client identity is added first, then the server trust material, and build() comes only
          // after both.
          val sslFactory = KafkaClientFactoryLive
            .configureServerSideSSL(kafkaConnect.ignoreUntrustedCertificate, kafkaConnect.serverCa)(
              configureKafkaConnectClientSSL(kafkaConnect, SSLFactory.builder())
            )
            .build()

          // When untrusted certificates are ignored, the verifier accepts every host name.
          // Otherwise host names are checked by the library's FenixHostnameVerifier.
          val sslHostNameVerifier: HostnameVerifier =
            if (kafkaConnect.ignoreUntrustedCertificate) {
              // we basically ignore everything (this is ill-advised)
              sslFactory.getHostnameVerifier()
              (_, _) => true
            } else FenixHostnameVerifier.getInstance()

          // These hooks let the Connect REST client use this SSL factory, verifier and headers
          // instead of its defaults.
          val configHook = new HttpClientConfigHooks {
            override def createHttpsContextBuilder(configuration: Configuration): HttpsContextBuilder =
              new CustomHttpsContextBuilder(configuration, sslFactory, sslHostNameVerifier)

            override def createHttpClientBuilder(configuration: Configuration): HttpClientBuilder = {
              val builder = HttpClientBuilder
                .create()
                .useSystemProperties()

              // A bearer token becomes an Authorization header placed before the user headers.
              // Basic auth is set on the configuration instead.
              val finalHeaders = kafkaConnect.security match {
                case KafkaConnectBearerToken(token) =>
                  new BasicHeader("Authorization", s"Bearer $token") :: headers
                case _ => headers
              }

              // The Apache builder gets the same SSL context and host name verifier as the HTTPS
              // context builder above.
              builder
                .setDefaultHeaders(finalHeaders.asJavaCollection)
                .setSSLContext(sslFactory.getSslContext())
                .setSSLHostnameVerifier(sslHostNameVerifier)
            }
          }

          val httpClient = new HttpClientRestClient(configHook)

          // The timeout is truncated to whole seconds and used for both the request timeout and
          // the connection time-to-live. For example, 2500 ms becomes 2.
          timeout.foreach(f => {
            val asSeconds = f.toSeconds.toInt
            config
              .useRequestTimeoutInSeconds(asSeconds)
              .useConnectionTimeToLiveInSeconds(asSeconds)
          })

          if (kafkaConnect.ignoreUntrustedCertificate) {
            config.useInsecureSslCertificates()
          }
          // init runs last, after the configuration is complete, so every setting above applies to
          // the client.
          httpClient.init(config)

          (httpClient, config)
        }
        .mapError(error => KafkaClientFactory.KafkaConnectClientInitError(kafkaConnect.url, error))
    }

    // The HTTP client is closed when the layer's scope ends. A failure while closing stops the
    // fiber (orDie) instead of being returned.
    val kafkaConnectClient = ZLayer.scoped {
      ZIO
        .acquireRelease(
          makeHttpClientAndConfig(kafkaConnect, timeout)
        )(clientAndConfig => ZIO.attemptBlocking(clientAndConfig._1.close()).orDie)
        .map { case (client, config) => new org.sourcelab.kafka.connect.apiclient.KafkaConnectClient(config, client) }
    }

    // The Connect library client is wrapped by KafkaConnectClientLive, whose layer makes up the
    // result.
    kafkaConnectClient >>> KafkaConnectClientLive.layer
  }

  override def makeKsqlDBClient(
      ksqlDB: KsqlDBConnectionParams,
      serverCa: List[clusters.values.KafkaServerCaPem]
  ): TaskLayer[KsqlDBClient] = ZLayer.scoped(for {
    // The SSL builder is created before the request template because the SSL auth branch below
    // adds identity to this same builder.
    builder <- ZIO.attempt(
      KafkaClientFactoryLive.configureServerSideSSL(ksqlDB.ignoreUntrustedCertificate, serverCa)(SSLFactory.builder())
    )
    req <- ZIO.attempt(
      ksqlDB.security match {
        // Basic and bearer auth go on the request template, so every ksqlDB request built from it
        // carries the credentials.
        case KsqlDBSecurity.KsqlDBBasicAuth(username, password) => basicRequest.auth.basic(username.value, password)
        case KsqlDBSecurity.KsqlDBBearerToken(token)            => basicRequest.auth.bearer(token.value)
        case KsqlDBSecurity.KsqlDBNoSecurity                    => basicRequest
        // SSL auth adds the client certificate to the shared builder and sends requests without
        // auth headers. This works only because build() runs later, on the next step.
        case KsqlDBSecurity.KsqlDBSSLAuth(accessKey, accessCert) =>
          val keyPassword      = Array.empty[Char]
          val identityMaterial = parseIdentityMaterial(accessCert.value, accessKey.value, keyPassword)

          builder.withIdentityMaterial(identityMaterial)

          basicRequest
      }
    )
    // The JDK HttpClient gets the SSL context built from the builder, including any identity added
    // above.
    httpClient <- ZIO.attempt(HttpClient.newBuilder().sslContext(builder.build().getSslContext).build())
    // The backend is scoped to the layer and uses the supplied HttpClient.
    client     <- HttpClientZioBackend.scopedUsingClient(httpClient)
  } yield new KsqlDBClientLive(client, req, ksqlDB.url.value))

  override def makeGatewayRestClient(
      gateway: KafkaFlavor.Gateway,
      serverCa: List[clusters.values.KafkaServerCaPem]
  ): TaskLayer[GatewayRestClientService] = {
    // Same trust setup as ksqlDB but without client identity or auth on the request. The backend
    // is released with the layer.
    ZLayer.scoped(for {
      builder <- ZIO.attempt(
        KafkaClientFactoryLive.configureServerSideSSL(gateway.ignoreUntrustedCertificate, serverCa)(
          SSLFactory.builder()
        )
      )
      httpclient <- ZIO.attempt(HttpClient.newBuilder().sslContext(builder.build().getSslContext).build())
      backend    <- HttpClientZioBackend.scopedUsingClient(httpclient)
    } yield new GatewayRestClientServiceLive(backend, gateway))

  }
}

/** Clients are cached and reused, up to a TTL and a capacity.
  *
  * Admin clients obtained from the cache are wrapped so that they can drop themselves from the cache; the
  * invalidateOnInterruption flag tells whether an interruption of the caller should do so.
  */
object KafkaClientFactoryLive {

  /**
   * Each entry holds both wrappers around one self-invalidating centraliser, so both views share
   * one admin client.
   */
  private type AdminClientCache = LocalScopedCache[
    BrokerConnectionParams,
    Throwable,
    (ZioAdminClientCentraliser, KafkaAdminClient)
  ]

  /**
   * Passed as the cache capacity of CachedSchemaRegistryClient, independent of the cache of
   * registry clients.
   */
  private val schemaRegistryCacheCapacity: Int = 100

  /**
   * Needs the Kafka version reference, the JS predicate runner, the environment and the factory
   * config. All caches and counters live for the scope of this layer.
   */
  val layer: URLayer[
    KafkaVersionReference & PredicateJsRunner & Environment & KafkaClientFactoryConfig,
    KafkaClientFactory
  ] = {

    // Outside Production, logs hits, misses and size at debug level every repeatLogEvery. In
    // Production it does nothing.
    def setupCacheStatsLog(
        adminClientScopedCache: LocalScopedCache[
          BrokerConnectionParams,
          Throwable,
          (ZioAdminClientCentraliser, KafkaAdminClient)
        ],
        repeatLogEvery: Duration
    ): URIO[Environment, Unit] = ZIO.serviceWithZIO[Environment] {
      case Environment.Production => ZIO.unit
      case _ =>
        adminClientScopedCache.cacheStats
          .flatMap(stats =>
            ZIO.logDebug(
              s"AdminClient cache stats - hits: ${stats.hits} - misses: ${stats.misses} - size: ${stats.size}"
            )
          )
          .repeat(Schedule.fixed(repeatLogEvery).unit)
          .forkDaemon
          .unit
    }

    // The counters are created first so the admin builder can capture adminCounter. The caches are
    // built from the builders, and everything is then handed to the live class.
    ZLayer.scoped {
      for {
        adminCounter      <- AdminCounter.zero
        consumerCounter   <- ConsumerCounter.zero
        producerCounter   <- ProducerCounter.zero
        kafkaVersionRef   <- ZIO.service[KafkaVersionReference]
        predicateJsRunner <- ZIO.service[PredicateJsRunner]
        config            <- ZIO.service[KafkaClientFactoryConfig]

        // The same builder serves uncached calls, with a timeout, and the cache, with None.
        kafkaAdminClientBuilder = makeKafkaAdminClientBuilder(adminCounter, config)
        // forkDaemon = true is passed to the self-invalidating wrappers of cached admin clients.
        adminClientScopedCache <- makeKafkaAdminClientScopedCache(
          cacheConfig = config.adminClientCacheConfig,
          makeKafkaAdminClient = kafkaAdminClientBuilder(None),
          kafkaVersionReference = kafkaVersionRef
        )(forkDaemon = true)
        _ <- setupCacheStatsLog(adminClientScopedCache, 30.seconds)
        // Curried as parameters then timeout, matching the constructor parameter type.
        confluentSchemaRegistryClientBuilder = ((schemaRegistry: ConfluentSchemaRegistryConnectionParams) =>
          (timeout: Option[Duration]) => makeConfluentSchemaRegistryClient(schemaRegistry, timeout)
        )
        // The cache reuses the builder with no timeout.
        confluentSchemaRegistryClientCache <- makeConfluentLikeSchemaRegistryClientCache(
          cacheConfig = config.schemaRegistryClientCacheConfig,
          builder = schemaRegistry => confluentSchemaRegistryClientBuilder(schemaRegistry)(None)
        )
        // Glue builder curried the same way. The cache below also calls it with no timeout.
        glueSchemaRegistryClientBuilder = ((schemaRegistry: SchemaRegistry.Glue) =>
          (timeout: Option[Duration]) => makeGlueSchemaRegistryClient(schemaRegistry)(timeout)
        )
        glueSchemaRegistryClientCache <- makeGlueSchemaRegistryClientCache(
          config.glueClientCacheConfig,
          schemaRegistry => glueSchemaRegistryClientBuilder(schemaRegistry)(None)
        )
      } yield new KafkaClientFactoryLive(
        consumerCounter,
        producerCounter,
        kafkaAdminClientBuilder,
        adminClientScopedCache,
        confluentSchemaRegistryClientBuilder,
        confluentSchemaRegistryClientCache,
        glueSchemaRegistryClientBuilder,
        glueSchemaRegistryClientCache,
        predicateJsRunner,
        kafkaVersionRef,
        config.recordSizeLimitInBytes
      )
    }
  }

  /**
   * Each call builds a numbered Java admin client on the blocking pool, an API-version caller and
   * a zio AdminClient on top of it. It also builds a second low-level Kafka client from the same
   * settings and combines them in a centraliser tuned by the config.
   */
  private def makeKafkaAdminClientBuilder(
      adminCounter: KafkaClientFactoryLive.AdminCounter,
      config: KafkaClientFactoryConfig
  ): Option[Duration] => BrokerConnectionParams => RIO[Scope, ZioAdminClientCentraliser] =
    maybeTimeout =>
      brokerConnectionParams =>
        for {
          settings           <- KafkaClientFactory.buildAdminClientSettings(brokerConnectionParams)(adminCounter, maybeTimeout)
          javaAdminClient    <- ZIO.blocking(AdminClient.javaClientFromSettings(settings))
          // A failed Try from ApiVersionCaller fails the whole build.
          apiVersionCaller   <- ZIO.fromTry(ApiVersionCaller(javaAdminClient))
          zioAdminClient     <- AdminClient.fromJavaClient(javaAdminClient)
          // This separate client uses the same driver settings, so it shares the same client.id,
          // and is closed when the scope ends.
          javaClientWrappper <- makeJavaClient(settings)
          centraliser <- ZioAdminClientsCentraliserLive.make(
            config.adminClientMaxCallInParallel,
            zioAdminClient,
            apiVersionCaller,
            javaAdminClient,
            javaClientWrappper,
            config.listConsumerGroupOffsetsBatchSize,
            config.batchParallelSize
          )
        } yield centraliser

  /**
   * Creates the low-level Kafka client through AdminInternals. Creation and close errors stop the
   * fiber (orDie) rather than being returned as failures.
   */
  private def makeJavaClient(
      config: AdminClientSettings
  ): ZIO[Scope, Nothing, JavaClientWrapper] =
    ZIO
      .acquireRelease(ZIO.attempt(AdminInternals.createKafkaClient(config.driverSettings.asJava)).orDie)(client =>
        ZIO.attempt(client.close()).orDie
      )
      .map(kafkaClient => new JavaClientWrapperLive(kafkaClient))

  /**
   * The lookup logs creation, outcome and closing of each admin client using anonymized bootstrap
   * servers. Failed builds get a zero TTL, so the next get retries them. Successful ones live for
   * the configured TTL. The returned cache hands out self-invalidating wrappers.
   */
  private[adapters] def makeKafkaAdminClientScopedCache(
      cacheConfig: AdminClientCacheConfig,
      makeKafkaAdminClient: BrokerConnectionParams => RIO[Scope, ZioAdminClientCentraliser],
      kafkaVersionReference: KafkaVersionReference
  )(forkDaemon: Boolean): ZIO[Scope, Nothing, AdminClientCache] =
    for {
      kafkaAdminClients <- MonitoredScopedCache.makeWith(
        name = MetricName("kafka_admin"),
        capacity = cacheConfig.maxCacheSize,
        lookup = ScopedLookup { (brokerConnectionParams: BrokerConnectionParams) =>
          val anonymizedBootstrapServer = brokerConnectionParams.bootstrapServers.anonymized
          ZIO.logDebug(s"Creating admin client for $anonymizedBootstrapServer") *>
            makeKafkaAdminClient(brokerConnectionParams)
              .tapBoth(
                e => ZIO.logWarningCause(s"Failed to create admin client for $anonymizedBootstrapServer", Cause.fail(e)),
                _ => ZIO.logDebug(s"Successfully created admin client for $anonymizedBootstrapServer")
              )
              .withFinalizerExit { case (_, exit) =>
                // The exit here is that of the client's scope release, so a failing release is
                // logged as a warning and a clean one at debug level.
                exit.foldZIO(
                  e => ZIO.logWarningCause(s"Admin client for $anonymizedBootstrapServer closed with error", Cause.fail(e)),
                  _ => ZIO.logDebug(s"Admin client for $anonymizedBootstrapServer successfully closed")
                )
              }
        },
        timeToLive = {
          case Exit.Success(_) => cacheConfig.ttlOnSuccessfulClient
          // A failure is cached for zero time, so an unreachable cluster is tried again on the
          // next request.
          case Exit.Failure(_) => Duration.Zero
        }
      )
    } yield new LocalScopedCache[
      BrokerConnectionParams,
      Throwable,
      (ZioAdminClientCentraliser, KafkaAdminClient)
    ] {

      override def cacheStats: UIO[CacheStats] = kafkaAdminClients.cacheStats

      override def contains(key: BrokerConnectionParams): UIO[Boolean] = kafkaAdminClients.contains(key)

      override def entryStats(key: BrokerConnectionParams): UIO[Option[EntryStats]] = kafkaAdminClients.entryStats(key)

      /** Retrieve a KafkaAdminClient from the cache if it exists, otherwise create a new one
        */
      override def get(
          key: BrokerConnectionParams,
          invalidateOnInterrupt: Boolean
      ): ZIO[Scope, Throwable, (ZioAdminClientCentraliser, KafkaAdminClient)] = {
        // Each get builds fresh wrappers around the cached centraliser. Only the centraliser
        // itself is shared between callers.
        for {
          centralizedZioAdminClient <- kafkaAdminClients.get(key)
          // memoize makes the invalidation effect run at most once, however many times the wrapper
          // triggers it.
          doInvalidate              <- kafkaAdminClients.invalidate(key).memoize
          selfInvalidatingClient =
            new SelfInvalidatedZioAdminClientCentralizer(
              doInvalidate,
              invalidateOnInterrupt,
              forkDaemon
            )(centralizedZioAdminClient)
        } yield {
          (selfInvalidatingClient, new KafkaAdminClientLive(selfInvalidatingClient, kafkaVersionReference))
        }
      }

      override def refresh(key: BrokerConnectionParams): Task[Unit] = kafkaAdminClients.refresh(key)

      override def invalidate(key: BrokerConnectionParams): UIO[Unit] = kafkaAdminClients.invalidate(key)

      override def invalidateAll: UIO[Unit] = kafkaAdminClients.invalidateAll

      override def size: UIO[Int] = kafkaAdminClients.size
    }

  /**
   * The Glue client is built asynchronously with credentials from the registry's security and a
   * region taken from its name. The timeout may be absent.
   */
  protected def makeGlueSchemaRegistryClient(
      glue: SchemaRegistry.Glue
  ): Option[Duration] => RIO[Scope, GlueSchemaRegistryClient] = maybeDuration => {
    for {
      underlyingClient <- GlueClient.createAsync(
        credentials = glue.security.toDomain,
        region = Region.of(glue.region.value),
        timeout = maybeDuration
      )
    } yield new GlueSchemaRegistryClientLive(
      registryName = glue.registryName,
      client = underlyingClient
    )
  }

  /**
   * Unlike the admin cache, failed Glue builds are kept for ttlOnFailedClient before being
   * retried.
   */
  private def makeGlueSchemaRegistryClientCache(
      cacheConfig: GlueClientCacheConfig,
      builder: SchemaRegistry.Glue => RIO[Scope, GlueSchemaRegistryClient]
  ): ZIO[Scope, Nothing, ScopedCache[SchemaRegistry.Glue, Throwable, GlueSchemaRegistryClient]] = {
    MonitoredScopedCache.makeWith(
      name = MetricName("glue_client"),
      capacity = cacheConfig.maxCacheSize,
      lookup = ScopedLookup(builder),
      timeToLive = {
        case Exit.Failure(_) => cacheConfig.ttlOnFailedClient
        case Exit.Success(_) => cacheConfig.ttlOnSuccessfulClient
      }
    )

  }
  /**
   * Builds the registry client and a raw JDK HttpClient with matching TLS. The HttpClient is
   * wrapped in an fs2 sttp backend whose dispatcher is released with the scope.
   */
  private def makeConfluentSchemaRegistryClient(
      schemaRegistry: ConfluentSchemaRegistryConnectionParams,
      timeout: Option[Duration]
  ): RIO[Scope, ConfluentSchemaRegistryClient] = {

    // Any property starting with this prefix means the user configured TLS through registry
    // properties.
    def isSslProperty(s: String): Boolean = s.startsWith("schema.registry.ssl.")

    // Adds a client certificate only for SSL auth, parsing PEM with an empty key password.
    def configureSchemaRegistryClientSSL(
        schemaRegistry: ConfluentSchemaRegistryConnectionParams,
        sslFactoryBuilder: SSLFactory.Builder
    ): SSLFactory.Builder =
      schemaRegistry.security match {
        case ConfluentLikeSchemaRegistrySecurity.SSLAuth(accessKey, accessCert) =>
          val keyPassword      = Array.empty[Char]
          val identityMaterial = parseIdentityMaterial(accessCert.value, accessKey.value, keyPassword)

          sslFactoryBuilder.withIdentityMaterial(identityMaterial)

        case _ => sslFactoryBuilder
      }

    // Runs on the blocking pool because the REST service and client are created synchronously.
    val makeClients = ZIO.attemptBlocking {
      val restService = new RestService(schemaRegistry.url.value)
      timeout.foreach { t =>
        // One millisecond value serves as both connect and read timeout. For example, 10 seconds
        // becomes 10000.
        val asMilli = t.toMillis.intValue()
        restService.setHttpConnectTimeoutMs(asMilli)
        restService.setHttpReadTimeoutMs(asMilli)
      }
      // The client is given Avro, Protobuf and JSON Schema providers.
      val providers = util.Arrays.asList[SchemaProvider](
        new AvroSchemaProvider,
        new ProtobufSchemaProvider,
        new JsonSchemaProvider
      )

      // Security-derived properties come after the user's properties, so they override the user's
      // values for the same keys.
      val properties: Map[String, AnyRef] =
        schemaRegistry.properties
          .map(SchemaRegistry.ConfluentLike.SchemaRegistryProperties.propertiesMap(_))
          .getOrElse(Map.empty) ++ schemaRegistry.security.toProperties

      val client =
        new CachedSchemaRegistryClient(restService, schemaRegistryCacheCapacity, providers, properties.asJava, null)

      val rawHttpClient = HttpClient.newBuilder()
      // When any key has the schema.registry.ssl. prefix, no SSLFactory is set on either the REST
      // service or the raw HttpClient.
      if (properties.keys.exists(isSslProperty)) {
        // User configured the SSL settings manually, we let the client do
      } else {
        // Client identity is added before the server trust material, and the same factory feeds
        // both the REST service and the raw HttpClient.
        val sslFactory = configureServerSideSSL(schemaRegistry.ignoreUntrustedCertificate, schemaRegistry.certificates)(
          configureSchemaRegistryClientSSL(schemaRegistry, SSLFactory.builder())
        ).build()
        restService.setSslSocketFactory(sslFactory.getSslSocketFactory)
        rawHttpClient.sslContext(sslFactory.getSslContext)
      }

      val schemaRegistryClientWrapper = new SchemaRegistryClientWrapper(client, restService)
      (schemaRegistryClientWrapper, rawHttpClient.build())
    }

    for {
      clients <- makeClients
      (schemaRegistryClientWrapper, rawHttpClient) = clients
      // The dispatcher is tied to the scope, so the fs2 backend is valid only while that scope is
      // open.
      dispatcher <- Dispatcher.parallel[Task].toScopedZIO
      backend = HttpClientFs2Backend.usingClient[Task](
        client = rawHttpClient,
        dispatcher = dispatcher
      )
    } yield ConfluentSchemaRegistryClientLive(
      schemaRegistry.inner,
      schemaRegistryClientWrapper,
      ConsoleSttpBackend(backend)
    )
  }

  /**
   * A single TTL applies to both successful and failed builds.
   */
  private def makeConfluentLikeSchemaRegistryClientCache(
      cacheConfig: SchemaRegistryClientCacheConfig,
      builder: ConfluentSchemaRegistryConnectionParams => RIO[Scope, ConfluentSchemaRegistryClient]
  ): ZIO[Scope, Nothing, ScopedCache[ConfluentSchemaRegistryConnectionParams, Throwable, ConfluentSchemaRegistryClient]] = {
    MonitoredScopedCache.make(
      name = MetricName("schema_registry_clients"),
      capacity = cacheConfig.capacity,
      timeToLive = cacheConfig.ttl,
      lookup = ScopedLookup(builder)
    )
  }

  /**
   * Mutates and returns the given builder. Ignoring untrusted certificates skips all trust
   * material. Otherwise default and system trust are added, then the supplied CAs, then any
   * material derived from system properties.
   */
  private def configureServerSideSSL(
      ignoreUntrustedCertificate: Boolean,
      serverCa: List[KafkaServerCaPem]
  )(sslFactoryBuilder: SSLFactory.Builder): SSLFactory.Builder = {

    // A GenericKeyStoreException from the wrapped step is swallowed, so the builder keeps the
    // material added so far.
    def ignoreGenericKeyStoreException[T](modifyBuilder: => T): Unit =
      try { val _ = modifyBuilder }
      catch {
        case _: GenericKeyStoreException => ()
      }

    if (ignoreUntrustedCertificate) {
      sslFactoryBuilder.withTrustingAllCertificatesWithoutValidation()
    } else {
      sslFactoryBuilder
        .withDefaultTrustMaterial()
        .withSystemTrustMaterial()

      if (serverCa.nonEmpty) {
        // All CA PEMs are joined with newlines and parsed as one bundle, so a list of two CAs adds
        // both to the trust material.
        val pem           = serverCa.mkString("\n")
        val trustMaterial = parseTrustMaterial(pem)
        sslFactoryBuilder.withTrustMaterial(trustMaterial)
      }

      // Trust and identity material configured through system properties, when present
      ignoreGenericKeyStoreException(
        sslFactoryBuilder.withSystemPropertyDerivedTrustMaterial()
      )
      ignoreGenericKeyStoreException(
        sslFactoryBuilder.withSystemPropertyDerivedIdentityMaterial()
      )
      sslFactoryBuilder
    }
  }

  // Each counter gives the next id used in a client's client.id; separate newtypes keep the counters apart
  private[adapters] object AdminCounter extends Newtype[Ref[Long]] {
    /**
     * Each counter starts at 0 and is created once per layer, so numbering restarts when the layer
     * is rebuilt.
     */
    val zero: UIO[AdminCounter] = wrapAll(Ref.make(0L))

    final implicit class AdminCounterOps(private val self: AdminCounter) extends AnyVal {
      /**
       * getAndUpdate is atomic, so concurrent callers never receive the same id. It returns the
       * value from before the increment.
       */
      def next: UIO[Long] = unwrap(self).getAndUpdate(_ + 1)
    }

  }
  private[adapters] type AdminCounter = AdminCounter.Type

  private[adapters] object ConsumerCounter extends Newtype[Ref[Long]] {
    /**
     * Same start value and scope as the admin counter, but with its own Ref.
     */
    val zero: UIO[ConsumerCounter] = wrapAll(Ref.make(0L))

    final implicit class ConsumerCounterOps(private val self: ConsumerCounter) extends AnyVal {
      /**
       * Returns the value from before the increment: 0, then 1, and so on.
       */
      def next: UIO[Long] = unwrap(self).getAndUpdate(_ + 1)
    }

  }
  private[adapters] type ConsumerCounter = ConsumerCounter.Type

  private[adapters] object ProducerCounter extends Newtype[Ref[Long]] {
    /**
     * Producer ids start at 0 and are independent of consumer and admin ids.
     */
    val zero: UIO[ProducerCounter] = wrapAll(Ref.make(0L))

    final implicit class ProducerCounterOps(private val self: ProducerCounter) extends AnyVal {
      /**
       * Atomic fetch-then-increment, just like the other two counters.
       */
      def next: UIO[Long] = unwrap(self).getAndUpdate(_ + 1)
    }

  }
  private[adapters] type ProducerCounter = ProducerCounter.Type

}
