/*
 * Manages schemas in an AWS Glue schema registry: it reads the latest Avro, JSON or Protobuf
 * definition, lists, creates and deletes schemas and versions, and changes compatibility. Methods
 * that take an id and a User first resolve the registry through KafkaClusterService and reject
 * registries that are not Glue. Each call then gets a GlueSchemaRegistryClient from a layer built
 * by KafkaClientFactory and turns Glue SDK exceptions into a ConsoleError specific to that
 * operation. AuditLoggedGlueSchemaRegistryServiceLive wraps the live service. For create, delete,
 * delete-version and compatibility changes it resolves the owning cluster id and attaches an audit
 * event; it forwards every other call unchanged. The layer at the end builds that wrapper around
 * the live implementation.
 */
package io.alrelin.devtools.api.core.service

import com.google.protobuf.Descriptors
import com.google.protobuf.Descriptors.Descriptor
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.audit.service.AuditLogService
import io.alrelin.core.domain.auth.ApiCaller.User
import io.alrelin.core.domain.cluster.{SchemaRegistry, SchemaRegistryWithId}
import io.alrelin.core.domain.cluster.SchemaRegistryWithId.SchemaRegistryId
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.devtools.api.common.LanguageExtensions.*
import io.alrelin.devtools.api.common.types.amazon.SchemaName
import io.alrelin.devtools.api.common.types.schemaregistry.SchemaVersion
import io.alrelin.devtools.api.core.adapters.{GlueSchemaRegistryClient, KafkaClientFactory}
import io.alrelin.devtools.api.core.adapters.auditlog.AuditLogEvent.GlueSchema
import io.alrelin.devtools.api.core.adapters.auditlog.AuditLogSyntax
import io.alrelin.devtools.api.core.model.SchemaRegistryWithId.{GlueCompatibility, SchemaFormat}
import io.alrelin.devtools.api.core.model.schemaregistry.{CreatedGlueSchema, GlueCompatibilityCheckpoint, GlueSchemaMetadata, GlueSchemaVersion, SchemaData}
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import io.alrelin.libs.primitives.prelude.types.NonEmptyString
import org.apache.avro.Schema
import org.everit.json.schema.Schema as JsonSchema
import software.amazon.awssdk.services.glue.model.{AccessDeniedException, AlreadyExistsException, DataFormat, EntityNotFoundException, InvalidInputException, ResourceNumberLimitExceededException, SchemaVersionStatus}
import zio.{Cause, Duration, Task, URLayer, ZIO, ZLayer}

import scala.jdk.CollectionConverters.*
import GlueSchemaRegistryService.*

/**
 * One result row of listSchemaNamesWithFormat, pairing a Glue schema name with the SchemaFormat
 * converted from its metadata data format; a schema whose format cannot be converted produces no
 * row.
 */
final case class SchemaNameWithFormat(schemaName: SchemaName, format: SchemaFormat)
object SchemaNameWithFormat {
  /**
   * GraphQL schema derived with caliban so that lists of these pairs can be returned through the
   * API; the Any type parameter means it needs no environment.
   */
  implicit lazy val schema: caliban.schema.Schema[Any, SchemaNameWithFormat] =
    caliban.schema.Schema.gen[Any, SchemaNameWithFormat]
}

/**
 * Methods come in two shapes. Some take an already resolved SchemaRegistry.Glue, for callers that
 * hold the registry. Others take a SchemaRegistryId plus User and resolve the registry for that
 * user before talking to Glue. Failures go to the Task error channel, mostly as the ConsoleError
 * subclasses defined in the companion.
 */
trait GlueSchemaRegistryService {

  /**
   * Succeeds with unit when the registry answers. The options choose between the layer from
   * makeCachedGlueSchemaRegistryClient and a separately built client bounded by a timeout.
   */
  def isReachable(
      registry: SchemaRegistry.Glue,
      options: IsReachableOptions
  ): Task[Unit]

  /**
   * Fails with GetLatestAvroSchemaError.WrongSchemaType when the newest version stored under the
   * name is not Avro, instead of trying to parse another format.
   */
  def getLatestAvroSchemaBySchemaName(registry: SchemaRegistry.Glue)(schemaName: SchemaName): Task[Schema]

  /** @return
    *   Raw json schema since glue could return json schema that we can't parse (such as
    *   {"type":"string","flink.version":"1.17.0","flink.generated.column.price":false})
    */
  def getLatestJsonSchemaBySchemaNameRaw(registry: SchemaRegistry.Glue)(schemaName: SchemaName): Task[String]
  /**
   * Parsed counterpart of the raw read; it can fail where the raw read succeeds, namely when the
   * definition does not parse as a JSON schema.
   */
  def getLatestJsonSchemaBySchemaName(registry: SchemaRegistry.Glue)(schemaName: SchemaName): Task[JsonSchema]

  /**
   * Returns the Descriptor parsed from the latest definition and fails with WrongSchemaType for
   * schemas that are not Protobuf.
   */
  def getLatestProtobufSchemaBySchemaName(registry: SchemaRegistry.Glue)(schemaName: SchemaName): Task[Descriptor]

  /**
   * Creates a schema in the resolved registry with its first definition, format and compatibility
   * mode; only the schema name comes back.
   */
  def createSchema(id: SchemaRegistryId, userIdentity: User)(
      schemaName: SchemaName,
      schema: NonEmptyString,
      schemaFormat: SchemaFormat,
      compatibility: GlueCompatibility
  ): Task[CreatedGlueSchema]

  /**
   * Deletes the schema by name as a whole, not a single version.
   */
  def deleteSchema(id: SchemaRegistryId, userIdentity: User)(schemaName: SchemaName): Task[Unit]

  /**
   * Deletes one version. It also fails when Glue returns per-version errors in a response that did
   * not throw.
   */
  def deleteSchemaVersion(id: SchemaRegistryId, userIdentity: User)(
      schemaName: SchemaName,
      schemaVersion: SchemaVersion
  ): Task[Unit]

  /**
   * Sets the compatibility mode and checkpoint of an existing schema.
   */
  def updateCompatibility(id: SchemaRegistryId, userIdentity: User)(
      schemaName: SchemaName,
      compatibility: GlueCompatibility,
      checkpoint: GlueCompatibilityCheckpoint
  ): Task[Unit]

  /**
   * Resolves an id to a Glue registry for the user; fails when the registry is missing or of
   * another kind.
   */
  def getGlueSchemaRegistry(id: SchemaRegistryId, userIdentity: User): Task[SchemaRegistry.Glue]

  /**
   * Lists the version numbers of a schema.
   */
  def getAllVersions(registry: SchemaRegistry.Glue)(schemaName: SchemaName): Task[Vector[GlueSchemaVersion]]
  /**
   * Returns the latest version converted to SchemaData.Glue.
   */
  def latestSchema(registry: SchemaRegistry.Glue)(schemaName: SchemaName): Task[SchemaData.Glue]

  /**
   * Yields None rather than failing when Glue cannot find the schema or the version.
   */
  def schemaByVersion(id: SchemaRegistryId, userIdentity: User)(
      schemaName: SchemaName,
      version: SchemaVersion
  ): Task[Option[SchemaData.Glue]]

