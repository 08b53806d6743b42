/*
 * Streams generated records into a Kafka topic on one of the caller's clusters and emits the
 * metadata of what was written. ProduceServiceLive first looks up the cluster and the
 * organization's certificates in parallel. It then checks that the topic exists and, when a
 * partition is forced, that the topic has that partition. Only then does it build key and value
 * serializers and generators and a producer layer, and run the producer's stream. The exposed
 * layer always wraps the live service in AuditLoggedProduceServiceLive, so produce streams carry
 * an audit-log event. Every failure along the way is turned into a case of the ProduceTopicError
 * hierarchy at the end.
 */
package io.alrelin.devtools.api.core.service

import io.alrelin.admin.domain.models.Certificate
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.audit.service.AuditLogService
import io.alrelin.core.domain.auth.ApiCaller.User
import io.alrelin.core.domain.cluster.KafkaCluster
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.clusters.values.KafkaServerCaPem
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.types.cluster._
import io.alrelin.devtools.api.common.types.producer._
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName
import io.alrelin.devtools.api.core.adapters.KafkaClientFactory
import io.alrelin.devtools.api.core.adapters.KafkaProducer
import io.alrelin.devtools.api.core.adapters.auditlog.AuditLogEvent
import io.alrelin.devtools.api.core.adapters.auditlog.AuditLogSyntax.AuditLogZStreamOps
import io.alrelin.devtools.api.core.config.KafkaProducerConfig
import io.alrelin.devtools.api.core.model.producer.Ack
import io.alrelin.devtools.api.core.model.producer.ProducerCompressionType
import io.alrelin.devtools.api.core.model.producer.ProducerMode
import io.alrelin.devtools.api.core.model.producer.ProducerType
import io.alrelin.devtools.api.core.model.producer.Renderer
import io.alrelin.devtools.api.core.model._
import io.alrelin.devtools.api.core.service.ProduceTopicError._
import zio._
import zio.stream.Stream
import zio.stream.ZStream

import io.alrelin.devtools.api.common.LanguageExtensions.*

/**
 * headers defaults to no headers and forcePartitionId to None, which lets the producer choose
 * partitions.
 */
trait ProduceService {

  /**
   * Failures come back as typed ProduceTopicError values in the stream's error channel; each
   * element is a chunk of metadata for records already sent.
   */
  def produce(
      userIdentity: User,
      clusterId: ClusterId,
      topic: TopicName,
      key: ProducerType,
      value: ProducerType,
      chunkSize: ChunkSize,
      compression: ProducerCompressionType,
      idempotence: Boolean,
      ack: Ack,
      mode: ProducerMode,
      headers: List[Header] = List.empty,
      forcePartitionId: Option[PartitionId] = Option.empty
  ): Stream[ProduceTopicError, Chunk[RecordMetadata]]
}

/**
 * Holds no mutable state, so one instance can serve concurrent produce calls.
 */
