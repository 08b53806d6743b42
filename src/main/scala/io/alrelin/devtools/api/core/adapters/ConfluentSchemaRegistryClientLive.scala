/*
 * Implements the registry client on top of a SchemaRegistryWrapper and runs every wrapper call on
 * ZIO's blocking pool. Registry errors are turned into domain results: 401 and rejected client
 * certificates become SchemaRegistryUnauthorized, not-found codes become None, and a 409 on
 * registration becomes Left. All four delete operations share one helper that ignores
 * already-deleted targets, and a permanent delete always runs a soft-delete pass first. Listing
 * every schema streams GET /schemas over sttp and parses the JSON incrementally with fs2, or goes
 * through the wrapper when a credentials source property is set. On a 4xx it walks subjects and
 * versions one by one instead.
 */
package io.alrelin.devtools.api.core.adapters

import cats.data.NonEmptyList
import com.fasterxml.jackson.databind.JsonNode
import com.google.protobuf.Message
import fs2.{Chunk, Stream}
import fs2.data.json.tokens
import fs2.data.json.circe.CirceBuilder
import fs2.data.json.jsonpath.{filter, JsonPath, Location, Predicate}
import io.alrelin.core.domain.cluster.ConfluentLikeSchemaRegistrySecurity.BasicAuth
import io.alrelin.core.domain.cluster.ConfluentLikeSchemaRegistrySecurity.BearerToken
import io.alrelin.core.domain.cluster.ConfluentLikeSchemaRegistrySecurity.NoSecurity
import io.alrelin.core.domain.cluster.ConfluentLikeSchemaRegistrySecurity.SSLAuth
import io.alrelin.core.domain.cluster.SchemaRegistry
import io.alrelin.devtools.api.common.AlrelinLibsExtensions.AlrelinSchemaTypeOps
import io.alrelin.devtools.api.common.LanguageExtensions.*
import io.alrelin.devtools.api.common.exceptions.ShouldNeverHappenError
import io.alrelin.devtools.api.common.types.primitives.Natural
import io.alrelin.devtools.api.common.types.schemaregistry.SchemaVersion
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName
import io.alrelin.devtools.api.core.adapters.ConfluentSchemaRegistryClient.NewSchemaIncompatible
import io.alrelin.devtools.api.core.adapters.ConfluentSchemaRegistryClient.SchemaCheckCompatibilityResult
import io.alrelin.devtools.api.core.adapters.ConfluentSchemaRegistryClient.SchemaRegistryUnauthorized
import io.alrelin.devtools.api.core.adapters.ConfluentSchemaRegistryClient.SchemaWithSubject
import io.alrelin.devtools.api.core.adapters.ConfluentSchemaRegistryClient.Unauthorized
import io.alrelin.devtools.api.core.model.SchemaRegistryWithId.Compatibility
import io.alrelin.devtools.api.core.model.SchemaRegistryWithId.CompatibilityInheritance
import io.alrelin.devtools.api.core.model.SchemaRegistryWithId.CompatibilityInheritance.Global
import io.alrelin.devtools.api.core.model.SchemaRegistryWithId.CompatibilityInheritance.Subject
import io.alrelin.devtools.api.core.model.SchemaRegistryWithId.Mode
import io.alrelin.devtools.api.core.model.schemaregistry.subject.SchemaType
import io.alrelin.devtools.api.core.model.schemaregistry.SchemaData
import io.alrelin.devtools.api.core.model.schemaregistry.SchemaData.Confluent
import io.alrelin.devtools.api.core.model.schemaregistry.SubjectAndVersion
import io.alrelin.devtools.api.core.sttp.Fs2ConsoleSttpBackend
import io.alrelin.devtools.api.core.sttp.SttpExtensions._
import io.alrelin.serde.Schema
import io.alrelin.serde.deserializers.Deserializers
import io.alrelin.serde.domain.DeserializedData
import io.confluent.kafka.schemaregistry.ParsedSchema
import io.confluent.kafka.schemaregistry.client.SchemaMetadata
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException
import io.confluent.kafka.serializers.KafkaAvroDeserializer
import io.confluent.kafka.serializers.KafkaAvroSerializer
import io.confluent.kafka.serializers.json.KafkaJsonSchemaDeserializer
import io.confluent.kafka.serializers.json.KafkaJsonSchemaSerializer
import io.confluent.kafka.serializers.protobuf.KafkaProtobufSerializer
import sttp.capabilities.fs2.Fs2Streams
import sttp.client3._
import zio._
import zio.interop.catz.asyncInstance
import zio.kafka.serde.Deserializer
import zio.prelude.ForEachOps
import zio.prelude.NonEmptySet
import zio.stream.ZStream
import zio.stream.interop.fs2z.fs2RIOStreamSyntax