  /**
   * Returns the schema's compatibility setting wrapped in GlueSchemaMetadata.
   */
  def getSchemaMetadata(registry: SchemaRegistry.Glue)(schemaName: SchemaName): Task[GlueSchemaMetadata]

  /**
   * Names with their format, skipping schemas whose metadata cannot be read or whose format is not
   * recognised.
   */
  def listSchemaNamesWithFormat(id: SchemaRegistryId, userIdentity: User): Task[List[SchemaNameWithFormat]]
  /**
   * Names only: a single Glue list call with no metadata lookups.
   */
  def listSchemaNames(id: SchemaRegistryId, userIdentity: User): Task[List[SchemaName]]

  /**
   * Adds a new version and fails if Glue reports the stored version with a FAILURE status.
   */
  def registerSchemaVersion(id: SchemaRegistryId, userIdentity: User)(
      schemaName: SchemaName,
      schema: NonEmptyString
  ): Task[Unit]

}

/**
 * Holds the reachability options and one sealed error family per operation. Each family wraps a
 * Glue SDK exception with a ConsoleErrorKind such as BadRequest, NotFound, Unauthorized, Conflict
 * or InternalError. The cause is kept when one is given; Option(cause) turns a null cause into
 * None.
 */
object GlueSchemaRegistryService {
  /**
   * Chooses which client layer isReachable builds.
   */
  sealed trait IsReachableOptions
  object IsReachableOptions {
    /**
     * Reuses the layer from makeCachedGlueSchemaRegistryClient, the same construction every other
     * operation of the live service uses.
     */
    case object CachedClientCall                extends IsReachableOptions
    /**
     * Builds a separate client through makeGlueSchemaRegistryClient with this timeout for one
     * probe.
     */
    final case class OneShotCall(timeout: Duration) extends IsReachableOptions

    /**
     * The default is the cached variant, so a caller with no preference never gets a dedicated
     * client.
     */
    def empty: IsReachableOptions                                                                     = CachedClientCall
    /**
     * Converts the generic schema registry options into the Glue ones case by case, keeping the
     * timeout: OneShotCall(5 seconds) becomes OneShotCall(5 seconds).
     */
    def from(options: SchemaRegistryService.IsReachableOptions): GlueSchemaRegistryService.IsReachableOptions =
      options match {
        case SchemaRegistryService.IsReachableOptions.CachedClientCall =>
          GlueSchemaRegistryService.IsReachableOptions.CachedClientCall
        case SchemaRegistryService.IsReachableOptions.OneShotCall(timeout) =>
          GlueSchemaRegistryService.IsReachableOptions.OneShotCall(timeout)
      }
  }
  /**
   * Raised by byId when KafkaClusterService finds no registry for the id in the caller's
   * organization and email. The audit wrapper also raises it when no cluster visible to the user
   * references the registry.
   */
  final case class SchemaRegistryNotFound(id: SchemaRegistryId)
      extends ConsoleError(
        ConsoleErrorKind.NotFound,
        "Schema registry not found",
        s"""Schema Registry with ID "$id" not found"""
      )
  /**
   * Raised by byId when the id resolves to a ConfluentLike registry, so the id-based methods never
   * send Glue calls to it.
   */
  final case class SchemaRegistryIsNotAGlueSchemaRegistry(id: SchemaRegistryId)
      extends ConsoleError(
        ConsoleErrorKind.BadRequest,
        "Wrong type of schema registry",
        s"Schema Registry with id $id is not a Glue one"
      )

  // SchemaByVersion
  sealed abstract class SchemaByVersionError(
      kind: ConsoleErrorKind,
      title: String,
      message: String,
      cause: Throwable
  ) extends ConsoleError(kind, title, message, Option(cause))

  /**
   * Has no SchemaNotFound member because schemaByVersion turns EntityNotFoundException into None
   * instead of an error.
   */
  object SchemaByVersionError {
    final class InvalidInput(message: String, cause: Throwable)
        extends SchemaByVersionError(
          ConsoleErrorKind.BadRequest,
          title = "Invalid input",
          message = message,
          cause = cause
        )

    final class AccessDenied(message: String, cause: Throwable)
        extends SchemaByVersionError(
          ConsoleErrorKind.Unauthorized,
          title = "Access denied",
          message = message,
          cause = cause
        )
  }

  // DeleteSchema
  sealed abstract class DeleteSchemaError(kind: ConsoleErrorKind, title: String, message: String, cause: Throwable)
      extends ConsoleError(kind, title, message, Option(cause))

  /**
   * Errors of deleteSchema, built from InvalidInputException, EntityNotFoundException and
   * AccessDeniedException as BadRequest, NotFound and Unauthorized.
   */
  final object DeleteSchemaError {
    final class InvalidInput(message: String, cause: Throwable)
        extends DeleteSchemaError(
          ConsoleErrorKind.BadRequest,
          title = "Invalid input",
          message = message,
          cause = cause
        )

    final class SchemaNotFound(schemaName: SchemaName, cause: Throwable)
        extends DeleteSchemaError(
          ConsoleErrorKind.NotFound,
          title = "Schema not found",
          message = s"The schema ${schemaName} is not found",
          cause = cause
        )

    final class AccessDenied(message: String, cause: Throwable)
        extends DeleteSchemaError(
          ConsoleErrorKind.Unauthorized,
          title = "Access denied",
          message = message,
          cause = cause
        )
  }

  // UpdateCompatibility
  sealed abstract class UpdateCompatibilityError(kind: ConsoleErrorKind, title: String, message: String, cause: Throwable)
      extends ConsoleError(kind, title, message, Option(cause))

  /**
   * Errors of updateCompatibility, built from the same three Glue exceptions as the delete errors.
   */
  object UpdateCompatibilityError {
    final class InvalidInput(message: String, cause: Throwable)
        extends UpdateCompatibilityError(
          ConsoleErrorKind.BadRequest,
          title = "Invalid input",
          message = message,
          cause = cause
        )

    final class SchemaNotFound(schemaName: SchemaName, cause: Throwable)
        extends UpdateCompatibilityError(
          ConsoleErrorKind.NotFound,
          title = "Schema not found",
          message = s"The schema ${schemaName} is not found",
          cause = cause
        )

    final class AccessDenied(message: String, cause: Throwable)
        extends UpdateCompatibilityError(
          ConsoleErrorKind.Unauthorized,
          title = "Access denied",
          message = message,
          cause = cause
        )
  }

  // DeleteSchemaVersion
  sealed abstract class DeleteSchemaVersionError(
      kind: ConsoleErrorKind,
      title: String,
      message: String,
      cause: Throwable = null
  ) extends ConsoleError(kind, title, message, Option(cause))

  /**
   * Errors of deleteSchemaVersion. The base class defaults cause to null, so a member built
   * without one, like DeletionErrors, carries no cause.
   */
  object DeleteSchemaVersionError {
    final class AccessDenied(message: String, cause: Throwable)
        extends DeleteSchemaVersionError(ConsoleErrorKind.Unauthorized, title = "Access denied", message, cause)

