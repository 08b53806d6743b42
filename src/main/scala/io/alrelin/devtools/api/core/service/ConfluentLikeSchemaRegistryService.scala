/*
 * Exposes Confluent-compatible schema registry operations as ZIO tasks, with a typed error family
 * for the failures it raises: subject, version and compatibility management, schema lookup, and
 * serializer and deserializer construction. ConfluentLikeSchemaRegistryServiceLive does the work
 * for each call. It builds a ConfluentSchemaRegistryClient layer from KafkaClientFactory, runs one
 * client method inside it, and maps the client's unauthorized error through
 * handleConfluentClientError. Methods that take a SchemaRegistryId first resolve connection params
 * from the registry record and the organization's CA certificates; the others expect params from
 * the caller. AuditLoggedConfluentLikeSchemaRegistryServiceLive wraps the live service, records
 * audit events for writes and passes reads through. The companion layer wires the two together.
 */
package io.alrelin.devtools.api.core.service

import com.fasterxml.jackson.databind.node.ObjectNode
import com.google.protobuf.DynamicMessage
import io.alrelin.admin.domain.models.Certificate
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.audit.service.AuditLogService
import io.alrelin.core.domain.auth.ApiCaller.User
import io.alrelin.core.domain.cluster.{SchemaRegistry, SchemaRegistryWithId}
import io.alrelin.core.domain.cluster.SchemaRegistryWithId.SchemaRegistryId
import io.alrelin.core.domain.clusters.values.{ClusterId, KafkaServerCaPem}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.devtools.api.common.AlrelinLibsExtensions.AlrelinSchemaOps
import io.alrelin.devtools.api.common.LanguageExtensions.{mapC, unsafe}
import io.alrelin.devtools.api.common.model.ConfluentSchemaRegistryConnectionParams
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.common.types.primitives.Natural
import io.alrelin.devtools.api.common.types.schemaregistry.{SchemaVersion, SubjectName}
import io.alrelin.devtools.api.core.adapters.ConfluentSchemaRegistryClient.{
  NewSchemaIncompatible,
  SchemaCheckCompatibilityResult,
  SchemaRegistryUnauthorized
}
import io.alrelin.devtools.api.core.adapters.{ConfluentSchemaRegistryClient, KafkaClientFactory}
import io.alrelin.devtools.api.core.adapters.auditlog.AuditLogEvent
import io.alrelin.devtools.api.core.adapters.auditlog.AuditLogSyntax.{auditLog, auditLogs}
import io.alrelin.devtools.api.core.model.SchemaRegistryWithId.{Compatibility, CompatibilityInheritance, Mode, SchemaFormat}
import io.alrelin.devtools.api.core.model.producer
import io.alrelin.devtools.api.core.model.producer.SubjectNameStrategy
import io.alrelin.devtools.api.core.model.schemaregistry.{CreatedConfluentSchema, SchemaData, SubjectAndVersion}
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import io.alrelin.serde.{AvroSchema, JsonSchema, ProtobufSchema, Schema}
import io.alrelin.serde.domain.DeserializedData
import io.confluent.kafka.schemaregistry.client.SchemaMetadata
import io.confluent.kafka.serializers.KafkaAvroSerializer
import io.confluent.kafka.serializers.json.KafkaJsonSchemaSerializer
import io.confluent.kafka.serializers.protobuf.KafkaProtobufSerializer
import zio.{Task, URLayer, ZIO, ZLayer}
import zio.kafka.serde.Deserializer
import zio.prelude.NonEmptySet

import java.time.Duration
import scala.jdk.CollectionConverters.MapHasAsJava
import scala.util.{Failure, Success, Try}

/**
 * Root of the errors this service raises. Each one carries a console error kind, a title and a
 * message. The default null throwable becomes None through Option, so subclasses that pass no
 * cause report none.
 */
sealed abstract class SchemaRegistryServiceErrors(
    kind: ConsoleErrorKind,
    title: String,
    message: String,
    throwable: Throwable = null)
    extends ConsoleError(kind, title, message, Option(throwable))

object SchemaRegistryServiceErrors {
  /**
   * Raised by getConfluentLikeSchemaRegistry when KafkaClusterService.registryById returns None
   * for the id, organization and user.
   */
  final case class SchemaRegistryNotFound(id: SchemaRegistryId)
      extends SchemaRegistryServiceErrors(
        ConsoleErrorKind.NotFound,
        title = "Schema registry not found",
        message = s"""Schema Registry with ID "$id" not found"""
      )

  /**
   * Raised by getConfluentLikeSchemaRegistryByClusterId when no registry record is found for the
   * cluster. It carries the cluster id because no registry id is known at that point.
   */
  final case class SchemaRegistryNotFoundForCluster(id: ClusterId)
      extends SchemaRegistryServiceErrors(
        ConsoleErrorKind.NotFound,
        title = "Schema registry not found",
        message = s"""Schema Registry for cluster with ID "$id" not found"""
      )

  /**
   * Raised when the registry record holds a Glue registry instead of a Confluent-like one. Both
   * lookups report the registry id, including the lookup by cluster, which takes it from the found
   * record.
   */
  final case class SchemaRegistryIsNotAConfluentLikeSchemaRegistry(id: SchemaRegistryId)
      extends SchemaRegistryServiceErrors(
        ConsoleErrorKind.BadRequest,
        title = "Wrong schema registry type",
        message = s"""Schema Registry with ID "$id" is not Confluent like"""
      )

  /**
   * Raised by getAvroSchemaById when the client returns None for the schema id.
   */
  final case class SchemaNotFound(schemaId: Natural)
    extends SchemaRegistryServiceErrors(
      ConsoleErrorKind.NotFound,
      title = "Schema not found",
      message = s"Schema with id $schemaId not found"
    )

  /**
   * Raised when the client returns None for a subject: in getAllVersions, latestSchema, the three
   * getLatest*BySubject methods and getSchemaId. The audited createSchema catches it to decide
   * that the subject does not exist yet, so changing where it is raised changes which audit event
   * is written.
   */
  final case class SubjectNotFound(subjectName: SubjectName)
    extends SchemaRegistryServiceErrors(
      ConsoleErrorKind.NotFound,
      title = "Subject not found",
      message = s"Subject with name $subjectName not found"
    )

  /**
   * The two strings are only reported, never compared. getAvroSchemaById passes "AVRO" and the
   * Confluent schemaType() of the actual schema, while the getLatest*BySubject methods pass
   * SchemaFormat values, so the spelling of the actual type depends on the caller.
   */
  final case class WrongSchemaType(expectedType: String, actualType: String)
      extends SchemaRegistryServiceErrors(
        ConsoleErrorKind.BadRequest,
        title = "Wrong schema type",
        message =
          s"""Requested Schema is not of the requested type. Requested Schema type: "$expectedType", actual Schema type: "${actualType}"""
      )

  /**
   * Returned as a Failure by computeSubjectName when a topic-based strategy is chosen without a
   * topic. createSchema lifts it into a failed task before any registry call.
   */
  case object MissingTopicName
      extends SchemaRegistryServiceErrors(
        ConsoleErrorKind.BadRequest,
        title = "Missing topic name",
        message = "Topic name is mandatory when using topic name strategy or topic record name strategy"
      )

  /**
   * Produced by handleConfluentClientError from the client's own unauthorized error of the same
   * name. It uses the BadRequest kind, and its message points the user to the registry
   * credentials.
   */
  case object SchemaRegistryUnauthorized
    extends SchemaRegistryServiceErrors(
      ConsoleErrorKind.BadRequest,
      title = "Unauthorized",
      message = s"SchemaRegistry answered with unauthorized status code, please check schema registry credentials"
    )
}

