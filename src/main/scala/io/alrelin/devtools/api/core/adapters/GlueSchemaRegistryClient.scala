/*
 * Wraps the AWS Glue asynchronous client as ZIO effects that read, list, create, update and delete
 * schemas and schema versions in a single registry. Each method of GlueSchemaRegistryClientLive
 * builds a RegistryId or SchemaId from the optional registry name, falling back to
 * DefaultRegistryName. It then turns the returned CompletableFuture into a Task, so service errors
 * surface as Throwable failures. The two listing methods drive ZStream.paginateZIO with
 * PaginatedCall as state: they start at InitialCall, follow each non-empty next token, and fold
 * the pages into one collection. Creating a schema parses it locally first, so a malformed
 * definition fails as InvalidSchema before any request is sent.
 */
package io.alrelin.devtools.api.core.adapters

import eu.timepit.refined.api.Refined
import io.alrelin.core.domain.clusters.values.RegistryName
import io.alrelin.devtools.api.common.types.amazon.SchemaName
import io.alrelin.devtools.api.common.types.schemaregistry.SchemaVersion
import io.alrelin.devtools.api.core.model.SchemaRegistryWithId
import io.alrelin.devtools.api.core.model.schemaregistry.CreatedGlueSchema
import io.alrelin.devtools.api.core.model.schemaregistry.GlueCompatibilityCheckpoint
import io.alrelin.errors
import io.alrelin.libs.primitives.prelude.types.NonEmptyString
import io.alrelin.devtools.api.core.adapters.GlueSchemaRegistryClient.DefaultRegistryName
import software.amazon.awssdk.services.glue.GlueAsyncClient
import software.amazon.awssdk.services.glue.model.CreateSchemaRequest
import software.amazon.awssdk.services.glue.model.DeleteSchemaRequest
import software.amazon.awssdk.services.glue.model.DeleteSchemaResponse
import software.amazon.awssdk.services.glue.model.DeleteSchemaVersionsRequest
import software.amazon.awssdk.services.glue.model.DeleteSchemaVersionsResponse
import software.amazon.awssdk.services.glue.model.GetSchemaRequest
import software.amazon.awssdk.services.glue.model.GetSchemaResponse
import software.amazon.awssdk.services.glue.model.GetSchemaVersionRequest
import software.amazon.awssdk.services.glue.model.GetSchemaVersionResponse
import software.amazon.awssdk.services.glue.model.ListSchemasRequest
import software.amazon.awssdk.services.glue.model.ListSchemaVersionsRequest
import software.amazon.awssdk.services.glue.model.RegisterSchemaVersionRequest
import software.amazon.awssdk.services.glue.model.RegisterSchemaVersionResponse
import software.amazon.awssdk.services.glue.model.RegistryId
import software.amazon.awssdk.services.glue.model.SchemaId
import software.amazon.awssdk.services.glue.model.SchemaListItem
import software.amazon.awssdk.services.glue.model.SchemaVersionListItem
import software.amazon.awssdk.services.glue.model.SchemaVersionNumber
import software.amazon.awssdk.services.glue.model.UpdateSchemaRequest
import software.amazon.awssdk.services.glue.model.UpdateSchemaResponse
import zio.stream.ZStream
import zio.IO
import zio.Task
import zio.ZIO

import scala.jdk.CollectionConverters.*

/**
 * Effectful contract over one Glue schema registry; every operation is a Task, so callers see the
 * underlying service or parsing error as the failure value.
 */
trait GlueSchemaRegistryClient:
  /**
   * Succeeds with no value when a minimal request against the registry completes, and fails with
   * the request's error otherwise.
   */
  def isReachable: Task[Unit]

  def getLatestSchema(schemaName: SchemaName): Task[GetSchemaVersionResponse]

  /**
   * Fetches one specific numbered version, in contrast to getLatestSchema, which asks the service
   * for the newest.
   */
  def schemaByVersion(schemaName: SchemaName, version: SchemaVersion): Task[GetSchemaVersionResponse]

  def listSchemas(): Task[List[SchemaListItem]]

  def createSchema(
      schemaName: SchemaName,
      schema: NonEmptyString,
      schemaFormat: SchemaRegistryWithId.SchemaFormat,
      compatibility: SchemaRegistryWithId.GlueCompatibility
  ): Task[CreatedGlueSchema]

  /**
   * Returns the version list of one schema across all result pages, in the order the pages arrive.
   */
  def getAllVersions(schemaName: SchemaName): Task[Vector[SchemaVersionListItem]]

  def getSchemaMetadata(schemaName: SchemaName): Task[GetSchemaResponse]

  def deleteSchema(schemaName: SchemaName): Task[DeleteSchemaResponse]

  def updateCompatibility(
      schemaName: SchemaName,
      compatibility: SchemaRegistryWithId.GlueCompatibility,
      compatibilityCheckpoint: GlueCompatibilityCheckpoint
  ): Task[UpdateSchemaResponse]

  def deleteSchemaVersion(schemaName: SchemaName, schemaVersion: SchemaVersion): Task[DeleteSchemaVersionsResponse]

  def registerSchemaVersion(
      schemaName: SchemaName,
      schema: NonEmptyString
  ): Task[RegisterSchemaVersionResponse]