final class ProduceServiceLive(
    clusterService: ClusterService,
    topicService: TopicService,
    factory: KafkaClientFactory,
    serializerService: SerializerService,
    generatorService: GeneratorService,
    certificateRepository: CertificateRepository
) extends ProduceService {

  /**
   * Maps each serializer error onto the ProduceTopicError case of the same meaning, keeping the
   * subject name or underlying cause where there is one.
   */
  private def handleSerializerServiceError(error: SerializerService.Error): ProduceTopicError = error match {
    case SerializerService.Error.SchemaRegistryNotFound                  => ProduceTopicError.SchemaRegistryNotFound
    case SerializerService.Error.GlueSchemaRegistryNotSupported          => ProduceTopicError.GlueSchemaRegistryNotSupported
    case SerializerService.Error.ConfluentLikeSchemaRegistryNotSupported =>
      ProduceTopicError.ConfluentLikeSchemaRegistryNotSupported
    case SerializerService.Error.SubjectNotFound(subjectName)            =>
      ProduceTopicError.SubjectNotFound(subjectName)
    case SerializerService.Error.SchemaRegistryError(cause)              => ProduceTopicError.SchemaRegistryError(cause)
  }

  override def produce(
      userIdentity: User,
      clusterId: ClusterId,
      topicName: TopicName,
      key: ProducerType,
      value: ProducerType,
      chunkSize: ChunkSize,
      compression: ProducerCompressionType,
      idempotence: Boolean,
      ack: Ack,
      mode: ProducerMode,
      headers: List[Header],
      forcePartitionId: Option[PartitionId]
  ): Stream[ProduceTopicError, Chunk[RecordMetadata]] = {

    // Renderers come from the key and value types and are passed to KafkaProducer.produce as using
    // parameters.
    val keyRenderer                           = Renderer.fromProducerType(key)
    val valueRenderer                         = Renderer.fromProducerType(value)

    // Builds serializers and generators, then streams records through a producer built for this cluster
    def doProduce(cluster: KafkaCluster, certificates: List[Certificate]) =
      // unwrapScoped runs the setup effect in a scope that stays open until the returned stream
      // finishes, so anything acquired during setup outlives the for-comprehension.
      ZStream.unwrapScoped {
        for {
          // The cluster's optional schema registry and the certificates as CA PEMs are handed to
          // the serializer. The key serializer is built before the value serializer, and the first
          // failure stops the setup.
          keySerializer     <-
            serializerService
              .toKeySerializer(
                key,
                cluster.schemaRegistry.map(_.schemaRegistry),
                certificates.map(certificate => KafkaServerCaPem.fromCert(certificate))
              )
              .mapError(handleSerializerServiceError)
          valueSerializer   <-
            serializerService
              .toValueSerializer(
                value,
                cluster.schemaRegistry.map(_.schemaRegistry),
                certificates.map(certificate => KafkaServerCaPem.fromCert(certificate))
              )
              .mapError(handleSerializerServiceError)
          // This is a plain binding, not an effect; the converted PEM list is reused by both
          // generators.
          certificatesParsed = certificates.map(certificate => KafkaServerCaPem.fromCert(certificate))
          // Any generator failure is wrapped in GeneratorError with its cause kept.
          keyGen            <-
            generatorService
              .generator(key, cluster.schemaRegistry.map(_.schemaRegistry), certificatesParsed)
              .mapError(GeneratorError.apply)
          valueGen          <-
            generatorService
              .generator(value, cluster.schemaRegistry.map(_.schemaRegistry), certificatesParsed)
              .mapError(GeneratorError.apply)
          // This binds a layer description rather than a running client. The producer is only
          // built when the stream below is run with provideLayer, using connection parameters from
          // the cluster plus certificates and the default producer config.
          producer           = factory.makeProducer(
                                 cluster.toBrokerConnectionParams(certificates),
                                 compression,
                                 idempotence,
                                 ack,
                                 KafkaProducerConfig.default
                               )
          // ZStream.service reads KafkaProducer from the environment that provideLayer(producer)
          // supplies. Any Throwable from the producer or its construction becomes
          // KafkaProducerError.
          stream             =
            ZStream
              .service[KafkaProducer]
              .flatMap(
                _.produce(
                  chunkSize = chunkSize,
                  topicName = topicName,
                  keyGen = keyGen,
                  valueGen = valueGen,
                  keySerializer = keySerializer,
                  valueSerializer = valueSerializer,
                  mode = mode,
                  headers = headers,
                  forcePartitionId = forcePartitionId
                )(using keyRenderer, valueRenderer)
              )
              .provideLayer(producer)
              .mapError(t => kafkaProducerError(t))
        } yield stream
      }

    // The lookup is scoped to the caller's organization and email. A lookup failure becomes
    // GetClusterError, and an empty result becomes ClusterNotFound.
    def getCluster(
        clusterId: ClusterId,
        userIdentity: User
    ): ZIO[Any, ProduceTopicError, KafkaCluster] =
      clusterService
        .byId(clusterId, userIdentity.organizationId, userIdentity.userEmail)
        .mapError(t => getClusterError(clusterId, t))
        .someOrFail(clusterNotFound(clusterId))

    // Loads the certificates stored for the organization. They feed both the broker connection
    // parameters and the schema-registry CA PEMs.
    def getCertificates(organizationId: OrganizationId) =
      certificateRepository.findByOrganizationId(organizationId)

    // Queries the topic over a broker connection built from the cluster and certificates. A failed
    // query becomes GetTopicError, and a missing topic becomes TopicNotFound.
    def getTopic(
        topicName: TopicName,
        cluster: KafkaCluster,
        certificates: List[Certificate]
    ): ZIO[Any, ProduceTopicError, Topic] =
      topicService
        .topic(cluster.toBrokerConnectionParams(certificates), topicName)
        .mapError(t => getTopicError(topicName, t))
        .someOrFail(topicNotFound(topicName))

    // Matches by partition id. For example, a topic with partitions 0, 1 and 2 and a forced
    // partition 5 fails with PartitionNotFound(5), before any producer is created.
    def partitionExists(topic: Topic, partitionId: PartitionId): ZIO[Any, ProduceTopicError, Unit] = {
      ZIO
        .fromOption(topic.partitions.find(_.partition == partitionId))
        .orElseFail(partitionNotFound(partitionId))
        .unit
    }

    // Each check is lifted into a one-element stream, so the steps run in order. The first failure
    // ends the stream, and doProduce only starts once every check has passed.
    for {
      // <&> runs the cluster and certificate lookups in parallel and pairs their results. If one
      // fails, the other is interrupted and the failure ends the stream.
      clusterAndCertificates  <- (getCluster(clusterId, userIdentity) <&> getCertificates(userIdentity.organizationId)).toStream()
      (cluster, certificates)  = clusterAndCertificates
      topic                   <- getTopic(topicName, cluster, certificates).toStream()
      // With no forced partition the check is skipped; otherwise the topic must contain that
      // partition.
      _                       <- forcePartitionId.fold(ZIO.unit)(partitionExists(topic, _)).toStream()
      metadata                <- doProduce(cluster, certificates)
    } yield metadata

  }
}

