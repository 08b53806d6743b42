/*
 * Streams decoded Kafka records from one topic's chosen partitions for a user and samples those
 * records to report the JSON paths in keys and values. consumeTopic first resolves the cluster and
 * certificates, checks a consumer-group start point, and loads masking rules and deserializers. It
 * then opens a per-request consumer whose records flow through error mapping and a chunk buffer.
 * jsonPath reuses that pipeline with fixed settings. The layer builds the live service with a
 * cached consumer-group check and wraps it in an audit-logging decorator that delegates every
 * call.
 */
package io.alrelin.devtools.api.core.service

import caliban.schema.Schema.auto._
import caliban.schema._
import io.circe.Json
import io.circe.parser.parse
import io.alrelin.admin.domain.models.Certificate
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.audit.service.AuditLogService
import io.alrelin.consumer.kafka.AlrelinConsumerConfig
import io.alrelin.consumer.kafka.Domain.Deserializer
import io.alrelin.consumer.kafka.Domain.TopicPartition
import io.alrelin.core.domain.auth.ApiCaller.User
import io.alrelin.core.domain.cluster.KafkaCluster
import io.alrelin.core.domain.cluster.SchemaRegistry
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.clusters.values.KafkaServerCaPem
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.datamasking.core.RulesWithPolicyName
import io.alrelin.datamasking.service.PolicyService
import io.alrelin.devtools.api.common.types.cluster.ConsumerGroupName
import io.alrelin.devtools.api.common.types.cluster.PartitionId
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.common.types.cluster.TopicNamePattern
import io.alrelin.devtools.api.common.types.primitives.PosInt
import io.alrelin.devtools.api.common.types.primitives.PosLong
import io.alrelin.devtools.api.core.adapters.ConsumeError
import io.alrelin.devtools.api.core.adapters.KafkaClientFactory
import io.alrelin.devtools.api.core.adapters.KafkaConsumer
import io.alrelin.devtools.api.core.adapters.auditlog.AuditLogEvent
import io.alrelin.devtools.api.core.adapters.auditlog.AuditLogSyntax.AuditLogZStreamOps
import io.alrelin.devtools.api.core.config.DevtoolsKafkaConsumerConfig
import io.alrelin.devtools.api.core.model.ConsumeData
import io.alrelin.devtools.api.core.model.ConsumeFrom
import io.alrelin.devtools.api.core.model.ConsumeLimit
import io.alrelin.devtools.api.core.model.consumer.ConsumeFilter
import io.alrelin.devtools.api.core.model.consumer.KeyFormat
import io.alrelin.devtools.api.core.model.consumer.ValueFormat
import io.alrelin.devtools.api.core.service.ConsumeServiceError.checkConsumerGroupExistsError
import io.alrelin.devtools.api.core.service.ConsumeServiceError.consumerGroupNotFound
import io.alrelin.devtools.api.core.service.ConsumeServiceError.getClusterError
import io.alrelin.devtools.api.ziocache.extension.MonitoredCache
import io.alrelin.errors.ConsoleError
import io.alrelin.errors.ConsoleErrorKind
import io.alrelin.errors.ConsoleErrorKind._
import io.alrelin.metrics.MetricName
import io.alrelin.serde.domain.DeserializedData
import io.alrelin.serde.domain.DeserializedFormat
import org.apache.kafka.common.errors.TimeoutException
import zio.Duration
import zio.IO
import zio.Scope
import zio.UIO
import zio.URLayer
import zio.ZIO
import zio.ZLayer
import zio.cache.Cache
import zio.cache.Lookup
import zio.durationInt
import zio.prelude.NonEmptyList
import zio.prelude.NonEmptySet
import zio.stream.Stream
import zio.stream.ZStream

import ConsumeServiceError._

/**
 * Consumer-facing contract. The layer hands callers the audit-logging decorator, which forwards to
 * the live implementation.
 */
trait ConsumeService {
  /**
   * Returns a lazy stream; no cluster lookup or Kafka connection happens until the stream is run.
   */
  def consumeTopic(
      clusterId: ClusterId,
      userIdentity: User,
      topic: TopicName,
      partitions: NonEmptyList[PartitionId],
      keyFormat: KeyFormat,
      valueFormat: ValueFormat,
      valueJsonProjection: Option[String],
      consumeFrom: ConsumeFrom,
      limit: ConsumeLimit,
      maxNumberOfResults: Option[PosInt],
      filter: Option[ConsumeFilter],
      advancedConfiguration: Option[AlrelinConsumerConfig],
      limitRecordSize: Boolean
  ): Stream[ConsumeServiceError, ConsumeData]