    /**
     * Used only when Glue rejects the delete because the version is the schema's checkpoint, which
     * is detected from the exception message.
     */
    final class CheckpointVersion(message: String, cause: Throwable)
        extends DeleteSchemaVersionError(
          ConsoleErrorKind.BadRequest,
          title = "Checkpoint version error",
          message,
          cause
        )

    /**
     * Built from the per-version error list of a delete response that did not throw, so there is
     * no exception to attach.
     */
    final class DeletionErrors(message: String)
        extends DeleteSchemaVersionError(
          ConsoleErrorKind.BadRequest,
          title = "Cannot delete",
          message
        )

    /**
     * Covers every other InvalidInputException from the version delete.
     */
    final class InvalidInput(message: String, cause: Throwable)
        extends DeleteSchemaVersionError(ConsoleErrorKind.BadRequest, title = "Invalid input", message, cause)

    /**
     * Raised when Glue cannot find the schema or the version being deleted.
     */
    final class SchemaNotFound(schemaName: SchemaName, cause: Throwable)
        extends DeleteSchemaVersionError(
          ConsoleErrorKind.NotFound,
          title = "Schema not found",
          message = s"The schema ${schemaName} is not found",
          cause = cause
        )
  }

  // RegisterSchemaVersion
  sealed abstract class RegisterSchemaVersionError(
      kind: ConsoleErrorKind,
      title: String,
      message: String,
      cause: Throwable = null
  ) extends ConsoleError(kind, title, message, Option(cause))

  /**
   * Errors of registerSchemaVersion.
   */
  object RegisterSchemaVersionError {
    final class AccessDenied(message: String, cause: Throwable)
        extends RegisterSchemaVersionError(
          ConsoleErrorKind.Unauthorized,
          title = "Access denied",
          message = message,
          cause = cause
        )

    final class InvalidInput(message: String, cause: Throwable)
        extends RegisterSchemaVersionError(
          ConsoleErrorKind.BadRequest,
          title = "Invalid input",
          message = message,
          cause = cause
        )

    /**
     * Not an SDK failure. The new version was stored, but Glue reported its status as FAILURE; the
     * message asks the user to deal with the leftover version.
     */
    final case class NewSchemaVersionIsFailure(schemaName: SchemaName)
        extends RegisterSchemaVersionError(
          ConsoleErrorKind.Conflict,
          title = "Cannot mark schema as latest",
          message =
            s"New schema for $schemaName is saved but couldn't be marked as latest schema. Consider deleting the just created unused schema version and checking its compatibility with the previous version"
        )

    final class SchemaNotFound(schemaName: SchemaName, cause: Throwable)
        extends RegisterSchemaVersionError(
          ConsoleErrorKind.NotFound,
          title = "Schema not found",
          message = s"The schema ${schemaName} is not found",
          cause = cause
        )
  }

  // ListSchemaNames
  sealed abstract class ListSchemaNamesError(kind: ConsoleErrorKind, title: String, message: String, cause: Throwable)
      extends ConsoleError(kind, title, message, Option(cause))

  /**
   * Only invalid input is mapped for listing; other exceptions from the list call pass through
   * unchanged.
   */
  object ListSchemaNamesError {
    final class InvalidInput(message: String, cause: Throwable)
        extends ListSchemaNamesError(
          ConsoleErrorKind.BadRequest,
          title = "Invalid input",
          message = message,
          cause = cause
        )
  }

  // GetSchemaMetadata
  sealed abstract class GetSchemaMetadataError(kind: ConsoleErrorKind, title: String, message: String, cause: Throwable)
      extends ConsoleError(kind, title, message, Option(cause))

  /**
   * Errors of getSchemaMetadata.
   */
  object GetSchemaMetadataError {
    final class InvalidInput(message: String, cause: Throwable)
        extends GetSchemaMetadataError(
          ConsoleErrorKind.BadRequest,
          title = "Invalid input",
          message = message,
          cause = cause
        )

    final class SchemaNotFound(schemaName: SchemaName, cause: Throwable)
        extends GetSchemaMetadataError(
          ConsoleErrorKind.NotFound,
          title = "Schema not found",
          message = s"The schema ${schemaName} is not found",
          cause = cause
        )

    final class AccessDenied(message: String, cause: Throwable)
        extends GetSchemaMetadataError(
          ConsoleErrorKind.Unauthorized,
          title = "Access denied",
          message = message,
          cause = cause
        )
  }

  // LatestSchema
  sealed abstract class LatestSchemaError(kind: ConsoleErrorKind, title: String, message: String, cause: Throwable)
      extends ConsoleError(kind, title, message, Option(cause))

  /**
   * Errors of latestSchema.
   */
  object LatestSchemaError {
    final class InvalidInput(message: String, cause: Throwable)
        extends LatestSchemaError(ConsoleErrorKind.BadRequest, title = "Invalid input", message = message, cause = cause)

    final class SchemaNotFound(schemaName: SchemaName, cause: Throwable)
        extends LatestSchemaError(
          ConsoleErrorKind.NotFound,
          title = "Schema not found",
          message = s"The schema ${schemaName} is not found",
          cause = cause
        )

    final class AccessDenied(message: String, cause: Throwable)
        extends LatestSchemaError(
          ConsoleErrorKind.Unauthorized,
          title = "Access denied",
          message = message,
          cause = cause
        )
  }

  // GetAllVersions
  sealed abstract class GetAllVersionsError(kind: ConsoleErrorKind, title: String, message: String, cause: Throwable)
      extends ConsoleError(kind, title, message, Option(cause))

  /**
   * Errors of getAllVersions.
   */
  object GetAllVersionsError {
    final class InvalidInput(message: String, cause: Throwable)
        extends GetAllVersionsError(
          ConsoleErrorKind.BadRequest,
          title = "Invalid input",
          message = message,
          cause = cause
        )

    final class SchemaNotFound(schemaName: SchemaName, cause: Throwable)
        extends GetAllVersionsError(
          ConsoleErrorKind.NotFound,
          title = "Schema not found",
          message = s"The schema ${schemaName} is not found",
          cause = cause
        )

    final class AccessDenied(message: String, cause: Throwable)
        extends GetAllVersionsError(
          ConsoleErrorKind.Unauthorized,
          title = "Access denied",
          message = message,
          cause = cause
        )
  }

  // CreateSchema
  sealed abstract class CreateSchemaError(kind: ConsoleErrorKind, title: String, message: String, cause: Throwable)
      extends ConsoleError(kind, title, message, Option(cause))

  /**
   * Errors of createSchema. Besides the usual three it maps AlreadyExistsException to Conflict and
   * ResourceNumberLimitExceededException to BadRequest.
   */
  final object CreateSchemaError {
    final class InvalidInput(message: String, cause: Throwable)
        extends CreateSchemaError(
          ConsoleErrorKind.BadRequest,
          title = "Invalid input",
          message = message,
          cause = cause
        )

    final class AccessDenied(message: String, cause: Throwable)
        extends CreateSchemaError(
          ConsoleErrorKind.Unauthorized,
          title = "Access denied",
          message = message,
          cause = cause
        )