object ProduceServiceLive {
  /**
   * AuditLogService is needed only for the wrapper; the live service itself never receives it.
   */
  val layer: URLayer[
    ClusterService with TopicService with KafkaClientFactory with SerializerService with GeneratorService with CertificateRepository with AuditLogService,
    ProduceService
  ] =
    ZLayer.fromZIO(for {
      clusterService        <- ZIO.service[ClusterService]
      topicService          <- ZIO.service[TopicService]
      kafkaClientFactory    <- ZIO.service[KafkaClientFactory]
      serializerService     <- ZIO.service[SerializerService]
      generatorService      <- ZIO.service[GeneratorService]
      auditLogService       <- ZIO.service[AuditLogService]
      certificateRepository <- ZIO.service[CertificateRepository]
    } yield AuditLoggedProduceServiceLive(auditLogService)(
      new ProduceServiceLive(
        clusterService,
        topicService,
        kafkaClientFactory,
        serializerService,
        generatorService,
        certificateRepository
      )
    ))
}

/**
 * A decorator that forwards every argument unchanged to the wrapped service and attaches an audit
 * event to the resulting stream.
 */
private[service] final class AuditLoggedProduceServiceLive(auditLogService: AuditLogService)(delegator: ProduceService)
    extends ProduceService {

  /**
   * The audit event records cluster, topic, mode, key and value types, chunk size and user;
   * headers, compression, acks, idempotence and the forced partition are not part of it.
   */
  override def produce(
      userIdentity: User,
      clusterId: ClusterId,
      topic: TopicName,
      key: ProducerType,
      value: ProducerType,
      chunkSize: ChunkSize,
      compression: ProducerCompressionType,
      idempotence: Boolean,
      ack: Ack,
      mode: ProducerMode,
      headers: List[Header],
      forcePartitionId: Option[PartitionId]
  ): Stream[ProduceTopicError, Chunk[RecordMetadata]] = delegator
    .produce(
      userIdentity,
      clusterId,
      topic,
      key,
      value,
      chunkSize,
      compression,
      idempotence,
      ack,
      mode,
      headers,
      forcePartitionId
    )
    .auditLog(
      auditLogService,
      AuditLogEvent.Topic.producedRecord(clusterId, topic, mode, key, value, chunkSize, userIdentity)
    )
}