  /**
   * Computes JSON leaf paths seen in record keys and values, sampled from the topic with fixed
   * settings.
   */
  def jsonPath(
      clusterId: ClusterId,
      userIdentity: User,
      topic: TopicName,
      partitions: NonEmptyList[PartitionId],
      advancedConfiguration: Option[AlrelinConsumerConfig]
  ): IO[ConsumeServiceError, JsonPathInfo]
}

/**
 * consumerGroupExists is injected as a function so the layer can back it with a cache keyed by
 * cluster and group name.
 */
final class ConsumeServiceLive(
    clusterService: ClusterService,
    kafkaClientFactory: KafkaClientFactory,
    deserializerService: DeserializerService,
    policyService: PolicyService,
    certificateRepository: CertificateRepository,
    consumerGroupExists: (KafkaCluster, ConsumerGroupName) => IO[ConsumeServiceError, Unit]
) extends ConsumeService {

  /**
   * byId yields an optional cluster. A lookup failure becomes GetClusterError, and an empty result
   * becomes ClusterNotFound.
   */
  @inline def getCluster(
      clusterId: ClusterId,
      organizationId: OrganizationId,
      userEmail: Email
  ): IO[ConsumeServiceError, KafkaCluster] =
    clusterService
      .byId(clusterId, organizationId, userEmail)
      .mapError(err => getClusterError(clusterId, err))
      .someOrFail(ConsumeServiceError.clusterNotFound(clusterId))

  @inline def getCertificates(organizationId: OrganizationId): IO[ConsumeServiceError, List[Certificate]] =
    certificateRepository.findByOrganizationId(organizationId)

  @inline def getMaskingRules(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      topic: TopicName,
      email: Email
  ): IO[ConsumeServiceError, RulesWithPolicyName] =
    policyService
      .getRules(organizationId, clusterId, TopicNamePattern.unsafe(topic), Some(email))
      .mapError(GetDataMaskingRulesError)
      .map(rules => rules)

  /**
   * Only a consumer-group start position needs a pre-check. Every other ConsumeFrom variant passes
   * straight through.
   */
  @inline private def ensureValidConsumeFrom(cluster: KafkaCluster, consumeFrom: ConsumeFrom): IO[ConsumeServiceError, Unit] =
    consumeFrom match {
      case ConsumeFrom.ConsumerGroup(consumerGroupName) => consumerGroupExists(cluster, consumerGroupName)
      case _ => ZIO.unit
    }

  override def consumeTopic(
      clusterId: ClusterId,
      userIdentity: User,
      topic: TopicName,
      partitions: NonEmptyList[PartitionId],
      keyFormat: KeyFormat,
      valueFormat: ValueFormat,
      valueJsonProjection: Option[String],
      consumeFrom: ConsumeFrom,
      limit: ConsumeLimit,
      maxNumberOfResults: Option[PosInt],
      filter: Option[ConsumeFilter],
      advancedConfiguration: Option[AlrelinConsumerConfig],
      limitRecordSize: Boolean
  ): Stream[ConsumeServiceError, ConsumeData] = {
    // Defers the actual consume to whatever KafkaConsumer is provided later, so the consumer can
    // be built after the checks succeed.
    def doConsume(
        keyDeserializer: Deserializer,
        valueDeserializer: Deserializer,
        dataMaskingRules: RulesWithPolicyName
    ): ZStream[KafkaConsumer, ConsumeError, ConsumeData] = {
      ZStream.serviceWithStream[KafkaConsumer](
        _.consume(
          topic,
          partitions,
          keyDeserializer,
          valueDeserializer,
          valueJsonProjection,
          consumeFrom,
          limit,
          maxNumberOfResults,
          filter,
          dataMaskingRules,
          limitRecordSize
        )
      )
    }

    // The symbolic <&> binds tighter than flatMap, so cluster and certificates are fetched in
    // parallel before the flatMap runs. Zipping the Unit from ensureValidConsumeFrom with the
    // masking rules leaves just the rules. The group check and the rule fetch therefore also run
    // in parallel. The first failure in either pair fails the whole setup.
    val executeChecks = getCluster(clusterId, userIdentity.organizationId, userIdentity.userEmail) <&>
      getCertificates(userIdentity.organizationId) flatMap { case (cluster, certificates) =>
        ensureValidConsumeFrom(cluster, consumeFrom) <&>
          getMaskingRules(userIdentity.organizationId, clusterId, topic, userIdentity.userEmail) flatMap { dataMaskingRules =>
            // Certificates are converted to CA PEMs and paired with the schema registry, but only
            // when the cluster has one. Otherwise None is passed.
            getKeyAndValueDeserializer(
              keyFormat,
              valueFormat,
              cluster.schemaRegistry.map(schemaRegistryWithId =>
                (schemaRegistryWithId.schemaRegistry, certificates.map(certificate => KafkaServerCaPem.fromCert(certificate)))
              )
            )
              .map { case (keyDeserializer, valueDeserializer) => (cluster, certificates, dataMaskingRules, keyDeserializer, valueDeserializer) }
          }
      }
    // unwrapScoped keeps the Scope needed by getKeyAndValueDeserializer open for the stream's
    // whole life. Resources acquired while building the deserializers are released only when the
    // stream ends.
    ZStream.unwrapScoped {
      executeChecks
        .map { case (cluster, certificates, dataMaskingRules, keyDeserializer, valueDeserializer) =>
          // The consumer layer is built per stream from the cluster's connection parameters and
          // certificates. DevtoolsKafkaConsumerConfig.default applies when no advanced
          // configuration is given. Layer construction errors become KafkaConsumerError.
          doConsume(
            keyDeserializer,
            valueDeserializer,
            dataMaskingRules
          )
            .mapError(handleConsumeError)
            .provideLayer(
              kafkaClientFactory
                .makeConsumer(
                  cluster.toBrokerConnectionParams(certificates),
                  advancedConfiguration.getOrElse(DevtoolsKafkaConsumerConfig.default)
                )
                .mapError(KafkaConsumerError)
            )
            .bufferChunks(50)
        }
    }
  }

  /**
   * The TimeoutException case must stay above the generic KafkaError case. Otherwise timeouts
   * would be reported as plain consumer errors.
   */
  private def handleConsumeError(error: ConsumeError): ConsumeServiceError = error match {
    case ConsumeError.TopicNotFound(topic, _) =>
      ConsumeServiceError.TopicNotFound(topic)
    case ConsumeError.BadFilter(message, cause) =>
      ConsumeServiceError.BadFilter(message, cause)
    case ConsumeError.KafkaError(timeoutException: TimeoutException) =>
      TimeoutError(timeoutException)
    case ConsumeError.KafkaError(e) =>
      KafkaConsumerError(e)
    case ConsumeError.NonExistingPartitions(topicPartitions) =>
      ConsumeServiceError.NonExistingPartitions(topicPartitions)
  }

// format: off
  private def getKeyAndValueDeserializer(
    keyFormat: KeyFormat,
    valueFormat: ValueFormat,
    schemaRegistry: Option[(SchemaRegistry, List[KafkaServerCaPem])]
  ): ZIO[Scope, KafkaConsumerError, (Deserializer, Deserializer)] = {
    // Both responses are obtained before matching. Each can be an immediate success, an immediate
    // failure, or an effect still to run.
    val keyResponse: DeserializerResponse = deserializerService.toKeyDeserializer(keyFormat, schemaRegistry)
    val valueResponse: DeserializerResponse = deserializerService.toValueDeserializer(valueFormat, schemaRegistry)
    (keyResponse, valueResponse) match {
      // Key failure is checked first, so when both formats fail, the key's error is reported.
      case (DeserializerResponse.Fail(error), _) => ZIO.fail(KafkaConsumerError(error))
      case (_, DeserializerResponse.Fail(error)) => ZIO.fail(KafkaConsumerError(error))
      case (DeserializerResponse.Success(keyDeserializer), DeserializerResponse.Success(valueDeserializer)) =>
        ZIO.succeed(keyDeserializer -> valueDeserializer)
      // When both deserializers need effects, they run in parallel, and either failure fails the
      // pair.
      case (DeserializerResponse.IO(keyIO), DeserializerResponse.IO(valueIO)) =>
        val keyF = keyIO.mapError(KafkaConsumerError)
        val valueF = valueIO.mapError(KafkaConsumerError)
        keyF <&> valueF
      case (DeserializerResponse.Success(keyDeserializer), DeserializerResponse.IO(valueIO)) =>
        valueIO
          .mapBoth(
            KafkaConsumerError,
            v => (keyDeserializer, v)
          )
      case (DeserializerResponse.IO(keyIO), DeserializerResponse.Success(valueDeserializer)) =>
        keyIO
          .mapBoth(
            KafkaConsumerError,
            k => (k, valueDeserializer)
          )
    }
  }

  /**
   * Formats whose deserialized text is expected to be JSON. Any format not listed yields false and
   * is left out of path sampling.
   */
  private def isJsonType(format: DeserializedFormat): Boolean = format match {
    case _: DeserializedFormat.DeserializedAvro => true
    case _: DeserializedFormat.DeserializedAvroSR => true
    case DeserializedFormat.DeserializedEmbeddedAvro => true
    case _: DeserializedFormat.DeserializedJsonSR => true
    case DeserializedFormat.DeserializedJson => true
    case DeserializedFormat.DeserializedMessagePack => true
    case _: DeserializedFormat.DeserializedProtobuf => true
    case _: DeserializedFormat.DeserializedProtobufSR => true
    case _ => false
  }

  /**
   * Yields JSON only for deserialized data with a JSON-type format and the skip flag unset. Text
   * that fails to parse is dropped as None rather than failing the fold.
   */
  private def extractJsonFromRecordData(data: ConsumeData.Record.Data): Option[Json] = {
    data match {
      case ConsumeData.Record.Data.Deserialized(Some(DeserializedData(format, data, _, skip)), _) if !skip && isJsonType(format) => {
        parse(data).toOption
      }
      case _ => None
    }
  }

  /**
   * Calls this class's own consumeTopic, so sampling records for path discovery goes through the
   * unaudited implementation. The decorator's jsonPath adds no audit event either.
   */
  override def jsonPath(
                clusterId: ClusterId,
                userIdentity: User,
                topic: TopicName,
                partitions: NonEmptyList[PartitionId],
                advancedConfiguration: Option[AlrelinConsumerConfig]
              ): IO[ConsumeServiceError, JsonPathInfo] = {
    // Fixed sample: automatic key and value formats, no projection, filter or result cap, and
    // record-size limiting off. Consumption starts from LatestMinusX(100) and stops after a
    // Records(100) limit.
    consumeTopic(
      clusterId,
      userIdentity,
      topic,
      partitions,
      KeyFormat.Automatic,
      ValueFormat.Automatic,
      None,
      ConsumeFrom.LatestMinusX(PosLong(100L)),
      ConsumeLimit.Records(PosInt(100)),
      None,
      None,
      advancedConfiguration,
      false,
    ).runFold((List.empty[Json], List.empty[Json])){
      (acc, data: ConsumeData) =>
        // Each record's parsed key and value are prepended to separate lists. Order is reversed,
        // but the leaves end up in sets. Non-record items leave the accumulator unchanged.
        data match {
          case record: ConsumeData.Record => (
            extractJsonFromRecordData(record.key).toList ++ acc._1,
            extractJsonFromRecordData(record.value).toList ++ acc._2
          )
          case _ => acc
        }
    }.map(result => JsonPathInfo(JsonTools.computeLeaf(result._1), JsonTools.computeLeaf(result._2)))
  }
}