/**
 * Contract for Confluent-like registry access. Methods whose first group takes a SchemaRegistryId,
 * plus either a User or an organization and email, resolve the registry for that caller
 * themselves. Methods taking ConfluentSchemaRegistryConnectionParams expect the caller to have
 * resolved it already. Write operations take a User so the audited implementation can record who
 * made the change.
 */
trait ConfluentLikeSchemaRegistryService {

  /**
   * Succeeds with unit when the registry answers. The options choose between the factory's cached
   * client and a one-shot client with its own timeout.
   */
  def isReachable(
      confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams,
      options: ConfluentLikeSchemaRegistryService.IsReachableOptions
    ): Task[Unit]

  /**
   * The subject is either given directly (Left) or derived from a naming strategy (Right), which
   * needs a topic for topic-based strategies. A schema rejected as incompatible comes back as a
   * successful Left, while connection and lookup problems fail the task.
   */
  def createSchema(id: SchemaRegistryId, userIdentity: User)(
      subjectOrStrategy: Either[SubjectName, SubjectNameStrategy],
      topic: Option[TopicName],
      isKey: Boolean,
      schema: Schema
    ): Task[Either[NewSchemaIncompatible, CreatedConfluentSchema]]

  /**
   * Asks the registry whether the schema is compatible with the subject, after resolving the
   * registry by id for the organization and user.
   */
  def checkCompatibility(id: SchemaRegistryId, organizationId: OrganizationId, userEmail: Email)(
      subject: SubjectName,
      schema: Schema
    ): Task[SchemaCheckCompatibilityResult]

  /**
   * Changes the registry-wide compatibility; the audited implementation records it as a global
   * compatibility change.
   */
  def updateCompatibility(id: SchemaRegistryId, userIdentity: User)(
      compatibility: Compatibility
    ): Task[Unit]

  /**
   * Sets the same compatibility on every subject in the set, which is non-empty by type.
   */
  def updateSubjectsCompatibility(id: SchemaRegistryId, userIdentity: User)(
      subjects: NonEmptySet[SubjectName],
      compatibility: Compatibility
    ): Task[Unit]

  /**
   * Soft-deletes the given subjects; permanentDeleteSubjects below takes the same input and
   * removes them for good.
   */
  def softDeleteSubjects(id: SchemaRegistryId, userIdentity: User)(subjects: NonEmptySet[SubjectName]): Task[Unit]

  def permanentDeleteSubjects(id: SchemaRegistryId, userIdentity: User)(
      subjects: NonEmptySet[SubjectName]
    ): Task[Unit]

  /**
   * Each element pairs a subject with one version, so a subject may appear several times with
   * different versions.
   */
  def softDeleteVersions(id: SchemaRegistryId, userIdentity: User)(
      subjectAndVersions: NonEmptySet[SubjectAndVersion]
    ): Task[Unit]

  def permanentDeleteVersions(id: SchemaRegistryId, userIdentity: User)(
      subjectAndVersions: NonEmptySet[SubjectAndVersion]
    ): Task[Unit]

  /**
   * Resolves the registry record and fails unless it is Confluent-like; see the errors above for
   * the not-found and wrong-type cases.
   */
  def getConfluentLikeSchemaRegistry(
      id: SchemaRegistryId,
      organizationId: OrganizationId,
      userEmail: Email
    ): Task[SchemaRegistry.ConfluentLike]

  /*
   * Similar with [[ConfluentLikeSchemaRegistryService#getConfluentLikeSchemaRegistry]] but take a cluster id as input.
   */
  def getConfluentLikeSchemaRegistryByClusterId(
      id: ClusterId,
      organizationId: OrganizationId,
      userEmail: Email
    ): Task[SchemaRegistry.ConfluentLike]

  /**
   * The flag is passed to the client to include deleted subjects in the listing.
   */
  def getSubjects(
      confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams,
      lookupDeletedSubject: Boolean
    ): Task[Vector[SubjectName]]

  /**
   * Reads the registry-wide compatibility level.
   */
  def getGlobalLevelCompatibility(
      confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams
    ): Task[Compatibility]

  /**
   * Returns the subject's compatibility as a CompatibilityInheritance, built by the client.
   */
  def getCompatibility(
      confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams
    )(subject: SubjectName
    ): Task[CompatibilityInheritance]

  /**
   * Fails with SubjectNotFound when the client reports no versions for the subject instead of
   * returning an empty vector.
   */
  def getAllVersions(
      confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams
    )(subject: SubjectName
    ): Task[Vector[SchemaVersion]]

  /**
   * None is passed through from the client unchanged.
   */
  def getMode(confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams): Task[Option[Mode]]

  /**
   * Returns the latest schema data even when it could not be parsed, unlike the
   * getLatest*BySubject methods, which fail on unparsed data.
   */
  def latestSchema(
      confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams
    )(subject: SubjectName
    ): Task[SchemaData.Confluent]

  /**
   * Unlike the other lookups, a missing version is a successful None here; the deleted flag is
   * forwarded to the client.
   */
  def schemaByVersion(id: SchemaRegistryId, organizationId: OrganizationId, userEmail: Email)(
      subjectName: SubjectName,
      schemaVersion: SchemaVersion,
      deleted: Boolean
    ): Task[Option[SchemaData.Confluent]]

  /**
   * None is passed through from the client when it has no format for the id.
   */
  def getSchemaFormatById(
      confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams
    )(id: Natural
    ): Task[Option[SchemaFormat]]

  /**
   * Fails with SchemaNotFound for an unknown id and with WrongSchemaType when the schema is not
   * Avro.
   */
  def getAvroSchemaById(confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams)(id: Natural): Task[AvroSchema]

  /** Look up latest version of the schema for a subject.
    * @return
    *   parsed schema and its metadata
    */
  def getLatestAvroSchemaBySubject(confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams)(
      subject: SubjectName
    ): Task[(AvroSchema, SchemaMetadata)]

  /**
   * Same contract as the Avro variant above, but requires a JSON schema.
   */
  def getLatestJsonSchemaBySubject(confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams)(
      subject: SubjectName
    ): Task[(JsonSchema, SchemaMetadata)]

  /**
   * Same contract as the Avro variant above, but requires a Protobuf schema.
   */
  def getLatestProtobufSchemaBySubject(confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams)(
      subject: SubjectName
    ): Task[(ProtobufSchema, SchemaMetadata)]

  /**
   * Looks up the registry id of an exact schema under a subject. A None from the client is
   * reported as SubjectNotFound, even when the subject exists but the schema does not.
   */
  def getSchemaId(
      confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams
    )(subject: SubjectName,
      schema: Schema
    ): Task[Natural]

  /**
   * The three deserializer factories fail the task when the client's Try fails; isKey selects key
   * or value deserialization.
   */
  def makeAvroDeserializer(confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams, isKey: Boolean): Task[Deserializer[Any, Option[DeserializedData]]]
  def makeProtobufDeserializer(confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams, isKey: Boolean): Task[Deserializer[Any, Option[DeserializedData]]]
  def makeJsonDeserializer(confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams, isKey: Boolean): Task[Deserializer[Any, Option[DeserializedData]]]

  /**
   * The returned serializer never registers schemas and is pinned to subjectId; see commonOptions
   * in the live class.
   */
  def makeAvroSerializer(
      confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams,
      strategy: SubjectNameStrategy,
      isKey: Boolean,
      subjectId: Int
    ): Task[KafkaAvroSerializer]