import javax.net.ssl.SSLHandshakeException
import scala.concurrent.duration.Duration
import scala.jdk.CollectionConverters._
import scala.jdk.OptionConverters.RichOptional
import scala.util.Try

/**
 * schemaRegistry supplies only the URL, security and properties that getAllSchemas needs, and
 * backend is used only for that HTTP stream. Every other operation goes through wrapper.
 */
final class ConfluentSchemaRegistryClientLive(
    schemaRegistry: SchemaRegistry.ConfluentLike,
    wrapper: SchemaRegistryWrapper,
    backend: Fs2ConsoleSttpBackend
) extends ConfluentSchemaRegistryClient {

  // Caps the number of concurrent blocking calls sent to the schema registry
  @inline private val maxBlockingParallelism = 2

  /**
   * Only the two matching cases are rewritten, and every other error passes through unchanged.
   * Many methods apply this around helpers that already apply it; that is harmless, because an
   * error that has been mapped is no longer a RestClientException or SSLHandshakeException.
   */
  private def handleUnauthorized[A](task: Task[A]): Task[A] = task.catchSome {
    case e: RestClientException if e.getStatus == Unauthorized =>
      ZIO.fail(SchemaRegistryUnauthorized)
    case e: SSLHandshakeException
        if e.getMessage.contains("Received fatal alert: bad_certificate") ||
          e.getMessage.contains("Received fatal alert: certificate_unknown") =>
      ZIO.fail(SchemaRegistryUnauthorized)
  }

  override def isReachable: Task[Unit] =
    // Reads the global compatibility only as a probe. The value is discarded, and any non-auth
    // failure is returned as-is.
    handleUnauthorized(ZIO.attemptBlocking(wrapper.getCompatibility).unit)

  override def parseSchema(
      schemaType: String,
      schemaString: String,
      references: List[SchemaReference]
  ): Task[Option[ParsedSchema]] =
    // The registry's Java Optional becomes an Option, so a schema string that cannot be parsed
    // yields None and does not fail.
    handleUnauthorized(
      ZIO.attemptBlocking(wrapper.parseSchema(schemaType, schemaString, references.asJava).toScala)
    )

  override def getVersion(subjectName: SubjectName, schema: Schema): Task[Option[Natural]] =
    // The not-found mapping sits outside handleUnauthorized, so a 401 has already become
    // SchemaRegistryUnauthorized and is never swallowed into None.
    handleUnauthorized(
      ZIO
        .attemptBlocking(Some(Natural.unsafe(wrapper.getVersion(subjectName, schema.confluentSchema))))
    )
      .catchSome {
        // Subject, version and schema not-found codes (40401, 40402, 40403) all mean the schema is
        // not registered under this subject.
        case e: RestClientException
            if e.getErrorCode == ConfluentSchemaRegistryClient.SubjectNotFoundErrorCode ||
              e.getErrorCode == ConfluentSchemaRegistryClient.VersionNotFoundErrorCode ||
              e.getErrorCode == ConfluentSchemaRegistryClient.SchemaNotFoundErrorCode =>
          ZIO.none
      }

  override def createSchema(
      subjectName: SubjectName,
      schema: Schema
  ): Task[Either[NewSchemaIncompatible, Natural]] =
    // Registration results are wrapped in Right, and only a 409 error code is turned into Left
    // with the registry message. Any other error fails the task.
    handleUnauthorized(
      Natural
        .unsafeAll(ZIO.attemptBlocking(wrapper.register(subjectName, schema.confluentSchema)))
    )
      .map(e => Right(e))
      .catchSome { case e: RestClientException if e.getErrorCode == ConfluentSchemaRegistryClient.ConflictErrorCode =>
        ZIO.left(NewSchemaIncompatible(e.getMessage))
      }

  override def updateCompatibility(compatibility: Compatibility): Task[Unit] =
    // Passing null instead of a subject name is what separates this registry-wide update from the
    // per-subject one below.
    handleUnauthorized(ZIO.attemptBlocking(wrapper.updateCompatibility(null, compatibility.value)).unit)

  /**
   * At most two subjects are updated at a time; for example, five subjects run as batches of
   * in-flight calls no wider than two. The first failure fails the whole task.
   */
  override def updateSubjectsCompatibility(subjects: NonEmptySet[SubjectName], compatibility: Compatibility) =
    handleUnauthorized(
      ZIO
        .foreachParDiscard(subjects.toList) { subject =>
          ZIO.attemptBlocking(wrapper.updateCompatibility(subject, compatibility.value))
        }
        .withParallelism(maxBlockingParallelism)
    )

  /**
   * Each entry removes either a whole subject or one version of it, with at most two calls in
   * flight. Errors meaning that the target is already gone or already soft-deleted are ignored, so
   * the same set can be deleted twice; permanent deletion relies on this.
   */
  private def deleteSubjects(subjects: NonEmptySet[SubjectToDelete], permanently: Boolean): Task[Unit] =
    handleUnauthorized(
      ZIO
        .foreachParDiscard(subjects.toList) { case SubjectToDelete(subject, deleteOnlyVersion) =>
          ZIO
            .attemptBlocking {
              // The single-version result is wrapped in a one-element java.util.List so both fold
              // branches share a type. The value is then thrown away by .unit.
              deleteOnlyVersion.fold(
                wrapper.deleteSubject(subject, permanently)
              ) { version =>
                java.util.List.of(wrapper.deleteSchemaVersion(subject, version.toString, permanently))
              }
            }
            .unit
            .catchSome { // a subject or version that is already gone (or already soft-deleted) counts as deleted
              case e if isSchemaNotFoundSignal(e) || isSchemaVersionNotFoundSignal(e) || isSoftDeletedSignal(e) => ZIO.unit
            }
        }
        .withParallelism(maxBlockingParallelism)
    )

  override def softDeleteSubjects(subjects: NonEmptySet[SubjectName]): Task[Unit] =
    // Each name becomes a whole-subject entry with no version.
    handleUnauthorized(deleteSubjects(subjects.map(SubjectToDelete.allVersions), permanently = false))

  override def permanentDeleteSubjects(subjects: NonEmptySet[SubjectName]): Task[Unit] = {
    // The registry only allows a permanent delete of something already soft-deleted. *> runs the
    // permanent pass only if the soft pass succeeds, and targets that were already soft-deleted
    // pass the first pass through the ignored 40404/40406 codes.
    val subjectsToDelete = subjects.map(SubjectToDelete.allVersions)
    // Soft delete first, then delete permanently
    handleUnauthorized(
      deleteSubjects(subjectsToDelete, permanently = false) *> deleteSubjects(subjectsToDelete, permanently = true)
    )
  }

  override def softDeleteVersions(subjectAndVersions: NonEmptySet[SubjectAndVersion]): Task[Unit] =
    handleUnauthorized(
      deleteSubjects(
        subjectAndVersions.map { case SubjectAndVersion(subject, version) => SubjectToDelete(subject, Some(version)) },
        permanently = false
      )
    )

  override def permanentDeleteVersions(subjectAndVersions: NonEmptySet[SubjectAndVersion]): Task[Unit] = {
    // Each (subject, version) pair becomes an entry that removes only that version.
    val subjectsToDelete = subjectAndVersions.map { case SubjectAndVersion(subject, version) =>
      SubjectToDelete(subject, Some(version))
    }
    // Soft delete first, then delete permanently
    handleUnauthorized(
      deleteSubjects(subjectsToDelete, permanently = false) *>
        deleteSubjects(subjectsToDelete, permanently = true)
    )
  }

  /**
   * call is by-name, so it is evaluated on the blocking pool, and anything it throws, including
   * conversion errors, becomes a failure. Subject-not-found and version-not-found become None,
   * while schema-not-found (40403) still fails. A null result becomes None through Option(v).
   */
  private def javaSchemaRegistryBlockingGetCall[A](call: => A): Task[Option[A]] =
    ZIO
      .attemptBlocking(call)
      .foldZIO(
        e => if (isSchemaNotFoundSignal(e) || isSchemaVersionNotFoundSignal(e)) ZIO.none else ZIO.fail(e),
        v => ZIO.succeed(Option(v))
      )

  /**
   * Matches error code 40401, either directly or as the immediate cause of a RuntimeException
   * wrapper. Deeper nesting is not inspected.
   */
  private def isSchemaNotFoundSignal(e: Throwable) = e match {
    case e: RestClientException if e.getErrorCode == ConfluentSchemaRegistryClient.SubjectNotFoundErrorCode => true
    case e: RuntimeException =>
      e.getCause match {
        case e: RestClientException if e.getErrorCode == ConfluentSchemaRegistryClient.SubjectNotFoundErrorCode => true
        case _                                                                                                 => false
      }
    case _ => false
  }

  // 40404 / 40406: the subject / version was soft-deleted already
  private def isSoftDeletedSignal(e: Throwable) = (e +: Option(e.getCause).toList).exists {
    case e: RestClientException => e.getErrorCode == 40404 || e.getErrorCode == 40406
    case _                      => false
  }

  /**
   * Same shape as isSchemaNotFoundSignal, but for version-not-found (40402).
   */
  private def isSchemaVersionNotFoundSignal(e: Throwable) = e match {
    case e: RestClientException if e.getErrorCode == ConfluentSchemaRegistryClient.VersionNotFoundErrorCode => true
    case e: RuntimeException =>
      e.getCause match {
        case e: RestClientException if e.getErrorCode == ConfluentSchemaRegistryClient.VersionNotFoundErrorCode => true
        case _                                                                                                  => false
      }
    case _ => false
  }
  /**
   * The conversion with Schema.unsafeFrom runs inside the blocking call, so a schema it cannot
   * convert fails the task and does not throw on the caller's thread.
   */
  override def getSchemaById(id: Natural): Task[Option[Schema]] =
    handleUnauthorized(
      javaSchemaRegistryBlockingGetCall(Schema.unsafeFrom(wrapper.getSchemaById(id)))
    )

  /**
   * The Natural conversion also runs inside the blocking call; an unknown subject or version gives
   * None.
   */
  override def getSchemaId(subject: SubjectName, schema: Schema): Task[Option[Natural]] =
    handleUnauthorized(
      javaSchemaRegistryBlockingGetCall(Natural.unsafe(wrapper.getId(subject, schema.confluentSchema)))
    )

  /**
   * Each deserializer factory hands the same wrapper to the serde library. The Try captures any
   * construction failure.
   */
  override def makeRawAvroDeserializer(isKey: Boolean): Try[KafkaAvroDeserializer] =
    Deserializers.ConfluentSchemaRegistry.makeRawAvro(wrapper, isKey)

  override def makeAvroDeserializer(isKey: Boolean): Try[Deserializer[Any, Option[DeserializedData]]] =
    Deserializers.ConfluentSchemaRegistry.makeAvro(wrapper, isKey)

  override def makeProtobufDeserializer(isKey: Boolean): Try[Deserializer[Any, Option[DeserializedData]]] =
    Deserializers.ConfluentSchemaRegistry.makeProtobuf(wrapper, isKey)

  override def makeJsonDeserializer(isKey: Boolean): Try[Deserializer[Any, Option[DeserializedData]]] =
    Deserializers.ConfluentSchemaRegistry.makeJson(wrapper, isKey)

  override def makeRawJsonDeserializer(isKey: Boolean): Try[KafkaJsonSchemaDeserializer[JsonNode]] =
    Deserializers.ConfluentSchemaRegistry.makeRawJson(wrapper, isKey)

  /**
   * An unrecognised compatibility string fails the task, with no default substituted.
   */
  private def parseCompatibility(compatibility: String): Task[Compatibility] =
    Compatibility.withValueOpt(compatibility) match {
      case Some(compatibility) => ZIO.succeed(compatibility)
      case None                => ZIO.fail(ShouldNeverHappenError(s"""Unknown compatibility "$compatibility""""))
    }

  /**
   * The flag is passed straight to the wrapper to decide whether deleted subjects are listed as
   * well.
   */
  override def getSubjects(lookupDeletedSubject: Boolean): Task[Vector[SubjectName]] =
    handleUnauthorized(
      ZIO.attemptBlocking(SubjectName.unsafeAll(wrapper.getAllSubjects(lookupDeletedSubject).asScala.toVector))
    )

  /**
   * The value is tagged Subject to record that it was set on the subject itself.
   */
  private def getSubjectLevelCompatibility(subject: SubjectName): Task[CompatibilityInheritance] =
    handleUnauthorized(
      ZIO
        .attemptBlocking(wrapper.getCompatibility(subject))
        .flatMap(parseCompatibility)
        .map(Subject(_))
    )

  override def getGlobalLevelCompatibility: Task[Compatibility] =
    handleUnauthorized(
      ZIO
        .attemptBlocking(wrapper.getCompatibility)
        .flatMap(parseCompatibility)
    )

  // Falls back to the global level when the subject level lookup fails
  override def getCompatibility(subject: SubjectName): Task[CompatibilityInheritance] =
    // orElse falls back on every failure, including a compatibility string that cannot be parsed
    // and an auth error. In the auth case the global lookup normally fails the same way and is
    // reported as SchemaRegistryUnauthorized.
    handleUnauthorized(getSubjectLevelCompatibility(subject).orElse(getGlobalLevelCompatibility.map(Global(_))))

  override def getAllVersions(subject: SubjectName): Task[Option[Vector[SchemaVersion]]] =
    // foldZIO absorbs every error, not only not-found, and logs it as a warning before returning
    // None. Because of that, the outer handleUnauthorized never sees a failure here, and even a
    // 401 ends as None.
    handleUnauthorized(
      ZIO
        .attemptBlocking {
          wrapper.getAllVersions(subject).asScala.map(SchemaVersion.fromJava).toVector
        }
        .foldZIO(
          error =>
            ZIO
              .logWarningCause(
                "Call to SchemaRegistryWrapper::getAllVersions failed. We consider that it was not found",
                Cause.fail(error)
              )
              .as(None),
          r => ZIO.succeed(r).asSome
        )
    )

  /**
   * An HTTP 404 means no mode is configured and gives None. A mode string that is not a known Mode
   * also gives None, while other errors fail.
   */
  override def getMode: Task[Option[Mode]] =
    handleUnauthorized(
      ZIO
        .attemptBlocking(wrapper.getMode)
        .foldZIO(
          {
            case e: RestClientException if e.getStatus == ConfluentSchemaRegistryClient.NotFoundStatusCode =>
              ZIO.none
            case e => ZIO.fail(e)
          },
          mode => ZIO.succeed(Mode.withValueOpt(mode))
        )
    )

  override def latestSchema(subject: SubjectName): Task[Option[(SchemaMetadata, Confluent)]] =
    // Not-found is already None at this point, so logError records only the remaining failures and
    // passes them on. A metadata result that is found is turned into SchemaData and paired with
    // the raw metadata.
    handleUnauthorized(
      javaSchemaRegistryBlockingGetCall(wrapper.getLatestSchemaMetadata(subject))
        .logError(
          "Call to SchemaRegistryWrapper::getLatestSchemaMetadataBySubject failed. We consider that it was not found"
        )
        .flatForEach { metadata =>
          SchemaData.fromConfluentSchemaMetadata(wrapper)(subject, metadata).map(metadata -> _)
        }
    )

  /**
   * The cheap boolean check runs first. Only when it returns false is a second, verbose call made,
   * and its messages become the NotCompatible reasons.
   */
  override def checkCompatibility(subject: SubjectName, schema: Schema): Task[SchemaCheckCompatibilityResult] =
    handleUnauthorized(
      ZIO
        .attemptBlocking(wrapper.testCompatibility(subject, schema.confluentSchema))
        .flatMap {
          case true => ZIO.succeed(SchemaCheckCompatibilityResult.Compatible)
          case false =>
            ZIO
              .attemptBlocking(wrapper.testCompatibilityVerbose(subject, schema.confluentSchema).asScala.toList)
              .map(SchemaCheckCompatibilityResult.NotCompatible(_))
        }
    )

  /**
   * Removes the subject-level setting, and any registry error is returned unchanged.
   */
  override def deleteCompatibility(subject: SubjectName): Task[Unit] =
    handleUnauthorized(
      ZIO
        .attemptBlocking(wrapper.deleteCompatibility(subject))
        .unit
    )

  override def schemaByVersion(
      subjectName: SubjectName,
      schemaVersion: SchemaVersion,
      deleted: Boolean
  ): Task[Option[SchemaData.Confluent]] =
    // The deleted flag is passed to the lookup. A version that is found is converted with
    // SchemaData.fromConfluentSchema, and a missing one stays None.
    handleUnauthorized(
      javaSchemaRegistryBlockingGetCall(wrapper.getByVersion(subjectName, schemaVersion, deleted))
        .flatMap(_.forEach(SchemaData.fromConfluentSchema(wrapper)(_)))
    )

  /**
   * Each call builds a new serializer that shares this client's wrapper.
   */
  override def makeAvroSerializer: KafkaAvroSerializer =
    new KafkaAvroSerializer(wrapper)

  override def makeJsonSerializer[T]: KafkaJsonSchemaSerializer[T] =
    new KafkaJsonSchemaSerializer(wrapper)

  override def makeProtobufSerializer[T <: Message]: KafkaProtobufSerializer[T] =
    new KafkaProtobufSerializer(wrapper)

  /**
   * deleteOnlyVersion = None deletes the whole subject; Some(v) deletes just version v.
   */
  private case class SubjectToDelete(name: SubjectName, deleteOnlyVersion: Option[SchemaVersion])

  private object SubjectToDelete {
    def allVersions(name: SubjectName): SubjectToDelete = SubjectToDelete(name, deleteOnlyVersion = None)
  }

  /**
   * Builds two streams and prefers the first, switching to the slower subject-by-subject walk only
   * when the first fails with a 4xx client error.
   */
  override def getAllSchemas: ZStream[Any, Throwable, SchemaWithSubject] = {
    import io.circe.Json
    val allSchemas = {

      val uri = uri"${schemaRegistry.url}/schemas"
      val baseRequest = basicRequest
        .get(uri)

      val secureRequest = schemaRegistry.security match {
        case NoSecurity               => baseRequest
        case BasicAuth(username, pwd) => baseRequest.auth.basic(username.value, pwd)
        case BearerToken(token)       => baseRequest.auth.bearer(token.value)
        case SSLAuth(_, _)            => baseRequest
      }
      // The body is streamed rather than buffered, and getRight turns a non-2xx response into a
      // failure that the catchSome at the end inspects. The infinite read timeout keeps a long
      // listing from being cut off partway through.
      val req = secureRequest
        .response(asStreamUnsafe(Fs2Streams[Task]).getRight)
        .readTimeout(Duration.Inf)
        .send(backend.backend)
        .retryOnceOnGoAway
      // The wildcard predicate selects each element of the top-level JSON array, so schemas are
      // emitted one by one while the body is still being read.
      val ArrayPath = JsonPath(NonEmptyList.one(Location.Pred(Predicate.Wildcard)))

      // The wrapper returns the whole list at once, and every entry is converted before the stream
      // emits anything.
      val useConfluentClient = ZIO.attemptBlocking(wrapper.getRawSchemas).map {
        _.asScala.map { schema =>
          SchemaWithSubject(
            subject = schema.getSubject,
            version = schema.getVersion,
            id = schema.getId,
            schema = schema.getSchema,
            schemaType = Option(schema.getSchemaType).flatMap(SchemaType.withNameOption)
          )
        }
      }
      // When properties is None or lacks the key, the HTTP path is used.
      if (schemaRegistry.properties.exists(_.contains("basic.auth.credentials.source"))) {
        // With a basic auth credentials source configured, the Confluent client fetches the schemas
        ZStream.fromIterableZIO(useConfluentClient)
      } else {
        // The pipeline decodes the bytes as UTF-8, tokenizes the JSON, keeps array elements and
        // decodes each one into SchemaWithSubject. Elements that do not decode are dropped
        // silently, without failing the stream.
        Stream
          .eval(req)
          .flatMap { response =>
            response.body
              .through(fs2.text.utf8.decode)
              .through(tokens[Task, String])
              .through(filter[Task].values[Json](ArrayPath))
              .mapChunks(_.flatMap { v => Chunk.fromOption(v.as[SchemaWithSubject].toOption) })
              .map(body => body)
          }
          .toZStream()
      }

    }
    // Runs one call for the subject list, one per subject for its versions, and one per version
    // for its metadata, all in sequence. For example, 3 subjects with 2 versions each make 1 + 3 +
    // 6 = 10 calls.
    val noSchemasEndpointFallback = {
      ZStream
        .fromIterableZIO(ZIO.attemptBlocking(wrapper.getAllSubjects.asScala))
        .flatMap { subject =>
          ZStream
            .fromIterableZIO(ZIO.attemptBlocking(wrapper.getAllVersions(subject).asScala))
            .map(subject -> _)
        }
        .mapZIO { case (subject, version) =>
          ZIO.attemptBlocking(wrapper.getSchemaMetadata(subject, version)).map { schema =>
            SchemaWithSubject(
              subject = subject,
              version = schema.getVersion,
              id = schema.getId,
              schema = schema.getSchema,
              schemaType = Option(schema.getSchemaType).flatMap(SchemaType.withNameOption)
            )
          }
        }
    }
    allSchemas.catchSome {
      // On a client error from GET /schemas, list the subjects, their versions and each version's metadata instead
      case error: SttpClientException.ReadException =>
        // Only an HttpError with a 4xx status triggers the fallback. Any other cause is re-raised
        // as the cause itself, without the ReadException wrapper.
        error.cause match {
          case HttpError(_, statusCode) if statusCode.isClientError => noSchemasEndpointFallback
          case other                                                => ZStream.fail(other)
        }
      // Covers the wrapper path: integer division maps any status from 400 to 499 to 4, e.g. 404 /
      // 100 = 4.
      case e: RestClientException if e.getStatus / 100 == 4 =>
        noSchemasEndpointFallback
    }
  }

}

object ConfluentSchemaRegistryClientLive {
  /**
   * Builds the client from the three services in the environment, passed to the constructor in
   * order.
   */
  val layer: URLayer[SchemaRegistry.ConfluentLike with SchemaRegistryWrapper with Fs2ConsoleSttpBackend, ConfluentSchemaRegistryClient] =
    ZLayer.fromFunction(new ConfluentSchemaRegistryClientLive(_, _, _))
}