// format: on
object ConsumeServiceLive {
  /**
   * Built once per layer. The cache is created here, so every consumeTopic call on this service
   * shares the same consumer-group lookups.
   */
  val layer: URLayer[
    AuditLogService & PolicyService & DeserializerService & KafkaClientFactory & ConsumerGroupService & ClusterService & CertificateRepository,
    ConsumeService] = ZLayer.fromZIO(for {
    clusterService <- ZIO.service[ClusterService]
    consumerGroupService <- ZIO.service[ConsumerGroupService]
    kafkaClientFactory <- ZIO.service[KafkaClientFactory]
    deserializerService <- ZIO.service[DeserializerService]
    policyService <- ZIO.service[PolicyService]
    auditLogService <- ZIO.service[AuditLogService]
    cachedConsumerGroupExists <- makeCachedConsumerGroupExists(consumerGroupService)
    certificateRepository <- ZIO.service[CertificateRepository]
  } yield new AuditLoggedConsumeServiceLive(auditLogService)(
    new ConsumeServiceLive(
      clusterService,
      kafkaClientFactory,
      deserializerService,
      policyService,
      certificateRepository,
      (cluster, consumerGroupName) => cachedConsumerGroupExists.get(cluster -> consumerGroupName)
    )
  ))

  /**
   * The cache key includes the whole KafkaCluster value, so an equal group name on a different
   * cluster value is looked up separately. Capacity is 5000 entries.
   */
  private def makeCachedConsumerGroupExists(
      consumerGroupService: ConsumerGroupService
  ): UIO[Cache[(KafkaCluster, ConsumerGroupName), ConsumeServiceError, Unit]] = MonitoredCache.makeWith(
    name = MetricName("consumer_service_consumer_group_exists"),
    capacity = 5000,
    timeToLive = {
      // With a one-minute success TTL, a group deleted after a successful check can still pass for
      // up to a minute.
      case zio.Exit.Success(_) => 1.minutes
      case zio.Exit.Failure(_) => Duration.Zero
    },
    // Only successful lookups are cached; failures are retried on the next call
    lookup = Lookup { case (cluster, consumerGroupName) =>
      consumerGroupService
        .doesConsumerGroupExist(consumerGroupName, cluster)
        .mapError(e => checkConsumerGroupExistsError(consumerGroupName, e))
        .flatMap { consumerGroupExist =>
          // A missing group becomes a failure. Because failures get a zero TTL, a group that does
          // not exist is checked again on every call.
          ZIO.fail(consumerGroupNotFound(consumerGroupName)).unless(consumerGroupExist).unit
        }
    }
  )
}