  def makeJsonSerializer(
      confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams,
      strategy: SubjectNameStrategy,
      isKey: Boolean,
      subjectId: Int
    ): Task[KafkaJsonSchemaSerializer[ObjectNode]]

  def makeProtobufSerializer(
      confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams,
      strategy: SubjectNameStrategy,
      isKey: Boolean,
      subjectId: Int
    ): Task[KafkaProtobufSerializer[DynamicMessage]]
}

/**
 * Holds the reachability options, which decide how isReachable obtains its client.
 */
object ConfluentLikeSchemaRegistryService {

  /**
   * Selects which client isReachable uses; empty and oneShotCall below are the smart constructors.
   */
  sealed trait IsReachableOptions
  object IsReachableOptions {

    /** Reachability is checked through the cached client.
      */
    case object CachedClientCall extends IsReachableOptions
    /**
     * Uses a client created just for this check, with the given timeout.
     */
    final case class OneShotCall(timeout: Duration) extends IsReachableOptions

    /**
     * Converts the matching options type of SchemaRegistryService case for case, keeping the
     * timeout, so callers of either service can share one choice.
     */
    def from(options: SchemaRegistryService.IsReachableOptions): IsReachableOptions =
      options match {
        case SchemaRegistryService.IsReachableOptions.CachedClientCall     => IsReachableOptions.CachedClientCall
        case SchemaRegistryService.IsReachableOptions.OneShotCall(timeout) => IsReachableOptions.OneShotCall(timeout)
      }

    /** Checks reachability through the cached client.
      */
    def empty: IsReachableOptions = CachedClientCall

    /** Checks reachability with a non-cached client and the given timeout.
      */
    def oneShotCall(timeout: Duration): IsReachableOptions = OneShotCall(timeout)
  }
}

/**
 * Live implementation that talks to the registry. Each call builds a client layer from factory for
 * the given params, so no client is held in fields. kafkaClusterService resolves registry records
 * and certificates supplies the organization's CA certificates.
 */
