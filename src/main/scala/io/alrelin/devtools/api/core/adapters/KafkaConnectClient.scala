/*
 * Wraps the SourceLab Kafka Connect REST client in ZIO effects and turns its exceptions into
 * console errors. The trait lists the operations the rest of the API calls. KafkaConnectClientLive
 * runs each blocking SourceLab call inside ZIO.attemptBlocking and maps any failure through
 * handleClientError, which picks a KafkaConnectClientError subtype from the exception class. That
 * error's title names the connector and task when the caller passed them. Calls on one connector
 * or task pass those ids through the curried helpers; the listing, validation and plugin calls
 * report errors without them. The layer builds the live client from a SourceLab client already in
 * the ZIO environment.
 */
package io.alrelin.devtools.api.core.adapters

import io.alrelin.core.domain.connect.ConnectorPlugin
import io.alrelin.devtools.api.common.types.kafkaconnect.{ConnectorClassName, ConnectorName, TaskId}
import io.alrelin.devtools.api.core.adapters.KafkaConnectClient.Error.KafkaConnectClientError
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import org.sourcelab.kafka.connect.apiclient.request.dto.{
  ConnectorDefinition,
  ConnectorPluginConfigDefinition,
  ConnectorPluginConfigValidationResults,
  ConnectorStatus,
  ConnectorTopics,
  ConnectorsWithExpandedMetadata,
  ConnectorsWithExpandedStatus
}
import org.sourcelab.kafka.connect.apiclient.rest.exceptions._
import zio.{IO, URLayer, ZIO, ZLayer}

import javax.net.ssl.SSLHandshakeException
import scala.jdk.CollectionConverters._

/**
 * Every operation fails only with KafkaConnectClientError, so callers get a console error kind and
 * title instead of a raw SourceLab or TLS exception.
 */
trait KafkaConnectClient {
  /**
   * Succeeds with Unit when a connector listing request completes, and fails with the mapped error
   * otherwise.
   */
  def isReachable: IO[KafkaConnectClientError, Unit]

  def getDeployedConnectors: IO[KafkaConnectClientError, ConnectorsWithExpandedMetadata]

  def getDeployedConnectorsWithStatus: IO[KafkaConnectClientError, ConnectorsWithExpandedStatus]

  def getConnectorTopics(connectorName: ConnectorName): IO[KafkaConnectClientError, ConnectorTopics]

  def getConnectorStatus(connectorName: ConnectorName): IO[KafkaConnectClientError, ConnectorStatus]

  def getConnectorDefinition(connectorName: ConnectorName): IO[KafkaConnectClientError, ConnectorDefinition]

  def updateConnector(
      connectorName: ConnectorName,
      configuration: Map[String, String]
  ): IO[KafkaConnectClientError, ConnectorDefinition]

  def pauseConnector(connectorName: ConnectorName): IO[KafkaConnectClientError, Boolean]

  def resumeConnector(connectorName: ConnectorName): IO[KafkaConnectClientError, Boolean]

  def restartConnector(connectorName: ConnectorName): IO[KafkaConnectClientError, Boolean]

  def deleteConnector(connectorName: ConnectorName): IO[KafkaConnectClientError, Boolean]

  def restartConnectorTask(connectorName: ConnectorName, taskId: TaskId): IO[KafkaConnectClientError, Boolean]

  def validateConnectorPluginConfig(
      connectorClassName: ConnectorClassName,
      configuration: Map[String, String]
  ): IO[KafkaConnectClientError, ConnectorPluginConfigValidationResults]

  def resetConnectorTopics(connectorName: ConnectorName): IO[KafkaConnectClientError, Boolean]

  def getConnectorPlugins(): IO[KafkaConnectClientError, List[ConnectorPlugin]]
}

object KafkaConnectClient {

  object Error {
    /**
     * Sealed, so the five case classes below are the only KafkaConnectClientError kinds and a
     * match over them can be checked for completeness.
     */
    sealed abstract class KafkaConnectClientError(
        kind: ConsoleErrorKind,
        title: String,
        message: String,
        cause: Option[Throwable]
    ) extends ConsoleError(kind, title, message, cause)