/**
 * Shared error type, parsing helper and constants used by the live client.
 */
object GlueSchemaRegistryClient:

  object CreateSchema:
    /**
     * Maps a schema parse failure to a BadRequest console error, keeping the parser's exception as
     * the cause.
     */
    final class InvalidSchema(message: String, cause: Throwable)
        extends errors.ConsoleError(
          errors.ConsoleErrorKind.BadRequest,
          title = "Invalid schema",
          details = message,
          cause = Some(cause)
        )

  /**
   * The result type format.T depends on the format value passed in, so the parsed schema's type
   * follows the chosen format; a Left from parse becomes InvalidSchema with the cause's message
   * embedded in the details.
   */
  def toParsedSchema(schema: NonEmptyString, format: SchemaRegistryWithId.SchemaFormat): IO[CreateSchema.InvalidSchema, format.T] =
    ZIO.fromEither(format.parse(schema).left.map(cause => CreateSchema.InvalidSchema(s"Invalid schema: ${cause.getMessage}", cause)))

  /**
   * Registry name used by every request when the client was built without one.
   */
  val DefaultRegistryName                = "default-registry"
  /**
   * The literal type 100 pins the page-size constant to exactly 100 at the type level.
   */
  val ListSchemaVersionsMaxResults: 100 = 100
  val ListSchemasMaxResults: 100        = 100

/**
 * Pagination state for paginateZIO: either the first request, which carries no token, or a
 * follow-up request carrying the token from the previous page.
 */
sealed trait PaginatedCall

object PaginatedCall:
  case object InitialCall                extends PaginatedCall
  final case class TokenizedCall(token: String) extends PaginatedCall

/**
 * registryName is read on every call rather than resolved once, so None always targets
 * DefaultRegistryName.
 */