final class ConfluentLikeSchemaRegistryServiceLive(
    factory: KafkaClientFactory,
    kafkaClusterService: KafkaClusterService,
    certificates: CertificateRepository
  ) extends ConfluentLikeSchemaRegistryService {
  import ConfluentLikeSchemaRegistryServiceLive.HandleErrorWrapper

  /**
   * Loads the organization's stored certificates and converts each one with
   * KafkaServerCaPem.fromCert; an empty result gives an empty list.
   */
  private def findCertificates(organizationId: OrganizationId): Task[List[KafkaServerCaPem]] =
    mapC(certificates.findByOrganizationId(organizationId))((certificate: Certificate) =>
      KafkaServerCaPem.fromCert(certificate)
    )

  /**
   * Builds the params used by every id-based method: the organization's CA certificates plus the
   * resolved Confluent-like registry. Certificates are loaded first, so a certificate lookup
   * failure fails the call before the registry is resolved; a missing or Glue registry fails it
   * with the matching service error.
   */
  private def getConnectionParams(id: SchemaRegistryId, organizationId: OrganizationId, user: Email) =
    for {
      certs <- findCertificates(organizationId)
      registry <- getConfluentLikeSchemaRegistry(id, organizationId, user)
    } yield ConfluentSchemaRegistryConnectionParams(registry, certs)

  /**
   * Runs the client's isReachable inside whichever client layer the options select. Error mapping
   * happens before the log, so an unauthorized answer is logged as the service error.
   */
  override def isReachable(
      confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams,
      options: ConfluentLikeSchemaRegistryService.IsReachableOptions
    ): Task[Unit] = {
    import ConfluentLikeSchemaRegistryService.IsReachableOptions
    // Layer construction errors and the client call's errors both land in this one task, so a
    // client that cannot even be built counts as unreachable.
    ZIO
      .serviceWithZIO[ConfluentSchemaRegistryClient](_.isReachable)
      .provideLayer(options match {
        case IsReachableOptions.CachedClientCall => factory.makeCachedConfluentSchemaRegistryClient(confluentLikeSchemaRegistry)
        case IsReachableOptions.OneShotCall(timeout) => factory.makeConfluentSchemaRegistryClient(confluentLikeSchemaRegistry, timeout)
      })
      .handleConfluentClientError
      .tapError(e => ZIO.logErrorCause("ConfluentSchemaRegistryService::isReachable call failed", zio.Cause.fail(e)))
  }

  /**
   * Delegates to the client and then adds the resolved subject and the schema's shown text to the
   * returned id. An incompatible result stays a Left and is not turned into a failure.
   */
  override def createSchema(id: SchemaRegistryId, userIdentity: User)(
      subjectOrStrategy: Either[SubjectName, producer.SubjectNameStrategy],
      topic: Option[TopicName],
      isKey: Boolean,
      schema: Schema
    ): Task[Either[NewSchemaIncompatible, CreatedConfluentSchema]] =
    for {
      // The subject name is computed before any lookup, so a missing topic fails the call without
      // touching the cluster service or the registry.
      subjectName <- ZIO.fromTry(
        ConfluentLikeSchemaRegistryServiceLive.computeSubjectName(subjectOrStrategy, topic, isKey, schema)
      )
      params <- getConnectionParams(id, userIdentity.organizationId, userIdentity.userEmail)
      // The client result is an Either, so mapping on it fills in only the success side.
      idOrIncompatible <- ZIO
        .serviceWithZIO[ConfluentSchemaRegistryClient](_.createSchema(subjectName, schema))
        .provideLayer(factory.makeCachedConfluentSchemaRegistryClient(params))
        .handleConfluentClientError
    } yield idOrIncompatible.map(id => CreatedConfluentSchema(id, subjectName, schema.show))

  /**
   * Resolves params from the id, then runs the client's compatibility check with the cached
   * client.
   */
  override def checkCompatibility(id: SchemaRegistryId, organizationId: OrganizationId, userEmail: Email)(
      subject: SubjectName,
      schema: Schema
    ): Task[SchemaCheckCompatibilityResult] = for {
    confluentLikeSchemaRegistry <- getConnectionParams(id, organizationId, userEmail)
    res <- ZIO
      .serviceWithZIO[ConfluentSchemaRegistryClient](_.checkCompatibility(subject, schema))
      .provideLayer(factory.makeCachedConfluentSchemaRegistryClient(confluentLikeSchemaRegistry))
      .handleConfluentClientError
  } yield res

  /**
   * Writes follow one shape: resolve params from the id, run one client call in the cached client
   * layer, map errors and discard the result.
   */
  override def updateCompatibility(id: SchemaRegistryId, userIdentity: User)(
      compatibility: Compatibility
    ): Task[Unit] = for {
    confluentLikeSchemaRegistry <- getConnectionParams(id, userIdentity.organizationId, userIdentity.userEmail)
    _ <- ZIO
      .serviceWithZIO[ConfluentSchemaRegistryClient](_.updateCompatibility(compatibility))
      .provideLayer(factory.makeCachedConfluentSchemaRegistryClient(confluentLikeSchemaRegistry))
      .handleConfluentClientError
  } yield ()

  /**
   * Passes the whole non-empty set to the client in a single call, not one call per subject.
   */
  override def updateSubjectsCompatibility(id: SchemaRegistryId, userIdentity: User)(
      subjects: NonEmptySet[SubjectName],
      compatibility: Compatibility
    ): Task[Unit] = for {
    confluentLikeSchemaRegistry <- getConnectionParams(id, userIdentity.organizationId, userIdentity.userEmail)
    _ <- ZIO
      .serviceWithZIO[ConfluentSchemaRegistryClient](_.updateSubjectsCompatibility(subjects, compatibility))
      .provideLayer(factory.makeCachedConfluentSchemaRegistryClient(confluentLikeSchemaRegistry))
      .handleConfluentClientError
  } yield ()

  override def softDeleteSubjects(id: SchemaRegistryId, userIdentity: User)(subjects: NonEmptySet[SubjectName]): Task[Unit] = for {
    confluentLikeSchemaRegistry <- getConnectionParams(id, userIdentity.organizationId, userIdentity.userEmail)
    _ <- ZIO
      .serviceWithZIO[ConfluentSchemaRegistryClient](_.softDeleteSubjects(subjects))
      .provideLayer(factory.makeCachedConfluentSchemaRegistryClient(confluentLikeSchemaRegistry))
      .handleConfluentClientError
  } yield ()

  /**
   * Same shape as softDeleteSubjects, calling the client's permanent delete instead.
   */
  def permanentDeleteSubjects(id: SchemaRegistryId, userIdentity: User)(subjects: NonEmptySet[SubjectName]): Task[Unit] = for {
    confluentLikeSchemaRegistry <- getConnectionParams(id, userIdentity.organizationId, userIdentity.userEmail)
    _ <- ZIO
      .serviceWithZIO[ConfluentSchemaRegistryClient](_.permanentDeleteSubjects(subjects))
      .provideLayer(factory.makeCachedConfluentSchemaRegistryClient(confluentLikeSchemaRegistry))
      .handleConfluentClientError
  } yield ()

  /**
   * The subject-and-version pairs are forwarded as one set; grouping by subject happens only in
   * the audited wrapper.
   */
  override def softDeleteVersions(id: SchemaRegistryId, userIdentity: User)(
      subjectAndVersions: NonEmptySet[SubjectAndVersion]
    ): Task[Unit] = for {
    confluentLikeSchemaRegistry <- getConnectionParams(id, userIdentity.organizationId, userIdentity.userEmail)
    _ <- ZIO
      .serviceWithZIO[ConfluentSchemaRegistryClient](_.softDeleteVersions(subjectAndVersions))
      .provideLayer(factory.makeCachedConfluentSchemaRegistryClient(confluentLikeSchemaRegistry))
      .handleConfluentClientError
  } yield ()

  override def permanentDeleteVersions(id: SchemaRegistryId, userIdentity: User)(
      subjectAndVersions: NonEmptySet[SubjectAndVersion]
    ): Task[Unit] = for {
    confluentLikeSchemaRegistry <- getConnectionParams(id, userIdentity.organizationId, userIdentity.userEmail)
    _ <- ZIO
      .serviceWithZIO[ConfluentSchemaRegistryClient](_.permanentDeleteVersions(subjectAndVersions))
      .provideLayer(factory.makeCachedConfluentSchemaRegistryClient(confluentLikeSchemaRegistry))
      .handleConfluentClientError
  } yield ()

  /**
   * Read methods that take params skip certificate and registry resolution and go straight to the
   * client.
   */
  override def getSchemaFormatById(
      confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams
    )(id: Natural
    ): Task[Option[SchemaFormat]] = {
    ZIO
      .serviceWithZIO[ConfluentSchemaRegistryClient](_.getSchemaFormatById(id))
      .provideLayer(factory.makeCachedConfluentSchemaRegistryClient(confluentLikeSchemaRegistry))
      .handleConfluentClientError
  }

  /**
   * The None check and the type check run inside the client layer, so their failures share the
   * same error mapping as client failures.
   */
  override def getAvroSchemaById(confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams)(id: Natural): Task[AvroSchema] = {
    ZIO
      .serviceWithZIO[ConfluentSchemaRegistryClient](_.getSchemaById(id))
      .someOrFail(SchemaRegistryServiceErrors.SchemaNotFound(id))
      .flatMap {
        // The Avro case must come first: every Avro schema also matches the Schema pattern below.
        case avro: AvroSchema         => ZIO.succeed(avro)
        // The actual type comes from the wrapped Confluent schema, e.g. a Protobuf schema fails
        // with expected "AVRO" and its own schemaType().
        case other: Schema            => ZIO.fail(SchemaRegistryServiceErrors.WrongSchemaType("AVRO", other.confluentSchema.schemaType()))
      }
      .provideLayer(factory.makeCachedConfluentSchemaRegistryClient(confluentLikeSchemaRegistry))
      .handleConfluentClientError
  }

  /**
   * Maps the optional registry record to a result: a Confluent-like registry succeeds, a Glue
   * registry fails as BadRequest and a missing record fails as NotFound.
   */
  override def getConfluentLikeSchemaRegistry(
      id: SchemaRegistryId,
      organizationId: OrganizationId,
      userEmail: Email
    ): Task[SchemaRegistry.ConfluentLike] = kafkaClusterService
    .registryById(id, organizationId, userEmail)
    .flatMap {
      case Some(SchemaRegistryWithId(_, confluentLike: SchemaRegistry.ConfluentLike)) => ZIO.succeed(confluentLike)
      case Some(SchemaRegistryWithId(_, _: SchemaRegistry.Glue)) =>
        ZIO.fail(SchemaRegistryServiceErrors.SchemaRegistryIsNotAConfluentLikeSchemaRegistry(id))
      case None => ZIO.fail(SchemaRegistryServiceErrors.SchemaRegistryNotFound(id))
    }

  /**
   * Same mapping as getConfluentLikeSchemaRegistry, but looked up by cluster. Note that
   * registryByClusterId takes the organization before the cluster id, unlike registryById.
   */
  override def getConfluentLikeSchemaRegistryByClusterId(
      clusterId: ClusterId,
      organizationId: OrganizationId,
      userEmail: Email
    ): Task[SchemaRegistry.ConfluentLike] = kafkaClusterService
    .registryByClusterId(organizationId, clusterId, userEmail)
    .flatMap {
      case Some(SchemaRegistryWithId(_, confluentLike: SchemaRegistry.ConfluentLike)) => ZIO.succeed(confluentLike)
      // The registry id for the error is taken from the found record, since the caller supplied
      // only a cluster id.
      case Some(SchemaRegistryWithId(id, _: SchemaRegistry.Glue)) =>
        ZIO.fail(SchemaRegistryServiceErrors.SchemaRegistryIsNotAConfluentLikeSchemaRegistry(id))
      case None => ZIO.fail(SchemaRegistryServiceErrors.SchemaRegistryNotFoundForCluster(clusterId))
    }

  /**
   * Forwards the flag to the client unchanged, so filtering of deleted subjects happens in the
   * client.
   */
  def getSubjects(
      confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams,
      lookupDeletedSubject: Boolean
    ): Task[Vector[SubjectName]] = {
    ZIO
      .serviceWithZIO[ConfluentSchemaRegistryClient](_.getSubjects(lookupDeletedSubject))
      .provideLayer(factory.makeCachedConfluentSchemaRegistryClient(confluentLikeSchemaRegistry))
      .handleConfluentClientError
  }

  override def getGlobalLevelCompatibility(
      confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams
    ): Task[Compatibility] = {
    ZIO
      .serviceWithZIO[ConfluentSchemaRegistryClient](_.getGlobalLevelCompatibility)
      .provideLayer(factory.makeCachedConfluentSchemaRegistryClient(confluentLikeSchemaRegistry))
      .handleConfluentClientError
  }

  override def getCompatibility(confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams)(
      subject: SubjectName
    ): Task[CompatibilityInheritance] = {
    ZIO
      .serviceWithZIO[ConfluentSchemaRegistryClient](_.getCompatibility(subject))
      .provideLayer(factory.makeCachedConfluentSchemaRegistryClient(confluentLikeSchemaRegistry))
      .handleConfluentClientError
  }

  /**
   * The client's Option is turned into a SubjectNotFound failure, which the audited createSchema
   * relies on to detect a new subject.
   */
  override def getAllVersions(
      confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams
    )(subject: SubjectName
    ): Task[Vector[SchemaVersion]] = {
    ZIO
      .serviceWithZIO[ConfluentSchemaRegistryClient](_.getAllVersions(subject))
      .someOrFail(SchemaRegistryServiceErrors.SubjectNotFound(subject))
      .provideLayer(factory.makeCachedConfluentSchemaRegistryClient(confluentLikeSchemaRegistry))
      .handleConfluentClientError
  }

  override def getMode(confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams): Task[Option[Mode]] = {
    ZIO
      .serviceWithZIO[ConfluentSchemaRegistryClient](_.getMode)
      .provideLayer(factory.makeCachedConfluentSchemaRegistryClient(confluentLikeSchemaRegistry))
      .handleConfluentClientError
  }

  /**
   * The metadata half of the client's pair is dropped. Invalid schema data is still returned as a
   * success here.
   */
  override def latestSchema(
      confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams
    )(subject: SubjectName
    ): Task[SchemaData.Confluent] = {
    ZIO
      .serviceWithZIO[ConfluentSchemaRegistryClient](
        _.latestSchema(subject)
      )
      .flatMap {
        case Some((_, schema)) => ZIO.succeed(schema)
        case None              => ZIO.fail(SchemaRegistryServiceErrors.SubjectNotFound(subject))
      }
      .provideLayer(factory.makeCachedConfluentSchemaRegistryClient(confluentLikeSchemaRegistry))
      .handleConfluentClientError
  }

  /**
   * Resolves params first, so an unknown registry fails with a registry error rather than a None.
   */
  override def schemaByVersion(id: SchemaRegistryId, organizationId: OrganizationId, userEmail: Email)(
      subjectName: SubjectName,
      schemaVersion: SchemaVersion,
      deleted: Boolean
    ): Task[Option[SchemaData.Confluent]] =
    getConnectionParams(id, organizationId, userEmail).flatMap { confluentLikeSchemaRegistry =>
      ZIO
        .serviceWithZIO[ConfluentSchemaRegistryClient](_.schemaByVersion(subjectName, schemaVersion, deleted))
        .provideLayer(factory.makeCachedConfluentSchemaRegistryClient(confluentLikeSchemaRegistry))
        .handleConfluentClientError
    }

  /**
   * The deserializer is built by the client from isKey; its Try is lifted with ZIO.fromTry, so a
   * construction exception becomes a failed task.
   */
  override def makeAvroDeserializer(confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams, isKey: Boolean): Task[Deserializer[Any, Option[DeserializedData]]] = {
    ZIO.service[ConfluentSchemaRegistryClient]
      .flatMap(service => ZIO.fromTry(service.makeAvroDeserializer(isKey)))
      .provideLayer(factory.makeCachedConfluentSchemaRegistryClient(confluentLikeSchemaRegistry))
      .handleConfluentClientError
  }

  override def makeProtobufDeserializer(confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams, isKey: Boolean): Task[Deserializer[Any, Option[DeserializedData]]] = {
    ZIO.service[ConfluentSchemaRegistryClient]
      .flatMap(service => ZIO.fromTry(service.makeProtobufDeserializer(isKey)))
      .provideLayer(factory.makeCachedConfluentSchemaRegistryClient(confluentLikeSchemaRegistry))
      .handleConfluentClientError
  }
  override def makeJsonDeserializer(confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams, isKey: Boolean): Task[Deserializer[Any, Option[DeserializedData]]] = {
    ZIO.service[ConfluentSchemaRegistryClient]
      .flatMap(service => ZIO.fromTry(service.makeJsonDeserializer(isKey)))
      .provideLayer(factory.makeCachedConfluentSchemaRegistryClient(confluentLikeSchemaRegistry))
      .handleConfluentClientError
  }

  /**
   * The client returns a metadata and schema data pair. Only valid data in Avro format succeeds;
   * valid data in another format fails with WrongSchemaType, and unparsed data fails with its own
   * parsingError.
   */
  override def getLatestAvroSchemaBySubject(confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams)(
      subject: SubjectName
    ): Task[(AvroSchema, SchemaMetadata)] = {
    ZIO
      .serviceWithZIO[ConfluentSchemaRegistryClient](_.latestSchema(subject))
      .someOrFail(SchemaRegistryServiceErrors.SubjectNotFound(subject))
      .flatMap {
        // The format guard is what makes the asInstanceOf cast below rely on the stored format,
        // not on a runtime type test of parsedSchema.
        case (schemaMetadata, validSchemaData: SchemaData.Confluent.ValidSchemaData)
            if validSchemaData.format == SchemaFormat.Avro =>
          ZIO.succeed(validSchemaData.parsedSchema.asInstanceOf[AvroSchema] -> schemaMetadata)
        case (_, validSchemaData: SchemaData.Confluent.ValidSchemaData) =>
          ZIO.fail(SchemaRegistryServiceErrors.WrongSchemaType(SchemaFormat.Avro.value, validSchemaData.format.value))
        case (_, invalidSchemaData: SchemaData.Confluent.InvalidSchemaData) => ZIO.fail(invalidSchemaData.parsingError)
      }
      .provideLayer(factory.makeCachedConfluentSchemaRegistryClient(confluentLikeSchemaRegistry))
      .handleConfluentClientError
  }

  /**
   * Same three-way match as the Avro variant above, checking for SchemaFormat.Json.
   */
  override def getLatestJsonSchemaBySubject(confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams)(
      subject: SubjectName
    ): Task[(JsonSchema, SchemaMetadata)] = {
    ZIO
      .serviceWithZIO[ConfluentSchemaRegistryClient](_.latestSchema(subject))
      .someOrFail(SchemaRegistryServiceErrors.SubjectNotFound(subject))
      .flatMap {
        case (schemaMetadata, validSchemaData: SchemaData.Confluent.ValidSchemaData)
            if validSchemaData.format == SchemaFormat.Json =>
          ZIO.succeed(validSchemaData.parsedSchema.asInstanceOf[JsonSchema] -> schemaMetadata)
        case (_, validSchemaData: SchemaData.Confluent.ValidSchemaData) =>
          ZIO.fail(SchemaRegistryServiceErrors.WrongSchemaType(SchemaFormat.Json.value, validSchemaData.format.value))
        case (_, invalidSchemaData: SchemaData.Confluent.InvalidSchemaData) => ZIO.fail(invalidSchemaData.parsingError)
      }
      .provideLayer(factory.makeCachedConfluentSchemaRegistryClient(confluentLikeSchemaRegistry))
      .handleConfluentClientError
  }

  /**
   * Same three-way match as the Avro variant above, checking for SchemaFormat.Protobuf.
   */
  override def getLatestProtobufSchemaBySubject(confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams)(
      subject: SubjectName
    ): Task[(ProtobufSchema, SchemaMetadata)] = {
    ZIO
      .serviceWithZIO[ConfluentSchemaRegistryClient](_.latestSchema(subject))
      .someOrFail(SchemaRegistryServiceErrors.SubjectNotFound(subject))
      .flatMap {
        case (schemaMetadata, validSchemaData: SchemaData.Confluent.ValidSchemaData)
            if validSchemaData.format == SchemaFormat.Protobuf =>
          ZIO.succeed(validSchemaData.parsedSchema.asInstanceOf[ProtobufSchema] -> schemaMetadata)
        case (_, validSchemaData: SchemaData.Confluent.ValidSchemaData) =>
          ZIO.fail(
            SchemaRegistryServiceErrors.WrongSchemaType(SchemaFormat.Protobuf.value, validSchemaData.format.value)
          )
        case (_, invalidSchemaData: SchemaData.Confluent.InvalidSchemaData) => ZIO.fail(invalidSchemaData.parsingError)
      }
      .provideLayer(factory.makeCachedConfluentSchemaRegistryClient(confluentLikeSchemaRegistry))
      .handleConfluentClientError
  }

  /**
   * Fails with SubjectNotFound when the client returns no id for the subject and schema pair.
   */
  override def getSchemaId(
      confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams
    )(subject: SubjectName,
      schema: Schema
    ): Task[Natural] = {
    ZIO
      .serviceWithZIO[ConfluentSchemaRegistryClient](_.getSchemaId(subject, schema))
      .someOrFail(SchemaRegistryServiceErrors.SubjectNotFound(subject))
      .provideLayer(factory.makeCachedConfluentSchemaRegistryClient(confluentLikeSchemaRegistry))
      .handleConfluentClientError
  }

  /**
   * Shared serializer settings. auto.register.schemas is false, so serializing never writes a new
   * schema to the registry. Both the key and value strategies get the same class name, and the
   * isKey flag passed to configure decides which one applies.
   */
  private def commonOptions(url: SchemaRegistry.ConfluentLike.SchemaRegistryUrl, strategy: SubjectNameStrategy, subjectId: Int) =
    Map[String, Any](
      "schema.registry.url" -> url.value,
      "auto.register.schemas" -> false,
      // this does not mean it will work only with schema id 1, but this serializer
      // will be configured to only work with a specific one (that we use to serialize)
      "use.schema.id" -> subjectId,
      "key.subject.name.strategy" -> strategy.toConfluent.getClass.getName,
      "value.subject.name.strategy" -> strategy.toConfluent.getClass.getName
    )

  /**
   * The serializer is created by the client and then configured in place with the common options.
   * configure is wrapped in ZIO.attempt, so an exception during configuration fails the task
   * instead of escaping it.
   */
  override def makeAvroSerializer(
      confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams,
      strategy: SubjectNameStrategy,
      isKey: Boolean,
      subjectId: Int
    ): Task[KafkaAvroSerializer] = {
    val options = commonOptions(confluentLikeSchemaRegistry.url, strategy, subjectId)

    // tap keeps the serializer as the result after configure has run on it, so callers only ever
    // receive a configured serializer.
    ZIO
      .service[ConfluentSchemaRegistryClient]
      .map(_.makeAvroSerializer)
      .tap(serializer => ZIO.attempt(serializer.configure(options.asJava, isKey)))
      .provideLayer(factory.makeCachedConfluentSchemaRegistryClient(confluentLikeSchemaRegistry))
      .handleConfluentClientError
  }

  override def makeJsonSerializer(
      confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams,
      strategy: producer.SubjectNameStrategy,
      isKey: Boolean,
      subjectId: Int
    ): Task[KafkaJsonSchemaSerializer[ObjectNode]] = {
    // The JSON serializer also gets json.fail.invalid.schema set to true, so a payload that does
    // not match the schema fails at serialization.
    val options = commonOptions(confluentLikeSchemaRegistry.url, strategy, subjectId) + ("json.fail.invalid.schema" -> true)

    ZIO
      .service[ConfluentSchemaRegistryClient]
      .map(_.makeJsonSerializer[ObjectNode])
      .tap(serializer => ZIO.attempt(serializer.configure(options.asJava, isKey)))
      .provideLayer(factory.makeCachedConfluentSchemaRegistryClient(confluentLikeSchemaRegistry))
      .handleConfluentClientError
  }

  /**
   * Same steps as the Avro serializer, with a DynamicMessage serializer and only the common
   * options.
   */
  override def makeProtobufSerializer(
      confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams,
      strategy: producer.SubjectNameStrategy,
      isKey: Boolean,
      subjectId: Int
    ): Task[KafkaProtobufSerializer[DynamicMessage]] = {
    val options = commonOptions(confluentLikeSchemaRegistry.url, strategy, subjectId)

    ZIO
      .service[ConfluentSchemaRegistryClient]
      .map(_.makeProtobufSerializer[DynamicMessage])
      .tap(serializer => ZIO.attempt(serializer.configure(options.asJava, isKey)))
      .provideLayer(factory.makeCachedConfluentSchemaRegistryClient(confluentLikeSchemaRegistry))
      .handleConfluentClientError
  }
}