    /**
     * Mapped to Forbidden rather than an unauthorized kind. The title uses the most specific ids
     * given, for example connector "jdbc" with task 2 gives "Unauthorized to access task 2 of
     * connector with name 'jdbc'".
     */
    final case class Unauthorized(
        connectorName: Option[ConnectorName],
        taskId: Option[TaskId],
        error: Throwable
    ) extends KafkaConnectClientError(
          kind = ConsoleErrorKind.Forbidden,
          title = (connectorName, taskId) match {
            // A task id without a connector name falls through to the generic title, because only
            // the connector-name cases are matched.
            case (Some(connectorName), Some(taskId)) =>
              s"Unauthorized to access task ${taskId.value} of connector with name '${connectorName.value}'"
            case (Some(connectorName), _) => s"Unauthorized to access connector with name '${connectorName.value}'"
            case _                        => "Kafka Connect answered with unauthorized status code"
          },
          message = "Please check Kafka Connect credentials",
          cause = Some(error)
        )

    /**
     * The message is left empty, so the title alone tells the user what was missing.
     */
    final case class ResourceNotFound(
        connectorName: Option[ConnectorName],
        taskId: Option[TaskId],
        error: Throwable
    ) extends KafkaConnectClientError(
          kind = ConsoleErrorKind.NotFound,
          title = (connectorName, taskId) match {
            case (Some(connectorName), Some(taskId)) =>
              s"Task ${taskId.value} of connector with name '${connectorName.value}' not found"
            case (Some(connectorName), _) => s"Connector with name '${connectorName.value}' not found"
            case _                        => "Resource not found"
          },
          message = "",
          cause = Some(error)
        )
    /**
     * Carries the exception's own message to the user.
     */
    final case class ConcurrentModification(
        connectorName: Option[ConnectorName],
        taskId: Option[TaskId],
        error: Throwable
    ) extends KafkaConnectClientError(
          kind = ConsoleErrorKind.Conflict,
          title = (connectorName, taskId) match {
            case (Some(connectorName), Some(taskId)) =>
              s"Concurrent modification while updating task ${taskId.value} of connector with name '${connectorName.value}'"
            case (Some(connectorName), _) => s"Concurrent modification while updating connector '${connectorName.value}'"
            case _                        => "Concurrent modification"
          },
          message = error.getMessage,
          cause = Some(error)
        )

    /**
     * The kind comes from the HTTP status class: 404 / 100 = 4 gives BadRequest, while 500 / 100 =
     * 5 or any non-4xx code gives ExternalError.
     */
    final case class InvalidRequest(
        errorCode: Int,
        connectorName: Option[ConnectorName],
        taskId: Option[TaskId],
        error: Throwable
    ) extends KafkaConnectClientError(
          kind = errorCode / 100 match {
            case 4 => ConsoleErrorKind.BadRequest
            case _ => ConsoleErrorKind.ExternalError
          },
          title = (connectorName, taskId) match {
            case (Some(connectorName), Some(taskId)) =>
              s"Invalid request for task ${taskId.value} of connector with name '${connectorName.value}'"
            case (Some(connectorName), _) => s"Invalid request for connector with name '${connectorName.value}'"
            case _                        => "Invalid request"
          },
          message = Option(error.getMessage).getOrElse(""),
          cause = Some(error)
        )

    /**
     * Catch-all for exceptions that match no other case, such as I/O or other TLS failures,
     * reported as an external error.
     */
    final case class KafkaConnectClientFailure(
        connectorName: Option[ConnectorName],
        taskId: Option[TaskId],
        error: Throwable
    ) extends KafkaConnectClientError(
          kind = ConsoleErrorKind.ExternalError,
          title = (connectorName, taskId) match {
            case (Some(connectorName), Some(taskId)) =>
              s"Request to Kafka Connect failed for task ${taskId.value} of connector with name '${connectorName.value}'"
            case (Some(connectorName), _) =>
              s"Request to Kafka Connect failed for connector with name '${connectorName.value}'"
            case _ => "Request to Kafka Connect failed"
          },
          message = error.getMessage,
          cause = Some(error)
        )