/**
 * A null cause is turned into None through Option, so subclasses may omit it.
 */
sealed abstract class ConsumeServiceError(
    kind: ConsoleErrorKind,
    title: String,
    message: String,
    cause: Throwable = null
) extends ConsoleError(kind, title, message, Option(cause))
object ConsumeServiceError {
  /**
   * Raised only from handleConsumeError when Kafka reports a TimeoutException.
   */
  final case class TimeoutError(errorCause: TimeoutException)
      extends ConsumeServiceError(
        ConsoleErrorKind.ExternalError,
        "Timeout",
        "A timeout occurred when trying to contact your Kafka cluster",
        cause = errorCause
      )

  /**
   * Used for consumer construction failures, deserializer failures and non-timeout Kafka errors
   * alike, so its message is generic.
   */
  final case class KafkaConsumerError(errorCause: Throwable)
      extends ConsumeServiceError(
        ConsoleErrorKind.ExternalError,
        "Error with consumer",
        "Error with consumer",
        cause = errorCause
      )

  /**
   * Classified as BadRequest, unlike the Kafka-side errors, which are ExternalError.
   */
  final case class BadFilter(msg: String, errorCause: Throwable = null)
      extends ConsumeServiceError(
        ConsoleErrorKind.BadRequest,
        "Invalid filter",
        msg,
        errorCause
      )
  object BadFilter {
    /**
     * Builds the user-facing message from the throwable's own message and keeps the throwable as
     * the cause.
     */
    def apply(cause: Throwable): BadFilter = {
      BadFilter(cause.getMessage, cause)
    }
  }