    /**
     * Raised when a schema with the requested name already exists in the registry.
     */
    final class SchemaAlreadyExists(message: String, cause: Throwable)
        extends CreateSchemaError(
          ConsoleErrorKind.Conflict,
          title = "Schema already exists",
          message = message,
          cause = cause
        )

    /**
     * Raised when Glue refuses another schema because a resource limit is exceeded.
     */
    final class MaxNumberReached(message: String, cause: Throwable)
        extends CreateSchemaError(
          ConsoleErrorKind.BadRequest,
          title = "Max number of schemas reached",
          message = message,
          cause = cause
        )
  }

  // Latest Protobuf schema
  sealed abstract class GetLatestProtobufSchemaError(
      kind: ConsoleErrorKind,
      title: String,
      message: String,
      cause: Throwable = null
  ) extends ConsoleError(kind, title, message, Option(cause))
  /**
   * Errors of getLatestProtobufSchemaBySchemaName.
   */
  final object GetLatestProtobufSchemaError {
    final class AccessDenied(message: String, cause: Throwable)
        extends GetLatestProtobufSchemaError(
          ConsoleErrorKind.Unauthorized,
          title = "Access denied",
          message = message,
          cause = cause
        )
    final class InvalidInput(message: String, cause: Throwable)
        extends GetLatestProtobufSchemaError(
          ConsoleErrorKind.BadRequest,
          title = "Invalid input",
          message = message,
          cause = cause
        )
    final class SchemaNotFound(schemaName: SchemaName, cause: Throwable)
        extends GetLatestProtobufSchemaError(
          ConsoleErrorKind.NotFound,
          title = "Schema not found",
          message = s"The schema ${schemaName} is not found",
          cause = cause
        )
    /**
     * InternalError because the stored format differs from the one the caller asked for; this
     * service builds it only with PROTOBUF as the expected type.
     */
    final case class WrongSchemaType(expectedType: DataFormat, actualType: DataFormat)
        extends GetLatestProtobufSchemaError(
          ConsoleErrorKind.InternalError,
          title = "Wrong schema type",
          s"Expected schema type: ${expectedType}, actual schema type: ${actualType}"
        )
  }

  // Latest JSON schema
  sealed abstract class GetLatestJsonSchemaError(
      kind: ConsoleErrorKind,
      title: String,
      message: String,
      cause: Throwable = null
  ) extends ConsoleError(kind, title, message, Option(cause))

  /**
   * Errors shared by the raw and the parsed JSON reads.
   */
  final object GetLatestJsonSchemaError {
    final class AccessDenied(message: String, cause: Throwable)
        extends GetLatestJsonSchemaError(
          ConsoleErrorKind.Unauthorized,
          title = "Access denied",
          message = message,
          cause = cause
        )
    final class InvalidInput(message: String, cause: Throwable)
        extends GetLatestJsonSchemaError(
          ConsoleErrorKind.BadRequest,
          title = "Invalid input",
          message = message,
          cause = cause
        )
    final class SchemaNotFound(schemaName: SchemaName, cause: Throwable)
        extends GetLatestJsonSchemaError(
          ConsoleErrorKind.NotFound,
          title = "Schema not found",
          message = s"The schema ${schemaName} is not found",
          cause = cause
        )
    /**
     * Built with JSON as the expected type when the latest version has another format.
     */
    final case class WrongSchemaType(expectedType: DataFormat, actualType: DataFormat)
        extends GetLatestJsonSchemaError(
          ConsoleErrorKind.InternalError,
          title = "Wrong schema type",
          s"Expected schema type: ${expectedType}, actual schema type: ${actualType}"
        )
  }

  // Latest Avro schema
  sealed abstract class GetLatestAvroSchemaError(
      kind: ConsoleErrorKind,
      title: String,
      message: String,
      cause: Throwable = null
  ) extends ConsoleError(kind, title, message, Option(cause))

  /**
   * Errors of getLatestAvroSchemaBySchemaName.
   */
  final object GetLatestAvroSchemaError {
    final class AccessDenied(message: String, cause: Throwable)
        extends GetLatestAvroSchemaError(
          ConsoleErrorKind.Unauthorized,
          title = "Access denied",
          message = message,
          cause = cause
        )
    final class InvalidInput(message: String, cause: Throwable)
        extends GetLatestAvroSchemaError(
          ConsoleErrorKind.BadRequest,
          title = "Invalid input",
          message = message,
          cause = cause
        )
    final class SchemaNotFound(schemaName: SchemaName, cause: Throwable)
        extends GetLatestAvroSchemaError(
          ConsoleErrorKind.NotFound,
          title = "Schema not found",
          message = s"The schema ${schemaName} is not found",
          cause = cause
        )
    /**
     * Built with AVRO as the expected type when the latest version has another format.
     */
    final case class WrongSchemaType(expectedType: DataFormat, actualType: DataFormat)
        extends GetLatestAvroSchemaError(
          ConsoleErrorKind.InternalError,
          title = "Wrong schema type",
          s"Expected schema type: ${expectedType}, actual schema type: ${actualType}"
        )
  }

}

/**
 * Live implementation against Glue. Each method writes its program against the
 * GlueSchemaRegistryClient service and supplies the client with provideLayer at the end. The
 * factory therefore builds the client per call, and the error mapping, format checks and
 * conversions all run with that client in scope.
 */