    /**
     * Cases are tried top to bottom and the first match wins. The final wildcard means every
     * Throwable maps to some error. Both id parameters default to None, so listing calls can pass
     * just the exception.
     */
    def handleClientError(
        error: Throwable,
        connectorName: Option[ConnectorName] = None,
        taskId: Option[TaskId] = None
    ): KafkaConnectClientError = {
      error match {
        // a rejected client certificate shows up as a failed TLS handshake
        case e: SSLHandshakeException
            // Only these two alert texts count as a rejected certificate. Any other handshake
            // failure falls through to KafkaConnectClientFailure.
            if e.getMessage.contains("Received fatal alert: bad_certificate") || e.getMessage
              .contains("Received fatal alert: certificate_unknown") =>
          Unauthorized(connectorName, taskId, e)
        case e: UnauthorizedRequestException => Unauthorized(connectorName, taskId, e)
        case e: ResourceNotFoundException    => ResourceNotFound(connectorName, taskId, e)
        case e: ConcurrentConfigModificationException =>
          ConcurrentModification(connectorName, taskId, e)
        // The error code read from the exception picks BadRequest or ExternalError in
        // InvalidRequest.
        case e: InvalidRequestException =>
          InvalidRequest(e.getErrorCode, connectorName, taskId, e)
        case e => KafkaConnectClientFailure(connectorName, taskId, e)
      }
    }

    /**
     * Curried so that handleClientErrorForConnector(name) can be passed straight to mapError as a
     * Throwable => KafkaConnectClientError function.
     */
    def handleClientErrorForConnector(connectorName: ConnectorName)(error: Throwable): KafkaConnectClientError =
      handleClientError(error, connectorName = Some(connectorName), taskId = None)

    /**
     * Same as the connector variant, but also puts the task id into the title.
     */
    def handleClientErrorForTask(connectorName: ConnectorName, taskId: TaskId)(
        error: Throwable
    ): KafkaConnectClientError =
      handleClientError(error, connectorName = Some(connectorName), taskId = Some(taskId))
  }
}

/**
 * Holds no state of its own. Each method delegates to the injected SourceLab client and does no
 * retries or caching.
 */