final class GlueSchemaRegistryClientLive(registryName: Option[RegistryName], client: GlueAsyncClient)
    extends GlueSchemaRegistryClient:

  override def isReachable: Task[Unit] =
    // The registry is addressed by name only; no ARN is set.
    val registryId = RegistryId
      .builder()
      .registryName(registryName.map(name => Refined.value(name)).getOrElse(DefaultRegistryName))
      .build()
    val listSchemasRequest =
      // maxResults of 1 keeps the probe cheap, because only the success or failure of the call
      // matters, not the schemas returned.
      ListSchemasRequest.builder().registryId(registryId).maxResults(1).build()

    // The listing result is discarded; a failed future becomes the Task failure.
    ZIO.fromCompletableFuture(client.listSchemas(listSchemasRequest)).unit

  override def getLatestSchema(schemaName: SchemaName): Task[GetSchemaVersionResponse] = {
    val schemaId = SchemaId
      .builder()
      .schemaName(schemaName)
      .registryName(registryName.map(name => Refined.value(name)).getOrElse(DefaultRegistryName))
      .build()
    val schemaVersionNumber = SchemaVersionNumber.builder().latestVersion(true).build() // get the latest version
    val request = GetSchemaVersionRequest.builder().schemaId(schemaId).schemaVersionNumber(schemaVersionNumber).build()

    // The debug log prints the full schema definition, so log size grows with schema size.
    ZIO
      .fromCompletableFuture(client.getSchemaVersion(request))
      .tap(response => ZIO.logDebug(s"Fetched schema: ${response.schemaDefinition()}"))
  }

  override def schemaByVersion(schemaName: SchemaName, version: SchemaVersion): Task[GetSchemaVersionResponse] = {

    val schemaId = SchemaId
      .builder()
      .schemaName(schemaName)
      .registryName(registryName.map(name => Refined.value(name)).getOrElse(DefaultRegistryName))
      .build()

    val schemaVersionNumber =
      // Selects the version by explicit number; latestVersion is left unset here, unlike the
      // checkpoint handling in updateCompatibility.
      SchemaVersionNumber.builder().versionNumber(version.toLong).build()

    val request = GetSchemaVersionRequest.builder().schemaId(schemaId).schemaVersionNumber(schemaVersionNumber).build()

    ZIO
      .fromCompletableFuture(client.getSchemaVersion(request))
      .tap(response => ZIO.logDebug(s"Fetched schema: ${response.schemaDefinition()}"))
  }

  override def listSchemas(): Task[List[SchemaListItem]] =
    val registryId = RegistryId
      .builder()
      .registryName(registryName.map(name => Refined.value(name)).getOrElse(DefaultRegistryName))
      .build()

    // A null or empty nextToken both map to None, which is the signal that ends pagination; any
    // other token becomes the state for the next request.
    def fetchSchemas(request: ListSchemasRequest): Task[(List[SchemaListItem], Option[PaginatedCall])] =
      ZIO.fromCompletableFuture(client.listSchemas(request)).map { response =>
        val schemas: List[SchemaListItem] = response.schemas().asScala.toList
        val nextToken: Option[PaginatedCall] =
          Option(response.nextToken()).filter(_.nonEmpty).map(PaginatedCall.TokenizedCall.apply)
        (schemas, nextToken)
      }

    // Both branches use the same registry and page size; they differ only in whether nextToken is
    // set on the request.
    def nextPage(value: PaginatedCall): Task[(List[SchemaListItem], Option[PaginatedCall])] =
      value match
        case PaginatedCall.InitialCall =>
          val request = ListSchemasRequest
            .builder()
            .registryId(registryId)
            .maxResults(GlueSchemaRegistryClient.ListSchemasMaxResults)
            .build()
          fetchSchemas(request)
        case PaginatedCall.TokenizedCall(nextToken) =>
          val request = ListSchemasRequest
            .builder()
            .registryId(registryId)
            .maxResults(GlueSchemaRegistryClient.ListSchemasMaxResults)
            .nextToken(nextToken)
            .build()
          fetchSchemas(request)

    // paginateZIO emits each page and stops after the step that returns None for the next state;
    // if the service fills each page, 250 schemas would take three requests of 100, 100 and 50
    // items, folded into one list in page order.
    ZStream
      .paginateZIO[Any, Throwable, List[
        SchemaListItem
      ], PaginatedCall](
        PaginatedCall.InitialCall
      )(nextPage)
      .runFold(List.empty[SchemaListItem])(_ ++ _)

  override def createSchema(
      schemaName: SchemaName,
      schema: NonEmptyString,
      schemaFormat: SchemaRegistryWithId.SchemaFormat,
      compatibility: SchemaRegistryWithId.GlueCompatibility
  ): Task[CreatedGlueSchema] =
    val registryId = RegistryId
      .builder()
      .registryName(registryName.map(name => Refined.value(name)).getOrElse(DefaultRegistryName))
      .build()

    for
      parsedSchema <- GlueSchemaRegistryClient.toParsedSchema(schema, schemaFormat)
      // The definition sent is the canonical string of the parsed schema, not the caller's raw
      // text, so formatting differences in the input do not reach the registry.
      request = CreateSchemaRequest
        .builder()
        .registryId(registryId)
        .schemaName(schemaName)
        .schemaDefinition(parsedSchema.confluentSchema.canonicalString())
        .compatibility(compatibility.value)
        .dataFormat(schemaFormat.value)
        .build()
      // Only reached when parsing succeeded; a service failure such as an existing schema name
      // fails the whole Task.
      response <- ZIO.fromCompletableFuture(client.createSchema(request))
      // The name echoed back by the service is validated again as a SchemaName; if validation
      // rejects it, the Task fails with a RuntimeException.
      name <- ZIO
        .fromEither(
          SchemaName
            .make(response.schemaName())
            .toEitherWith(_ => new RuntimeException("Impossible to create a SchemaName"))
        )
    yield CreatedGlueSchema(name)

  /*
   * Get all the versions of a schema, following the pagination tokens page by page.
   */
  override def getAllVersions(schemaName: SchemaName): Task[Vector[SchemaVersionListItem]] =
    // The schema is located by name inside the configured or default registry.
    val schemaId = SchemaId
      .builder()
      .schemaName(schemaName)
      .registryName(registryName.map(name => Refined.value(name)).getOrElse(DefaultRegistryName))
      .build()

    // Uses the same token rule as schema listing: a null or empty token means no further page.
    def listSchemaVersionsMandatory(
        request: ListSchemaVersionsRequest
    ): Task[(Vector[SchemaVersionListItem], Option[PaginatedCall])] =
      ZIO.fromCompletableFuture(client.listSchemaVersions(request)).map { response =>
        (
          response.schemas().asScala.toVector,
          Option(response.nextToken).filter(_.nonEmpty).map(PaginatedCall.TokenizedCall.apply)
        )
      }

    // The first request omits the token; every later one carries the token produced by the
    // previous response.
    def nextPage(value: PaginatedCall): Task[(Vector[SchemaVersionListItem], Option[PaginatedCall])] =
      value match {
        case PaginatedCall.InitialCall =>
          val request = ListSchemaVersionsRequest
            .builder()
            .schemaId(schemaId)
            .maxResults(GlueSchemaRegistryClient.ListSchemaVersionsMaxResults)
            .build()
          listSchemaVersionsMandatory(request)
        case PaginatedCall.TokenizedCall(nextToken) =>
          val request = ListSchemaVersionsRequest
            .builder()
            .schemaId(schemaId)
            .maxResults(GlueSchemaRegistryClient.ListSchemaVersionsMaxResults)
            .nextToken(nextToken)
            .build()
          listSchemaVersionsMandatory(request)
      }

    // Pages are concatenated into one Vector in arrival order; an error on any page fails the
    // whole call and drops the pages already fetched.
    ZStream
      .paginateZIO[Any, Throwable, Vector[
        SchemaVersionListItem
      ], PaginatedCall](
        PaginatedCall.InitialCall
      )(nextPage)
      .runFold(Vector.empty[SchemaVersionListItem])(_ ++ _)

  override def getSchemaMetadata(schemaName: SchemaName): Task[GetSchemaResponse] =
    val schemaId = SchemaId
      .builder()
      .schemaName(schemaName)
      .registryName(registryName.map(name => Refined.value(name)).getOrElse(DefaultRegistryName))
      .build()
    // Returns the schema's metadata, not its definition; the definition is read through the
    // version lookups.
    val request = GetSchemaRequest.builder().schemaId(schemaId).build()

    ZIO.fromCompletableFuture(client.getSchema(request))

  override def deleteSchema(schemaName: SchemaName): Task[DeleteSchemaResponse] =
    val schemaId = SchemaId
      .builder()
      .schemaName(schemaName)
      .registryName(registryName.map(name => Refined.value(name)).getOrElse(DefaultRegistryName))
      .build()
    // Deletes the schema as a whole; single versions are removed through deleteSchemaVersion.
    val request = DeleteSchemaRequest.builder().schemaId(schemaId).build()

    ZIO.fromCompletableFuture(client.deleteSchema(request))

  override def updateCompatibility(
      schemaName: SchemaName,
      compatibility: SchemaRegistryWithId.GlueCompatibility,
      checkpoint: GlueCompatibilityCheckpoint
  ): Task[UpdateSchemaResponse] =
    val schemaId = SchemaId
      .builder()
      .schemaName(schemaName)
      .registryName(registryName.map(name => Refined.value(name)).getOrElse(DefaultRegistryName))
      .build()
    // Latest sets only latestVersion true, while an explicit version sets latestVersion false
    // together with the number, so the request always names exactly one checkpoint form.
    val schemaVersionNumber = checkpoint match
      case GlueCompatibilityCheckpoint.Latest =>
        SchemaVersionNumber.builder().latestVersion(true).build()
      case GlueCompatibilityCheckpoint.Version(schemaVersion) =>
        SchemaVersionNumber.builder().latestVersion(false).versionNumber(schemaVersion.toLong).build()
    val request = UpdateSchemaRequest
      .builder()
      .schemaId(schemaId)
      .compatibility(compatibility.value)
      .schemaVersionNumber(schemaVersionNumber)
      .build()

    // The compatibility mode and the checkpoint are sent in one update request.
    ZIO.fromCompletableFuture(client.updateSchema(request))

  override def deleteSchemaVersion(
      schemaName: SchemaName,
      schemaVersion: SchemaVersion
  ): Task[DeleteSchemaVersionsResponse] =
    val schemaId = SchemaId
      .builder()
      .schemaName(schemaName)
      .registryName(registryName.map(name => Refined.value(name)).getOrElse(DefaultRegistryName))
      .build()
    // The versions field takes a string, so the single version is passed through its toString
    // form.
    val request = DeleteSchemaVersionsRequest
      .builder()
      .schemaId(schemaId)
      .versions(schemaVersion.toString)
      .build()

    ZIO.fromCompletableFuture(client.deleteSchemaVersions(request))

  override def registerSchemaVersion(
      schemaName: SchemaName,
      schema: NonEmptyString
  ): Task[RegisterSchemaVersionResponse] =
    val schemaId = SchemaId
      .builder()
      .schemaName(schemaName)
      .registryName(registryName.map(name => Refined.value(name)).getOrElse(DefaultRegistryName))
      .build()
    // The definition is sent as given, without the local parse that createSchema performs.
    val request = RegisterSchemaVersionRequest
      .builder()
      .schemaId(schemaId)
      .schemaDefinition(schema)
      .build()

    ZIO.fromCompletableFuture(client.registerSchemaVersion(request))