/**
 * Decorator over another ConfluentLikeSchemaRegistryService. Writes first resolve the owning
 * cluster id, then hand the delegated effect and the audit event or events to auditLog or
 * auditLogs. Reads, checks and serde factories are forwarded unchanged, with no event.
 * auditLogService is taken implicitly for the audit syntax.
 */
final private[service] class AuditLoggedConfluentLikeSchemaRegistryServiceLive(
    kafkaClusterService: KafkaClusterService,
    delegator: ConfluentLikeSchemaRegistryService,
    certificateRepository: CertificateRepository
  )(implicit auditLogService: AuditLogService
  ) extends ConfluentLikeSchemaRegistryService {

  /**
   * Same certificate loading as the live class; createSchema uses it to build params for its
   * existence check.
   */
  private def findCertificates(organizationId: OrganizationId): Task[List[KafkaServerCaPem]] =
    mapC(certificateRepository.findByOrganizationId(organizationId))((certificate: Certificate) =>
      KafkaServerCaPem.fromCert(certificate)
    )

  /**
   * Reachability checks are forwarded without an audit event.
   */
  override def isReachable(
      confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams,
      options: ConfluentLikeSchemaRegistryService.IsReachableOptions
    ): Task[Unit] = {
    delegator.isReachable(confluentLikeSchemaRegistry, options)
  }

  /**
   * Decides between a "created" and an "updated" subject event by checking, before the write,
   * whether the subject already has versions.
   */
  override def createSchema(id: SchemaRegistryId, userIdentity: User)(
      subjectOrStrategy: Either[SubjectName, SubjectNameStrategy],
      topic: Option[TopicName],
      isKey: Boolean,
      schema: Schema
    ): Task[Either[NewSchemaIncompatible, CreatedConfluentSchema]] =
    for {
      // Resolved first, so a registry not attached to any cluster visible to the user fails the
      // whole write before anything is sent to the registry.
      clusterId <- resolveClusterId(userIdentity.organizationId, id, userIdentity.userEmail)
      // The subject name is computed here the same way the delegate computes it, so the existence
      // check and the audit event use the same subject as the write.
      subjectName <- ZIO.fromTry(
        ConfluentLikeSchemaRegistryServiceLive.computeSubjectName(subjectOrStrategy, topic, isKey, schema)
      )
      registry <- delegator.getConfluentLikeSchemaRegistry(id, userIdentity.organizationId, userIdentity.userEmail)
      certificates <- findCertificates(userIdentity.organizationId)
      // Example: SubjectNotFound gives false, which logs Subject.created; any version list, even
      // one with several versions, gives true, which logs Subject.updated. Any other error, such
      // as an unauthorized registry, fails createSchema before the schema is written.
      schemaExists <- delegator
        .getAllVersions(ConfluentSchemaRegistryConnectionParams(registry, certificates))(subjectName)
        .foldZIO(
          {
            case _: SchemaRegistryServiceErrors.SubjectNotFound => ZIO.succeed(false)
            case otherError                                     => ZIO.fail(otherError)
          },
          _ => ZIO.succeed(true)
        )
      // The delegated createSchema is passed as an unstarted effect, so auditLog decides when it
      // runs relative to recording the event.
      res <- auditLog(
        delegator.createSchema(id, userIdentity)(subjectOrStrategy, topic, isKey, schema))(
        if (schemaExists)
          AuditLogEvent.Subject.updated(clusterId = clusterId, subjectName = subjectName, userIdentity = userIdentity)
        else AuditLogEvent.Subject.created(clusterId = clusterId, subjectName = subjectName, userIdentity = userIdentity)
      )
    } yield res

  /**
   * Compatibility checks change nothing, so no event is recorded.
   */
  override def checkCompatibility(id: SchemaRegistryId, organizationId: OrganizationId, userEmail: Email)(
      subject: SubjectName,
      schema: Schema
    ): Task[SchemaCheckCompatibilityResult] = {
    delegator.checkCompatibility(id, organizationId, userEmail)(subject, schema)
  }

  /**
   * Records one global-compatibility event for the cluster that owns the registry.
   */
  override def updateCompatibility(id: SchemaRegistryId, userIdentity: User)(
      compatibility: Compatibility
    ): Task[Unit] = (for {
    clusterId <- resolveClusterId(userIdentity.organizationId, id, userIdentity.userEmail)
    _ <- auditLog(
      delegator.updateCompatibility(id, userIdentity)(compatibility))(
      AuditLogEvent.SchemaRegistry.changedGlobalCompat(clusterId, compatibility, userIdentity)
    )
  } yield ())

  override def updateSubjectsCompatibility(id: SchemaRegistryId, userIdentity: User)(
      subjects: NonEmptySet[SubjectName],
      compatibility: Compatibility
    ): Task[Unit] = for {
    clusterId <- resolveClusterId(userIdentity.organizationId, id, userIdentity.userEmail)
    // Builds one changedCompat event per subject; mapping the NonEmptySet keeps the event set
    // non-empty.
    _ <- auditLogs(
      delegator.updateSubjectsCompatibility(id, userIdentity)(subjects, compatibility))(
      subjects.map(subject =>
        AuditLogEvent.Subject.changedCompat(
          clusterId,
          compatibility = compatibility,
          subjectName = subject,
          userIdentity = userIdentity
        )
      )
    )
  } yield ()

  /**
   * Example: soft-deleting subjects {a, b} records two deleted events with permanently = false.
   */
  override def softDeleteSubjects(id: SchemaRegistryId, userIdentity: User)(subjects: NonEmptySet[SubjectName]): Task[Unit] = for {
    clusterId <- resolveClusterId(userIdentity.organizationId, id, userIdentity.userEmail)
    _ <- auditLogs(
      delegator.softDeleteSubjects(id, userIdentity)(subjects))(
      subjects.map(subject =>
        AuditLogEvent.Subject.deleted(
          clusterId,
          subjectName = subject,
          permanently = false,
          userIdentity = userIdentity
        )
      )
    )
  } yield ()

  /**
   * Same as softDeleteSubjects but with permanently = true.
   */
  override def permanentDeleteSubjects(id: SchemaRegistryId, userIdentity: User)(subjects: NonEmptySet[SubjectName]): Task[Unit] = for {
    clusterId <- resolveClusterId(userIdentity.organizationId, id, userIdentity.userEmail)
    _ <- auditLogs(
      delegator.permanentDeleteSubjects(id, userIdentity)(subjects))(
      subjects.map(subject =>
        AuditLogEvent.Subject.deleted(
          clusterId,
          subjectName = subject,
          permanently = true,
          userIdentity = userIdentity
        )
      )
    )
  } yield ()

  /**
   * Records one event per subject, not per version, listing all of that subject's deleted
   * versions.
   */
  override def softDeleteVersions(id: SchemaRegistryId, userIdentity: User)(
      subjectAndVersions: NonEmptySet[SubjectAndVersion]
    ): Task[Unit] = for {
    clusterId <- resolveClusterId(userIdentity.organizationId, id, userIdentity.userEmail)
    // Example: {(a,1),(a,2),(b,3)} groups into a -> {1,2} and b -> {3}, giving two deletedVersions
    // events. Because the input set is non-empty, the grouped result and each version group are
    // non-empty too, which is what both unsafe(NonEmptySet) conversions need.
    _ <- auditLogs(
      delegator.softDeleteVersions(id, userIdentity)(subjectAndVersions))(
      unsafe(NonEmptySet)(
        NonEmptySet
          .toSet(subjectAndVersions)
          .groupMap(_.subjectName)(_.version) //combine subject's version ids to construct [[AuditLogEvent.Subject.deletedVersions]]
          .map { case (subject, versions) =>
            AuditLogEvent.Subject.deletedVersions(
              clusterId,
              subject,
              versions = unsafe(NonEmptySet)(versions),
              permanently = false,
              userIdentity = userIdentity
            )
          }
      )
    )
  } yield ()

  /**
   * Same grouping as softDeleteVersions, with permanently = true on every event.
   */
  override def permanentDeleteVersions(id: SchemaRegistryId, userIdentity: User)(
      subjectAndVersions: NonEmptySet[SubjectAndVersion]
    ): Task[Unit] = for {
    clusterId <- resolveClusterId(userIdentity.organizationId, id, userIdentity.userEmail)
    _ <- auditLogs(
      delegator.permanentDeleteVersions(id, userIdentity)(subjectAndVersions))(
      unsafe(NonEmptySet)(
        NonEmptySet
          .toSet(subjectAndVersions)
          .groupMap(_.subjectName)(_.version) //combine subject's version ids to construct [[AuditLogEvent.Subject.deletedVersions]]
          .map { case (subject, versions) =>
            AuditLogEvent.Subject.deletedVersions(
              clusterId,
              subject,
              versions = unsafe(NonEmptySet)(versions),
              permanently = true,
              userIdentity = userIdentity
            )
          }
      )
    )
  } yield ()

  /**
   * Registry lookups are forwarded without an audit event.
   */
  override def getConfluentLikeSchemaRegistry(
      id: SchemaRegistryId,
      organizationId: OrganizationId,
      userEmail: Email
    ): Task[SchemaRegistry.ConfluentLike] = {
    delegator.getConfluentLikeSchemaRegistry(id, organizationId, userEmail)
  }

  override def getConfluentLikeSchemaRegistryByClusterId(
      id: ClusterId,
      organizationId: OrganizationId,
      userEmail: Email
    ): Task[SchemaRegistry.ConfluentLike] = {
    delegator.getConfluentLikeSchemaRegistryByClusterId(id, organizationId, userEmail)
  }

  /**
   * The remaining reads and serde factories are plain forwards.
   */
  override def getSubjects(
      confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams,
      lookupDeletedSubject: Boolean
    ): Task[Vector[SubjectName]] = {
    delegator.getSubjects(confluentLikeSchemaRegistry, lookupDeletedSubject)
  }

  override def getCompatibility(confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams)(
      subject: SubjectName
    ): Task[CompatibilityInheritance] = {
    delegator.getCompatibility(confluentLikeSchemaRegistry)(subject)
  }

  override def getAllVersions(
      confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams
    )(subject: SubjectName
    ): Task[Vector[SchemaVersion]] = {
    delegator.getAllVersions(confluentLikeSchemaRegistry)(subject)
  }

  override def latestSchema(
      confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams
    )(subject: SubjectName
    ): Task[SchemaData.Confluent] = {
    delegator.latestSchema(confluentLikeSchemaRegistry)(subject)
  }

  override def schemaByVersion(id: SchemaRegistryId, organizationId: OrganizationId, userEmail: Email)(
      subjectName: SubjectName,
      schemaVersion: SchemaVersion,
      deleted: Boolean
    ): Task[Option[SchemaData.Confluent]] = {
    delegator.schemaByVersion(id, organizationId, userEmail)(subjectName, schemaVersion, deleted)
  }

  override def getSchemaFormatById(confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams)(
      id: Natural
    ): Task[Option[SchemaFormat]] = {
    delegator.getSchemaFormatById(confluentLikeSchemaRegistry)(id)
  }

  override def getAvroSchemaById(confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams)(id: Natural): Task[AvroSchema] = {
    delegator.getAvroSchemaById(confluentLikeSchemaRegistry)(id)
  }

  override def getLatestAvroSchemaBySubject(confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams)(
      subject: SubjectName
    ): Task[(AvroSchema, SchemaMetadata)] = {
    delegator.getLatestAvroSchemaBySubject(confluentLikeSchemaRegistry)(subject)
  }

  override def getLatestJsonSchemaBySubject(confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams)(
      subject: SubjectName
    ): Task[(JsonSchema, SchemaMetadata)] = {
    delegator.getLatestJsonSchemaBySubject(confluentLikeSchemaRegistry)(subject)
  }

  override def getLatestProtobufSchemaBySubject(confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams)(
      subject: SubjectName
    ): Task[(ProtobufSchema, SchemaMetadata)] = {
    delegator.getLatestProtobufSchemaBySubject(confluentLikeSchemaRegistry)(subject)
  }

  override def getSchemaId(
      confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams
    )(subject: SubjectName,
      schema: Schema
    ): Task[Natural] = {
    delegator.getSchemaId(confluentLikeSchemaRegistry)(subject, schema)
  }

  override def makeAvroDeserializer(confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams, isKey: Boolean): Task[Deserializer[Any, Option[DeserializedData]]] = {
    delegator.makeAvroDeserializer(confluentLikeSchemaRegistry, isKey)
  }

  override def makeProtobufDeserializer(confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams, isKey: Boolean): Task[Deserializer[Any, Option[DeserializedData]]] = {
    delegator.makeProtobufDeserializer(confluentLikeSchemaRegistry, isKey)
  }

  override def makeJsonDeserializer(confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams, isKey: Boolean): Task[Deserializer[Any, Option[DeserializedData]]] = {
    delegator.makeJsonDeserializer(confluentLikeSchemaRegistry, isKey)
  }

  override def makeAvroSerializer(
      confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams,
      strategy: SubjectNameStrategy,
      isKey: Boolean,
      subjectId: Int
    ): Task[KafkaAvroSerializer] =
    delegator.makeAvroSerializer(confluentLikeSchemaRegistry, strategy, isKey, subjectId)

  override def makeJsonSerializer(
      confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams,
      strategy: SubjectNameStrategy,
      isKey: Boolean,
      subjectId: Int
    ): Task[KafkaJsonSchemaSerializer[ObjectNode]] =
    delegator.makeJsonSerializer(confluentLikeSchemaRegistry, strategy, isKey, subjectId)

  override def makeProtobufSerializer(
      confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams,
      strategy: SubjectNameStrategy,
      isKey: Boolean,
      subjectId: Int
    ): Task[KafkaProtobufSerializer[DynamicMessage]] =
    delegator.makeProtobufSerializer(confluentLikeSchemaRegistry, strategy, isKey, subjectId)

  /**
   * Lists the clusters visible to the user and takes the first one whose attached registry has
   * this id. If none matches, the write fails with an IllegalArgumentException instead of a
   * service error, so it carries no console error kind.
   */
  private def resolveClusterId(
      organizationId: OrganizationId,
      schemaRegistryId: SchemaRegistryId,
      userEmail: Email
    ): Task[ClusterId] = kafkaClusterService
    .listClusterVisibleByUser(userEmail, organizationId, None)
    .map(_.find(_.schemaRegistry.exists(_.id == schemaRegistryId)).map(_.id))
    .someOrFail(new IllegalArgumentException(s"Schema registry $schemaRegistryId doesn't have associated cluster"))

  override def getGlobalLevelCompatibility(
      confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams
    ): Task[Compatibility] =
    delegator.getGlobalLevelCompatibility(confluentLikeSchemaRegistry)

  override def getMode(confluentLikeSchemaRegistry: ConfluentSchemaRegistryConnectionParams): Task[Option[Mode]] =
    delegator.getMode(confluentLikeSchemaRegistry)
}