/**
 * message becomes the public error text. cause defaults to null for cases that have no underlying
 * exception.
 */
sealed abstract class ProduceTopicError(message: String, cause: Throwable = null)
    extends DevtoolsError(PublicErrorMessage("", message), cause)

object ProduceTopicError {
  final case class ClusterNotFound(id: ClusterId) extends ProduceTopicError(s"Cluster \"${id}\" not found")
  final case class TopicNotFound(topicName: TopicName) extends ProduceTopicError(s"Topic \"$topicName\" not found")
  final case class SubjectNotFound(subjectName: SubjectName) extends ProduceTopicError(s"Subject \"$subjectName\" not found")
  final case class PartitionNotFound(partitionId: PartitionId) extends ProduceTopicError(s"Partition $partitionId not found")

  final case class GetTopicError(topicName: TopicName, cause: Throwable)
      extends ProduceTopicError(s"Error while getting topic \"$topicName\"", cause)

  final case class GetClusterError(clusterId: ClusterId, cause: Throwable)
      extends ProduceTopicError(s"Error while getting cluster \"$clusterId\"", cause)

  /**
   * Reuses the producer exception's own message as the error text.
   */
  final case class KafkaProducerError(cause: Throwable) extends ProduceTopicError(cause.getMessage, cause)

  /**
   * This case and the two after it are raised by the serializer mapping and carry a fixed message
   * with no cause.
   */
  case object SchemaRegistryNotFound                  extends ProduceTopicError(
        "Schema registry must be set for this cluster when using serialization with schema registry"
      )
  case object GlueSchemaRegistryNotSupported          extends ProduceTopicError(
        "Glue schema registry not supported for this operation"
      )
  case object ConfluentLikeSchemaRegistryNotSupported extends ProduceTopicError(
        "Confluent like schema registry not supported for this operation"
      )
  final case class SchemaRegistryError(cause: Throwable)
      extends ProduceTopicError("Error with schema registry", cause)

  final case class GeneratorError(cause: Throwable)
      extends ProduceTopicError("Error when trying to generate data", cause)

  final case class GetCertificatesError(organizationId: OrganizationId, cause: Throwable)
      extends ProduceTopicError(s"Error while getting certificates for organization $organizationId", cause)

  /**
   * These helpers return the base ProduceTopicError type, so someOrFail and orElseFail infer
   * ProduceTopicError rather than a single case class.
   */
  def clusterNotFound(id: ClusterId): ProduceTopicError                                            = ClusterNotFound(id)
  def topicNotFound(topicName: TopicName): ProduceTopicError                                       = TopicNotFound(topicName)
  def partitionNotFound(partitionId: PartitionId): ProduceTopicError                               = PartitionNotFound(partitionId)
  def getTopicError(topicName: TopicName, cause: Throwable): ProduceTopicError                     = GetTopicError(topicName, cause)
  def getClusterError(clusterId: ClusterId, cause: Throwable): ProduceTopicError                   = GetClusterError(clusterId, cause)
  def kafkaProducerError(cause: Throwable): ProduceTopicError                                      = KafkaProducerError(cause)
  def getCertificatesError(organizationId: OrganizationId, cause: Throwable): ProduceTopicError    =
    GetCertificatesError(organizationId, cause)
}