  /**
   * Produced when the cluster lookup succeeds but returns no cluster, as opposed to
   * GetClusterError for a failed lookup.
   */
  final case class ClusterNotFound(id: ClusterId)
      extends ConsumeServiceError(
        NotFound,
        "Cluster not found",
        s"Cluster $id not found",
        null
      )

  final case class GetClusterError(clusterId: ClusterId, errorCause: Throwable)
      extends ConsumeServiceError(
        InternalError,
        "Cannot get cluster",
        s"""Error while getting cluster "$clusterId"""",
        errorCause
      )

  /**
   * Built from the consumer's TopicNotFound. The consumer's second field is dropped, so the cause
   * stays null.
   */
  final case class TopicNotFound(topicName: TopicName, errorCause: Throwable = null)
      extends ConsumeServiceError(
        NotFound,
        "Topic not found",
        s"""Topic "$topicName" not found""",
        errorCause
      )

  /**
   * Reports every missing topic-partition from the consumer's error in one message.
   */
  final case class NonExistingPartitions(topicPartitions: NonEmptySet[TopicPartition])
      extends ConsumeServiceError(
        NotFound,
        "Non existing partitions",
        s"Following partitions do not exist: ${topicPartitions.mkString(" ,")}",
        null
      )

  /**
   * Wraps failures of the existence query itself. A successful query answering "no" yields
   * ConsumerGroupNotFound instead.
   */
  final case class CheckConsumerGroupExistsError(consumerGroupName: ConsumerGroupName, errorCause: Throwable)
      extends ConsumeServiceError(
        ConsoleErrorKind.ExternalError,
        "Cannot get consumer group",
        s"""Error while checking if consumer group "$consumerGroupName" exists""",
        errorCause
      )