final class GlueSchemaRegistryServiceLive(
    factory: KafkaClientFactory,
    sharedKafkaClusterService: KafkaClusterService
) extends GlueSchemaRegistryService {

  /**
   * Looks up the registry by id together with the caller's organization and email, and accepts
   * only Glue registries.
   */
  private def byId(id: SchemaRegistryId, userIdentity: User): Task[SchemaRegistry.Glue] = {
    sharedKafkaClusterService.registryById(id, userIdentity.organizationId, userIdentity.userEmail) flatMap {
      // A Glue registry is returned as it is.
      case Some(SchemaRegistryWithId(_, glue: SchemaRegistry.Glue)) => ZIO.succeed(glue)
      // The id names a Confluent-compatible registry, which cannot serve Glue calls.
      case Some(SchemaRegistryWithId(_, _: SchemaRegistry.ConfluentLike)) =>
        ZIO.fail(SchemaRegistryIsNotAGlueSchemaRegistry(id))
      // Nothing is registered under the id for this organization and user.
      case None => ZIO.fail(SchemaRegistryNotFound(id))
    }
  }

  /**
   * Takes an already resolved registry, so no lookup by id or user happens here.
   */
  override def isReachable(
      registry: SchemaRegistry.Glue,
      options: IsReachableOptions
  ): Task[Unit] =
    // tapError logs the failure with its cause and still returns it, since it does not recover.
    ZIO
      .serviceWithZIO[GlueSchemaRegistryClient](_.isReachable)
      .provideLayer(options match {
        // Same cached client construction as all other calls.
        case IsReachableOptions.CachedClientCall      => factory.makeCachedGlueSchemaRegistryClient(registry)
        // Dedicated client using the caller's timeout.
        case IsReachableOptions.OneShotCall(timeout) => factory.makeGlueSchemaRegistryClient(registry, timeout)
      })
      .tapError(e => ZIO.logErrorCause("GlueSchemaRegistryService::isReachable call failed", Cause.fail(e)))

  /**
   * Reads the latest version's metadata, maps the SDK errors, then checks the data format before
   * parsing.
   */
  override def getLatestAvroSchemaBySchemaName(registry: SchemaRegistry.Glue)(schemaName: SchemaName): Task[Schema] =
    ZIO
      .serviceWithZIO[GlueSchemaRegistryClient](_.getLatestSchema(schemaName))
      .mapError {
        // Three SDK exceptions get typed errors; the final catch-all returns any other Throwable,
        // such as a network failure, unchanged. The other Glue reads below follow the same
        // pattern.
        case e: InvalidInputException   => GetLatestAvroSchemaError.InvalidInput("The request is not valid", e)
        case e: EntityNotFoundException => GetLatestAvroSchemaError.SchemaNotFound(schemaName, e)
        case e: AccessDeniedException   =>
          GetLatestAvroSchemaError.AccessDenied(s"Access to the schema $schemaName forbidden", e)
        case e => e
      }
      .flatMap(schemaMetadata => {
        // The format check runs after mapError, so a WrongSchemaType or a parse failure never goes
        // through the SDK mapping.
        schemaMetadata.dataFormat() match {
          // Only AVRO definitions reach toParsedSchema, and only the parsed Avro schema is kept
          // from its result.
          case DataFormat.AVRO =>
            GlueSchemaRegistryClient
              .toParsedSchema(NonEmptyString.unsafe(schemaMetadata.schemaDefinition()), SchemaFormat.Avro)
              .map(_.schema)
          // Any other format, for example JSON or PROTOBUF, fails with AVRO as the expected type.
          case schemaType =>
            ZIO.fail(GetLatestAvroSchemaError.WrongSchemaType(DataFormat.AVRO, schemaType))
        }
      })
      .provideLayer(factory.makeCachedGlueSchemaRegistryClient(registry))

  /**
   * Same lookup and error mapping as the Avro read, but after confirming the JSON format it
   * returns the definition text unparsed.
   */
  override def getLatestJsonSchemaBySchemaNameRaw(registry: SchemaRegistry.Glue)(schemaName: SchemaName): Task[String] =
    ZIO
      .serviceWithZIO[GlueSchemaRegistryClient](_.getLatestSchema(schemaName))
      .mapError {
        case e: InvalidInputException   => GetLatestJsonSchemaError.InvalidInput("The request is not valid", e)
        case e: EntityNotFoundException => GetLatestJsonSchemaError.SchemaNotFound(schemaName, e)
        case e: AccessDeniedException   =>
          GetLatestJsonSchemaError.AccessDenied(s"Access to the schema $schemaName forbidden", e)
        case e => e
      }
      .flatMap(schemaMetadata => {
        schemaMetadata.dataFormat() match {
          // The definition is returned exactly as Glue stored it.
          case DataFormat.JSON => ZIO.succeed(schemaMetadata.schemaDefinition())
          case schemaType      => ZIO.fail(GetLatestJsonSchemaError.WrongSchemaType(DataFormat.JSON, schemaType))
        }
      })
      .provideLayer(factory.makeCachedGlueSchemaRegistryClient(registry))

  /**
   * Builds on the raw read so the error mapping and the JSON format check are shared; parse
   * failures from toParsedSchema surface unchanged.
   */
  override def getLatestJsonSchemaBySchemaName(registry: SchemaRegistry.Glue)(schemaName: SchemaName): Task[JsonSchema] =
    getLatestJsonSchemaBySchemaNameRaw(registry)(schemaName)
      .flatMap(schema =>
        GlueSchemaRegistryClient
          .toParsedSchema(NonEmptyString.unsafe(schema), SchemaFormat.Json)
          .map(_.schema)
      )

  /**
   * Protobuf twin of the Avro read; it keeps the descriptor from the parsed result instead of a
   * schema object.
   */
  override def getLatestProtobufSchemaBySchemaName(registry: SchemaRegistry.Glue)(
      schemaName: SchemaName
  ): Task[Descriptor] =
    ZIO
      .serviceWithZIO[GlueSchemaRegistryClient](_.getLatestSchema(schemaName))
      .mapError {
        case e: InvalidInputException   => GetLatestProtobufSchemaError.InvalidInput("The request is not valid", e)
        case e: EntityNotFoundException => GetLatestProtobufSchemaError.SchemaNotFound(schemaName, e)
        case e: AccessDeniedException   =>
          GetLatestProtobufSchemaError.AccessDenied(s"Access to the schema $schemaName forbidden", e)
        case e => e
      }
      .flatMap(schemaMetadata => {
        schemaMetadata.dataFormat() match {
          // Only PROTOBUF definitions reach the parser.
          case DataFormat.PROTOBUF =>
            GlueSchemaRegistryClient
              .toParsedSchema(NonEmptyString.unsafe(schemaMetadata.schemaDefinition()), SchemaFormat.Protobuf)
              .map(_.descriptor)
          case schemaType => ZIO.fail(GetLatestProtobufSchemaError.WrongSchemaType(DataFormat.PROTOBUF, schemaType))
        }
      })
      .provideLayer(factory.makeCachedGlueSchemaRegistryClient(registry))

  /**
   * Resolves the registry, lists the schemas once, then fetches each schema's metadata to learn
   * its data format.
   */
  override def listSchemaNamesWithFormat(
      id: SchemaRegistryId,
      userIdentity: User
  ): Task[List[SchemaNameWithFormat]] = for {
    registry <- byId(id, userIdentity)
    result   <- (for {
                  // The client is taken out once, so the list call and every metadata call use the
                  // same instance within this layer.
                  glueClient            <- ZIO.service[GlueSchemaRegistryClient]
                  schemaNamesWithFormat <- glueClient
                                             .listSchemas()
                                             .mapError {
                                               // A failing list call still fails the whole method;
                                               // only the per-schema metadata calls below are
                                               // lenient.
                                               case e: InvalidInputException =>
                                                 ListSchemaNamesError.InvalidInput("The request is not valid", e)
                                               case e => e
                                             }
                                             .flatMap { schemas =>
                                               // All names are converted as one batch before the
                                               // fan-out.
                                               val names = SchemaName.unsafeAll(schemas.map(_.schemaName()))
                                               // One metadata call per schema, all run at once with
                                               // no limit. foreachPar keeps the input order, and a
                                               // failure not caught below fails the whole listing.
                                               // Example: if schemas a, b and c are listed, b is
                                               // access denied and fromGlue rejects c's format, the
                                               // result is List(SchemaNameWithFormat(a, a's
                                               // format)).
                                               ZIO.foreachPar(names) { schemaName =>
                                                 glueClient
                                                   .getSchemaMetadata(schemaName)
                                                   .map(response =>
                                                     SchemaFormat
                                                       .fromGlue(response.dataFormat())
                                                       .toOption
                                                       .map(SchemaNameWithFormat(schemaName, _))
                                                   )
                                                   .catchSome {
                                                     // Only these three exception types are swallowed;
                                                     // any other failure, such as a timeout, still
                                                     // propagates.
                                                     case _: InvalidInputException | _: EntityNotFoundException |
                                                         _: AccessDeniedException =>
                                                       // For invalid inputs, entities not found, and access denied, we ignore these schemas
                                                       ZIO.none
                                                   }
                                               }.withParallelismUnbounded
                                             }
                                             .map(_.flatten)
                } yield schemaNamesWithFormat).provideLayer(factory.makeCachedGlueSchemaRegistryClient(registry))
  } yield result

  /**
   * Plain listing: one list call, with each returned entry's name converted by SchemaName.unsafe
   * and no metadata fetched.
   */
  override def listSchemaNames(id: SchemaRegistryId, userIdentity: User): Task[List[SchemaName]] = for {
    registry    <- byId(id, userIdentity)
    schemaNames <- ZIO
                     .serviceWithZIO[GlueSchemaRegistryClient](_.listSchemas())
                     .mapError {
                       // Same mapping as listSchemaNamesWithFormat, so both report invalid input
                       // the same way.
                       case e: InvalidInputException => ListSchemaNamesError.InvalidInput("The request is not valid", e)
                       case e                        => e
                     }
                     .mapC(schema => SchemaName.unsafe(schema.schemaName()))
                     .provideLayer(factory.makeCachedGlueSchemaRegistryClient(registry))
  } yield schemaNames

  /**
   * Resolves and checks the registry, creates the schema, and keeps only the created name.
   */
  override def createSchema(id: SchemaRegistryId, userIdentity: User)(
      schemaName: SchemaName,
      schema: NonEmptyString,
      schemaFormat: SchemaFormat,
      compatibility: GlueCompatibility
  ): Task[CreatedGlueSchema] = for {
    registry      <- byId(id, userIdentity)
    createdSchema <- ZIO
                       .serviceWithZIO[GlueSchemaRegistryClient](_.createSchema(schemaName, schema, schemaFormat, compatibility))
                       .mapBoth(
                         {
                           // mapBoth turns failures with this function and the success value with
                           // the next one in a single step.
                           case e: InvalidInputException               => CreateSchemaError.InvalidInput("The request is not valid", e)
                           case e: AlreadyExistsException              =>
                             CreateSchemaError.SchemaAlreadyExists(s"Schema $schemaName already exists", e)
                           case e: AccessDeniedException               =>
                             CreateSchemaError.AccessDenied(s"Access to the schema $schemaName forbidden", e)
                           // Glue's limit on the number of schemas or registry resources has been
                           // reached.
                           case e: ResourceNumberLimitExceededException =>
                             CreateSchemaError.MaxNumberReached("Max number of schemas reached", e)
                           case e => e
                         },
                         created => CreatedGlueSchema(created.schemaName)
                       )
                       .provideLayer(factory.makeCachedGlueSchemaRegistryClient(registry))
  } yield createdSchema

  /**
   * Exposes byId so a caller holding only an id can get the Glue registry that the registry-taking
   * methods need.
   */
  override def getGlueSchemaRegistry(id: SchemaRegistryId, userIdentity: User): Task[SchemaRegistry.Glue] =
    byId(id, userIdentity)

  /**
   * Lists all versions and keeps only each version number.
   */
  override def getAllVersions(registry: SchemaRegistry.Glue)(schemaName: SchemaName): Task[Vector[GlueSchemaVersion]] =
    ZIO
      .serviceWithZIO[GlueSchemaRegistryClient](_.getAllVersions(schemaName))
      .mapError {
        case e: InvalidInputException   => GetAllVersionsError.InvalidInput("The request is not valid", e)
        case e: EntityNotFoundException => GetAllVersionsError.SchemaNotFound(schemaName, e)
        case e: AccessDeniedException   =>
          GetAllVersionsError.AccessDenied(s"Access to the schema $schemaName forbidden", e)
        // The SDK gives the version number as a long; it is narrowed with toInt before being
        // wrapped by SchemaVersion.unsafe.
        case e => e
      }
      .mapC(version => GlueSchemaVersion(SchemaVersion.unsafe(version.versionNumber().toInt)))
      .provideLayer(factory.makeCachedGlueSchemaRegistryClient(registry))

  /**
   * Converts the latest version with SchemaData.fromGlue. A Left from that conversion fails the
   * task through fromEither after the SDK mapping has already run.
   */
  override def latestSchema(registry: SchemaRegistry.Glue)(schemaName: SchemaName): Task[SchemaData.Glue] =
    ZIO
      .serviceWithZIO[GlueSchemaRegistryClient](_.getLatestSchema(schemaName))
      .mapError {
        case e: InvalidInputException   => LatestSchemaError.InvalidInput("The request is not valid", e)
        case e: EntityNotFoundException => LatestSchemaError.SchemaNotFound(schemaName, e)
        case e: AccessDeniedException   => LatestSchemaError.AccessDenied(s"Access to the schema $schemaName forbidden", e)
        case e                          => e
      }
      .flatMap(response => ZIO.fromEither(SchemaData.fromGlue(response)))
      .provideLayer(factory.makeCachedGlueSchemaRegistryClient(registry))

  /**
   * Reads the schema metadata and keeps only its compatibility, converted by
   * GlueCompatibility.fromGlue; an unrecognised value fails through fromEither.
   */
  override def getSchemaMetadata(registry: SchemaRegistry.Glue)(schemaName: SchemaName): Task[GlueSchemaMetadata] =
    ZIO
      .serviceWithZIO[GlueSchemaRegistryClient](_.getSchemaMetadata(schemaName))
      .mapError {
        case e: InvalidInputException   => GetSchemaMetadataError.InvalidInput("The request is not valid", e)
        case e: EntityNotFoundException => GetSchemaMetadataError.SchemaNotFound(schemaName, e)
        case e: AccessDeniedException   =>
          GetSchemaMetadataError.AccessDenied(s"Access to the schema $schemaName forbidden", e)
        case e => e
      }
      .flatMap(resp =>
        ZIO.fromEither(GlueCompatibility.fromGlue(resp.compatibility()).map(GlueSchemaMetadata.apply))
      )
      .provideLayer(factory.makeCachedGlueSchemaRegistryClient(registry))

  /**
   * Resolves the registry first, so a missing or non-Glue registry fails before any delete is
   * sent.
   */
  override def deleteSchema(id: SchemaRegistryId, userIdentity: User)(schemaName: SchemaName): Task[Unit] =
    for {
      registry <- byId(id, userIdentity)
      _        <- ZIO
                    .serviceWithZIO[GlueSchemaRegistryClient](_.deleteSchema(schemaName))
                    .mapError {
                      case e: InvalidInputException   => DeleteSchemaError.InvalidInput("The request is not valid", e)
                      case e: EntityNotFoundException => DeleteSchemaError.SchemaNotFound(schemaName, e)
                      case e: AccessDeniedException   =>
                        DeleteSchemaError.AccessDenied(s"Access to the schema $schemaName forbidden", e)
                      case e => e
                    }
                    .unit
                    .provideLayer(factory.makeCachedGlueSchemaRegistryClient(registry))
    } yield ()

  /**
   * asSome wraps a found version in Some, then catchSome turns EntityNotFoundException into None.
   * A conversion failure from SchemaData.fromGlue is not that exception, so it still fails the
   * task.
   */
  override def schemaByVersion(id: SchemaRegistryId, userIdentity: User)(
      schemaName: SchemaName,
      version: SchemaVersion
  ): Task[Option[SchemaData.Glue]] = for {
    // Failures to resolve the registry happen outside the chain below and are never turned into
    // None.
    registry <- byId(id, userIdentity)
    result   <- ZIO
                  .serviceWithZIO[GlueSchemaRegistryClient](_.schemaByVersion(schemaName, version))
                  .flatMap(response => ZIO.fromEither(SchemaData.fromGlue(response)))
                  .asSome
                  .catchSome { case _: EntityNotFoundException => ZIO.none }
                  .mapError {
                    // EntityNotFoundException never reaches this mapping because catchSome has
                    // already recovered it.
                    case e: InvalidInputException => SchemaByVersionError.InvalidInput("The request is not valid", e)
                    case e: AccessDeniedException =>
                      SchemaByVersionError.AccessDenied(s"Access to the schema $schemaName forbidden", e)
                    case e => e
                  }
                  .provideLayer(factory.makeCachedGlueSchemaRegistryClient(registry))
  } yield result

  /**
   * Resolves the registry, sends the new compatibility and checkpoint in one update call, and
   * discards the response.
   */
  override def updateCompatibility(id: SchemaRegistryId, userIdentity: User)(
      schemaName: SchemaName,
      compatibility: GlueCompatibility,
      checkpoint: GlueCompatibilityCheckpoint
  ): Task[Unit] = for {
    registry <- byId(id, userIdentity)
    _        <- ZIO
                  .serviceWithZIO[GlueSchemaRegistryClient](_.updateCompatibility(schemaName, compatibility, checkpoint))
                  .mapError {
                    case e: InvalidInputException   => UpdateCompatibilityError.InvalidInput("The request is not valid", e)
                    case e: EntityNotFoundException => UpdateCompatibilityError.SchemaNotFound(schemaName, e)
                    case e: AccessDeniedException   =>
                      UpdateCompatibilityError.AccessDenied(s"Access to the schema $schemaName forbidden", e)
                    case e => e
                  }
                  .unit
                  .provideLayer(factory.makeCachedGlueSchemaRegistryClient(registry))
  } yield ()

  /**
   * Resolves the registry and deletes the version. It then inspects the response, because Glue can
   * report per-version errors without throwing.
   */
  override def deleteSchemaVersion(id: SchemaRegistryId, userIdentity: User)(
      schemaName: SchemaName,
      schemaVersion: SchemaVersion
  ): Task[Unit] = for {
    registry <- byId(id, userIdentity)
    _        <- ZIO
                  .serviceWithZIO[GlueSchemaRegistryClient](_.deleteSchemaVersion(schemaName, schemaVersion))
                  .mapError {
                    // Glue's SDK return invalid.input exception when the version to delete is the checkpoint
                    // We give thus a more user friendly error
                    case e: InvalidInputException if e.toBuilder.message() != null && e.toBuilder
                          .message()
                          .contains("Cannot delete checkpoint version.") =>
                      // This case must stay above the general InvalidInputException case, since
                      // the first matching case wins. The message is read through toBuilder and
                      // checked for null before contains is called on it.
                      DeleteSchemaVersionError.CheckpointVersion("Impossible to delete a checkpoint version", e)

                    // Every other invalid input, including checkpoint errors whose message is
                    // worded differently.
                    case e: InvalidInputException => DeleteSchemaVersionError.InvalidInput("The request is not valid", e)
                    case e: EntityNotFoundException =>
                      DeleteSchemaVersionError.SchemaNotFound(schemaName, e)
                    case e: AccessDeniedException =>
                      DeleteSchemaVersionError.AccessDenied(s"Access to the schema $schemaName forbidden", e)
                    case e => e
                  }
                  .flatMap { response =>
                    // An empty error list means the version was deleted.
                    if (response.schemaVersionErrors().asScala.isEmpty)
                      ZIO.unit
                    else {
                      // The errors are joined in their string form with ". ", so two entries e1
                      // and e2 give the message "e1. e2".
                      ZIO.fail(
                        DeleteSchemaVersionError
                          .DeletionErrors(response.schemaVersionErrors().asScala.mkString(". "))
                      )
                    }
                  }
                  .provideLayer(factory.makeCachedGlueSchemaRegistryClient(registry))
  } yield ()

  /**
   * Resolves the registry, registers the definition as a new version, and checks the version
   * status Glue reports.
   */
  override def registerSchemaVersion(id: SchemaRegistryId, userIdentity: User)(
      schemaName: SchemaName,
      schema: NonEmptyString
  ): Task[Unit] = for {
    registry <- byId(id, userIdentity)
    _        <- ZIO
                  .serviceWithZIO[GlueSchemaRegistryClient](_.registerSchemaVersion(schemaName, schema))
                  .mapError {
                    // The mapping runs before filterOrFail, so NewSchemaVersionIsFailure is added
                    // only after the SDK errors are translated and is never remapped; any status
                    // other than FAILURE counts as success.
                    case e: InvalidInputException   => RegisterSchemaVersionError.InvalidInput("The request is not valid", e)
                    case e: EntityNotFoundException => RegisterSchemaVersionError.SchemaNotFound(schemaName, e)
                    case e: AccessDeniedException   =>
                      RegisterSchemaVersionError.AccessDenied(s"Access to the schema $schemaName forbidden", e)
                    case e => e
                  }
                  .filterOrFail(_.status() != SchemaVersionStatus.FAILURE)(
                    RegisterSchemaVersionError.NewSchemaVersionIsFailure(schemaName)
                  )
                  .provideLayer(factory.makeCachedGlueSchemaRegistryClient(registry))
  } yield ()
}