/**
 * Holds the wiring layer, subject name computation and the client error mapping used by the live
 * service.
 */
object ConfluentLikeSchemaRegistryServiceLive {

  /**
   * Builds the audited service around a live one; both share the same KafkaClusterService and
   * CertificateRepository instances. As a URLayer it cannot fail; it only reads the four services
   * from the environment.
   */
  val layer
      : URLayer[KafkaClientFactory with KafkaClusterService with AuditLogService with CertificateRepository, ConfluentLikeSchemaRegistryService] =
    ZLayer.fromZIO {
      for {
        kafkaClientFactory <- ZIO.service[KafkaClientFactory]
        kafkaClusterService <- ZIO.service[KafkaClusterService]
        auditLogService <- ZIO.service[AuditLogService]
        certificates <- ZIO.service[CertificateRepository]
      } yield new AuditLoggedConfluentLikeSchemaRegistryServiceLive(
        kafkaClusterService,
        new ConfluentLikeSchemaRegistryServiceLive(kafkaClientFactory, kafkaClusterService, certificates),
        certificates
      )(auditLogService)
    }

  /**
   * Resolves the subject for createSchema. Left("orders-value") gives Success("orders-value")
   * unchanged. Right(TopicName) or Right(RecordTopicName) with no topic gives
   * Failure(MissingTopicName). Any other combination asks the Confluent strategy for the name.
   */
  private[service] def computeSubjectName(
      subjectOrStrategy: Either[SubjectName, SubjectNameStrategy],
      topic: Option[TopicName],
      isKey: Boolean,
      schema: Schema
    ): Try[SubjectName] = subjectOrStrategy match {
    case Right(strategy) =>
      (strategy, topic) match {
        // Only these two strategies require a topic; other strategies reach the next case even
        // without one.
        case (SubjectNameStrategy.TopicName | SubjectNameStrategy.RecordTopicName, None) =>
          Failure(SchemaRegistryServiceErrors.MissingTopicName)
        case _ =>
          // A missing topic becomes null for the Confluent call. Any exception from the strategy
          // or from SubjectName.unsafe is caught by Try and comes back as a Failure.
          Try(
            SubjectName.unsafe(strategy.toConfluent.subjectName(topic.orNull, isKey, schema.confluentSchema))
          )
      }
    case Left(subject) => Success(subject)
  }

  /**
   * Adds handleConfluentClientError to any Task. As a value class it wraps the task without
   * keeping an extra object around.
   */
  implicit class HandleErrorWrapper[E](private val task: Task[E]) extends AnyVal {

    /**
     * Every call site applies this after provideLayer, so failures from building the client layer
     * are mapped too.
     */
    def handleConfluentClientError: Task[E] =
      task.mapError {
        // The unqualified name is the client's unauthorized error from the imported client object,
        // matched as a stable value. It is replaced by the service error of the same name; every
        // other error passes through untouched.
        case SchemaRegistryUnauthorized => SchemaRegistryServiceErrors.SchemaRegistryUnauthorized
        case t                          => t
      }
  }
}