final class KafkaConnectClientLive(client: org.sourcelab.kafka.connect.apiclient.KafkaConnectClient)
    extends KafkaConnectClient {

  /** Unboxes the `java.lang.Boolean` results returned by the SourceLab client.
    */
  @inline private def toScalaBoolean(value: java.lang.Boolean): Boolean = value

  /**
   * The returned connector list is discarded by unit. Only the success or failure of the request
   * matters.
   */
  override def isReachable: IO[KafkaConnectClientError, Unit] =
    ZIO
      .attemptBlocking(client.getConnectors())
      .mapError(KafkaConnectClient.Error.handleClientError(_))
      .unit

  /**
   * Error titles here carry no connector name, since the call covers all connectors.
   */
  override def getDeployedConnectors: IO[KafkaConnectClientError, ConnectorsWithExpandedMetadata] =
    ZIO
      .attemptBlocking(client.getConnectorsWithAllExpandedMetadata())
      .mapError(KafkaConnectClient.Error.handleClientError(_))

  override def getDeployedConnectorsWithStatus: IO[KafkaConnectClientError, ConnectorsWithExpandedStatus] =
    ZIO
      .attemptBlocking(client.getConnectorsWithExpandedStatus())
      .mapError(KafkaConnectClient.Error.handleClientError(_))

  /**
   * The wrapped name is unwrapped to its string value for the REST call, and kept to tag any
   * error.
   */
  override def getConnectorStatus(connectorName: ConnectorName): IO[KafkaConnectClientError, ConnectorStatus] =
    ZIO
      .attemptBlocking(client.getConnectorStatus(connectorName.value))
      .mapError(KafkaConnectClient.Error.handleClientErrorForConnector(connectorName))

  override def getConnectorDefinition(connectorName: ConnectorName): IO[KafkaConnectClientError, ConnectorDefinition] =
    ZIO
      .attemptBlocking(client.getConnector(connectorName.value))
      .mapError(KafkaConnectClient.Error.handleClientErrorForConnector(connectorName))

  override def getConnectorTopics(connectorName: ConnectorName): IO[KafkaConnectClientError, ConnectorTopics] =
    ZIO
      .attemptBlocking(client.getConnectorTopics(connectorName.value))
      .mapError(KafkaConnectClient.Error.handleClientErrorForConnector(connectorName))

  /**
   * The Scala map is converted to a Java map view for the SourceLab call. The response is returned
   * as the updated connector definition.
   */
  override def updateConnector(
      connectorName: ConnectorName,
      configuration: Map[String, String]
  ): IO[KafkaConnectClientError, ConnectorDefinition] =
    ZIO
      .attemptBlocking(client.updateConnectorConfig(connectorName.value, configuration.asJava))
      .mapError(KafkaConnectClient.Error.handleClientErrorForConnector(connectorName))

  /**
   * The boxed Boolean is unboxed before error mapping. These two steps touch different channels,
   * so their order does not change the result.
   */
  override def pauseConnector(connectorName: ConnectorName): IO[KafkaConnectClientError, Boolean] =
    ZIO
      .attemptBlocking(client.pauseConnector(connectorName.value))
      .map(toScalaBoolean)
      .mapError(KafkaConnectClient.Error.handleClientErrorForConnector(connectorName))

  override def resumeConnector(connectorName: ConnectorName): IO[KafkaConnectClientError, Boolean] =
    ZIO
      .attemptBlocking(client.resumeConnector(connectorName.value))
      .map(toScalaBoolean)
      .mapError(KafkaConnectClient.Error.handleClientErrorForConnector(connectorName))

  override def restartConnector(connectorName: ConnectorName): IO[KafkaConnectClientError, Boolean] =
    ZIO
      .attemptBlocking(client.restartConnector(connectorName.value))
      .map(toScalaBoolean)
      .mapError(KafkaConnectClient.Error.handleClientErrorForConnector(connectorName))

  override def deleteConnector(connectorName: ConnectorName): IO[KafkaConnectClientError, Boolean] =
    ZIO
      .attemptBlocking(client.deleteConnector(connectorName.value))
      .map(toScalaBoolean)
      .mapError(KafkaConnectClient.Error.handleClientErrorForConnector(connectorName))

  /**
   * Uses the task variant of the error helper, so failures name both the task and its connector.
   */
  override def restartConnectorTask(
      connectorName: ConnectorName,
      taskId: TaskId
  ): IO[KafkaConnectClientError, Boolean] = {
    ZIO
      .attemptBlocking(client.restartConnectorTask(connectorName.value, taskId.value))
      .map(toScalaBoolean)
      .mapError(KafkaConnectClient.Error.handleClientErrorForTask(connectorName, taskId))
  }

  override def validateConnectorPluginConfig(
      connectorClassName: ConnectorClassName,
      configuration: Map[String, String]
  ): IO[KafkaConnectClientError, ConnectorPluginConfigValidationResults] = {
    // The connector class name is sent as the definition's name, and the configuration travels as
    // a Java map built through the DTO builder.
    ZIO
      .attemptBlocking(
        client.validateConnectorPluginConfig(
          ConnectorPluginConfigDefinition
            .newBuilder()
            .withName(connectorClassName.value)
            .withConfig(configuration.asJava)
            .build()
        )
      )
      .mapError(KafkaConnectClient.Error.handleClientError(_))
  }

  /**
   * Unlike the pause, resume, restart and delete methods, the result is returned without passing
   * through toScalaBoolean.
   */
  override def resetConnectorTopics(connectorName: ConnectorName): IO[KafkaConnectClientError, Boolean] =
    ZIO
      .attemptBlocking(client.resetConnectorTopics(connectorName.value))
      .mapError(KafkaConnectClient.Error.handleClientErrorForConnector(connectorName))

  /**
   * Each Java plugin DTO becomes a ConnectorPlugin of class name, type and version, and the list
   * keeps the order the client returned.
   */
  override def getConnectorPlugins(): IO[KafkaConnectClientError, List[ConnectorPlugin]] =
    ZIO
      .attemptBlocking(client.getConnectorPlugins())
      .map(_.asScala.map(plugin => ConnectorPlugin(plugin.getClassName, plugin.getType, plugin.getVersion)).toList)
      .mapError(KafkaConnectClient.Error.handleClientError(_))
}

object KafkaConnectClientLive {
  /**
   * Needs only the SourceLab client in the environment. Building the layer cannot fail, so it is a
   * URLayer.
   */
  val layer: URLayer[org.sourcelab.kafka.connect.apiclient.KafkaConnectClient, KafkaConnectClient] =
    ZLayer.fromFunction(new KafkaConnectClientLive(_))
}