/**
 * Decorator over another GlueSchemaRegistryService. Reads, listings, reachability checks and
 * version registration are forwarded unchanged. Create, delete, delete-version and compatibility
 * updates first resolve the cluster that owns the registry, then run the delegate under auditLog
 * with a GlueSchema event. AuditLogService is taken implicitly for that syntax.
 */
final class AuditLoggedGlueSchemaRegistryServiceLive(
    sharedKafkaClusterService: KafkaClusterService,
    delegator: GlueSchemaRegistryService
)(implicit auditLogService: AuditLogService)
    extends GlueSchemaRegistryService {

  import AuditLogSyntax.*

  /**
   * Reads are forwarded without auditing.
   */
  override def getLatestAvroSchemaBySchemaName(registry: SchemaRegistry.Glue)(schemaName: SchemaName): Task[Schema] =
    delegator.getLatestAvroSchemaBySchemaName(registry)(schemaName)
  override def getLatestJsonSchemaBySchemaNameRaw(registry: SchemaRegistry.Glue)(schemaName: SchemaName): Task[String] =
    delegator.getLatestJsonSchemaBySchemaNameRaw(registry)(schemaName)
  override def getLatestJsonSchemaBySchemaName(
      registry: SchemaRegistry.Glue
  )(schemaName: SchemaName): Task[JsonSchema] =
    delegator.getLatestJsonSchemaBySchemaName(registry)(schemaName)

  override def getLatestProtobufSchemaBySchemaName(registry: SchemaRegistry.Glue)(
      schemaName: SchemaName
  ): Task[Descriptors.Descriptor] = delegator.getLatestProtobufSchemaBySchemaName(registry)(schemaName)

  /**
   * Forwarded unchanged.
   */
  override def isReachable(
      registry: SchemaRegistry.Glue,
      options: IsReachableOptions
  ): Task[Unit] = delegator.isReachable(registry, options)

  /**
   * The cluster id is resolved before the delegate runs. A registry not attached to any cluster
   * the user can see fails with SchemaRegistryNotFound, and no schema is created.
   */
  override def createSchema(id: SchemaRegistryId, userIdentity: User)(
      schemaName: SchemaName,
      schema: NonEmptyString,
      schemaFormat: SchemaFormat,
      compatibility: GlueCompatibility
  ): Task[CreatedGlueSchema] = for {
    clusterId <- resolveClusterId(userIdentity.organizationId, id, userIdentity.userEmail)
    // The event records the cluster, name, format, compatibility and acting user.
    res       <- delegator
      .createSchema(id, userIdentity)(schemaName, schema, schemaFormat, compatibility)
      .auditLog(GlueSchema.created(clusterId, schemaName, schemaFormat, compatibility, userIdentity))
  } yield res

  /**
   * Forwarded unchanged.
   */
  override def getGlueSchemaRegistry(id: SchemaRegistryId, userIdentity: User): Task[SchemaRegistry.Glue] =
    delegator.getGlueSchemaRegistry(id, userIdentity)

  override def getAllVersions(registry: SchemaRegistry.Glue)(schemaName: SchemaName): Task[Vector[GlueSchemaVersion]] =
    delegator.getAllVersions(registry)(schemaName)
  override def latestSchema(registry: SchemaRegistry.Glue)(schemaName: SchemaName): Task[SchemaData.Glue] =
    delegator.latestSchema(registry)(schemaName)

  override def getSchemaMetadata(registry: SchemaRegistry.Glue)(schemaName: SchemaName): Task[GlueSchemaMetadata] =
    delegator.getSchemaMetadata(registry)(schemaName)

  /**
   * Same order as createSchema: cluster lookup first, then the audited delete.
   */
  override def deleteSchema(id: SchemaRegistryId, userIdentity: User)(schemaName: SchemaName): Task[Unit] = for {
    clusterId <- resolveClusterId(userIdentity.organizationId, id, userIdentity.userEmail)
    _         <- delegator
      .deleteSchema(id, userIdentity)(schemaName)
      .auditLog(GlueSchema.deleted(clusterId, schemaName, userIdentity))
  } yield ()

  /**
   * The event records the version number as well as the schema name.
   */
  override def deleteSchemaVersion(
      id: SchemaRegistryId,
      userIdentity: User
  )(schemaName: SchemaName, schemaVersion: SchemaVersion): Task[Unit] = for {
    clusterId <- resolveClusterId(userIdentity.organizationId, id, userIdentity.userEmail)
    _         <- delegator
      .deleteSchemaVersion(id, userIdentity)(schemaName, schemaVersion)
      .auditLog(GlueSchema.deletedVersion(clusterId, userIdentity, schemaName, schemaVersion))
  } yield ()

  /**
   * Forwarded without auditing.
   */
  override def listSchemaNamesWithFormat(
      id: SchemaRegistryId,
      userIdentity: User
  ): Task[List[SchemaNameWithFormat]] = delegator.listSchemaNamesWithFormat(id, userIdentity)

  override def listSchemaNames(id: SchemaRegistryId, userIdentity: User): Task[List[SchemaName]] =
    delegator.listSchemaNames(id, userIdentity)

  /**
   * Lists the clusters the user can see in the organization and takes the first one whose optional
   * schema registry has the given id. If none matches, it fails with SchemaRegistryNotFound.
   */
  private def resolveClusterId(
      organizationId: OrganizationId,
      schemaRegistryId: SchemaRegistryId,
      userEmail: Email
  ): Task[ClusterId] = sharedKafkaClusterService
    .listClusterVisibleByUser(userEmail, organizationId, None)
    .map(
      _.find(_.schemaRegistry.exists(_.id == schemaRegistryId))
        .map(_.id)
    )
    .someOrFail(SchemaRegistryNotFound(schemaRegistryId))

  /**
   * Forwarded unchanged.
   */
  override def schemaByVersion(id: SchemaRegistryId, userIdentity: User)(
      schemaName: SchemaName,
      version: SchemaVersion
  ): Task[Option[SchemaData.Glue]] = delegator.schemaByVersion(id, userIdentity)(schemaName, version)

  /**
   * Cluster lookup, then the audited update; the event carries the new compatibility and
   * checkpoint.
   */
  override def updateCompatibility(id: SchemaRegistryId, userIdentity: User)(
      schemaName: SchemaName,
      compatibility: GlueCompatibility,
      checkpoint: GlueCompatibilityCheckpoint
  ): Task[Unit] = for {
    clusterId <- resolveClusterId(userIdentity.organizationId, id, userIdentity.userEmail)
    _         <- delegator
      .updateCompatibility(id, userIdentity)(schemaName, compatibility, checkpoint)
      .auditLog(GlueSchema.changedCompat(clusterId, schemaName, userIdentity, compatibility, checkpoint))
  } yield ()

  /**
   * Forwarded directly, so registering a version attaches no audit event.
   */
  override def registerSchemaVersion(id: SchemaRegistryId, userIdentity: User)(
      schemaName: SchemaName,
      schema: NonEmptyString
  ): Task[Unit] = delegator.registerSchemaVersion(id, userIdentity)(schemaName, schema)
}

/**
 * Wires the service graph for dependency injection.
 */
object GlueSchemaRegistryServiceLive {
  /**
   * Needs three services. The same KafkaClusterService instance goes to the live service, for
   * registry lookups, and to the wrapper, for cluster resolution.
   */
  val layer: URLayer[KafkaClientFactory & KafkaClusterService & AuditLogService, GlueSchemaRegistryService] =
    ZLayer.fromZIO {
      for {
        kafkaClientFactory        <- ZIO.service[KafkaClientFactory]
        sharedKafkaClusterService <- ZIO.service[KafkaClusterService]
        // AuditLogService is passed with using to fill the wrapper's implicit parameter list.
        auditLogService           <- ZIO.service[AuditLogService]
      } yield new AuditLoggedGlueSchemaRegistryServiceLive(
        sharedKafkaClusterService,
        new GlueSchemaRegistryServiceLive(kafkaClientFactory, sharedKafkaClusterService)
      )(using auditLogService)
    }
}