  /**
   * Produced by the cache lookup when the group does not exist on the cluster.
   */
  final case class ConsumerGroupNotFound(consumerGroupName: ConsumerGroupName)
      extends ConsumeServiceError(
        NotFound,
        "Consumer group not found",
        s"""Consumer group "$consumerGroupName" not found""",
        null
      )

  final case class SchemaRegistryError(errorCause: Throwable)
      extends ConsumeServiceError(
        ConsoleErrorKind.ExternalError,
        "Error with schema registry",
        "",
        errorCause
      )

  case object SchemaRegistryNotFound
      extends ConsumeServiceError(
        NotFound,
        "Schema registry must be provided",
        "Schema registry must be set for this cluster when using deserialization with schema registry",
        null
      )

  /**
   * Wraps any failure from the policy service while fetching masking rules for the topic.
   */
  final case class GetDataMaskingRulesError(errorCause: Throwable)
      extends ConsumeServiceError(
        InternalError,
        "Cannot get data masking rules",
        "Error while getting data masking rules",
        errorCause
      )

  /**
   * Result of jsonPath: leaf sets computed separately from sampled keys and sampled values.
   */
  final case class JsonPathInfo(key: Set[Leaf], value: Set[Leaf])
  object JsonPathInfo {
    /**
     * Caliban derives the GraphQL schema for this type generically, which needs a Schema for Leaf
     * in scope.
     */
    implicit lazy val schema: Schema[Any, JsonPathInfo] = Schema.gen
  }

  /**
   * These helpers return the base error type, which keeps inferred types at ConsumeServiceError in
   * someOrFail and mapError chains.
   */
  def clusterNotFound(id: ClusterId): ConsumeServiceError = ClusterNotFound(id)
  def consumerGroupNotFound(consumerGroupName: ConsumerGroupName): ConsumeServiceError =
    ConsumerGroupNotFound(consumerGroupName)
  def getClusterError(clusterId: ClusterId, cause: Throwable): ConsumeServiceError =
    GetClusterError(clusterId, cause)
  def checkConsumerGroupExistsError(
      consumerGroupName: ConsumerGroupName,
      cause: Throwable
  ): ConsumeServiceError =
    CheckConsumerGroupExistsError(consumerGroupName, cause)
}

/**
 * Decorator that adds audit logging around the wrapped service and otherwise forwards calls
 * unchanged.
 */
final private[service] class AuditLoggedConsumeServiceLive(auditLogService: AuditLogService)(
    delegator: ConsumeService
) extends ConsumeService {

  override def consumeTopic(
      clusterId: ClusterId,
      userIdentity: User,
      topic: TopicName,
      partitions: NonEmptyList[PartitionId],
      keyFormat: KeyFormat,
      valueFormat: ValueFormat,
      valueJsonProjection: Option[String],
      consumeFrom: ConsumeFrom,
      limit: ConsumeLimit,
      maxNumberOfResults: Option[PosInt],
      filter: Option[ConsumeFilter],
      advancedConfiguration: Option[AlrelinConsumerConfig],
      limitRecordSize: Boolean
  ): Stream[ConsumeServiceError, ConsumeData] = {
    // The audit event records the request parameters except maxNumberOfResults,
    // advancedConfiguration and limitRecordSize.
    delegator
      .consumeTopic(
        clusterId,
        userIdentity,
        topic,
        partitions,
        keyFormat,
        valueFormat,
        valueJsonProjection,
        consumeFrom,
        limit,
        maxNumberOfResults,
        filter,
        advancedConfiguration,
        limitRecordSize
      )
      .auditLog(
        auditLogService,
        AuditLogEvent.Topic.browsed(clusterId, topic, userIdentity, partitions, keyFormat, valueFormat, valueJsonProjection, consumeFrom, limit, filter)
      )
  }

  /**
   * Forwarded without an audit event.
   */
  override def jsonPath(
                         clusterId: ClusterId,
                         userIdentity: User,
                         topic: TopicName,
                         partitions: NonEmptyList[PartitionId],
                         advancedConfiguration: Option[AlrelinConsumerConfig]
                       ): IO[ConsumeServiceError, JsonPathInfo] = {
    delegator.jsonPath(clusterId, userIdentity, topic, partitions, advancedConfiguration)
  }
}
