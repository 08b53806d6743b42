/*
 * Defines the Caliban GraphQL mutations for managing Kafka Connect connectors. Each argument case
 * class derives a Schema and an ArgBuilder, so Caliban can expose it as a mutation input and
 * decode incoming arguments into it. KafkaConnectMutations holds one function per mutation, each
 * turning its arguments into a SecureRequest that needs KafkaClusterService plus either
 * KafkaConnectService or KafkaConnectAutoRestartService. The companion derives the schema over all
 * of those services and adds a helper that turns a raw JSON connector configuration into a string
 * map, failing with WrongConnectorConfigurationFormat.
 */
package io.alrelin.devtools.api.gql.kafkaconnect

import caliban.schema.{ArgBuilder, Schema}
import io.circe.{DecodingFailure, Json, JsonObject}
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectId
import io.alrelin.devtools.api.Server.SecureRequest
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.{*, given}
import io.alrelin.devtools.api.common.types.kafkaconnect.*
import io.alrelin.devtools.api.core.model.DevtoolsError
import io.alrelin.devtools.api.core.model.PublicErrorMessage
import io.alrelin.devtools.api.core.service.{KafkaConnectAutoRestartService, KafkaConnectService}
import io.alrelin.devtools.api.gql.SecureSchema
import zio.{IO, ZIO}

/**
 * connectorConfiguration stays a raw JsonObject here and is narrowed to string pairs only when
 * passed through parseConnectorConfiguration.
 */
final case class AddOrUpdateConnectorArgs(
    kafkaConnectId: KafkaConnectId,
    connectorName: ConnectorName,
    connectorConfiguration: JsonObject
) derives Schema.SemiAuto, ArgBuilder

final case class PauseConnectorArgs(kafkaConnectId: KafkaConnectId, connectorName: ConnectorName)
    derives Schema.SemiAuto, ArgBuilder
final case class ResumeConnectorArgs(kafkaConnectId: KafkaConnectId, connectorName: ConnectorName)
    derives Schema.SemiAuto, ArgBuilder
final case class RestartConnectorArgs(kafkaConnectId: KafkaConnectId, connectorName: ConnectorName)
    derives Schema.SemiAuto, ArgBuilder
final case class DeleteConnectorArgs(kafkaConnectId: KafkaConnectId, connectorName: ConnectorName)
    derives Schema.SemiAuto, ArgBuilder
final case class RestartConnectorTaskArgs(
    kafkaConnectId: KafkaConnectId,
    connectorName: ConnectorName,
    taskId: TaskId
) derives Schema.SemiAuto, ArgBuilder
final case class ResetTopicsConnectorArgs(kafkaConnectId: KafkaConnectId, connectorName: ConnectorName)
    derives Schema.SemiAuto, ArgBuilder
/**
 * interval is a zio.Duration, so a Schema and an ArgBuilder for zio.Duration must be resolvable
 * here for the derivation to compile.
 */
final case class ActivateAutoRestartConnectorArgs(
    kafkaConnectId: KafkaConnectId,
    connectorName: ConnectorName,
    interval: zio.Duration
) derives Schema.SemiAuto, ArgBuilder
final case class StopAutoRestartConnectorArgs(kafkaConnectId: KafkaConnectId, connectorName: ConnectorName)
    derives Schema.SemiAuto, ArgBuilder

/**
 * Caliban derives one mutation field per member, so the member names become the mutation names;
 * adding a mutation means adding a member here and supplying its function when building this
 * record.
 */
final case class KafkaConnectMutations(
    addOrUpdateConnector: AddOrUpdateConnectorArgs => SecureRequest[
      KafkaConnectService & KafkaClusterService,
      ConnectorDefinitionDto
    ],
    pauseConnector: PauseConnectorArgs => SecureRequest[KafkaConnectService & KafkaClusterService, Unit],
    resumeConnector: ResumeConnectorArgs => SecureRequest[KafkaConnectService & KafkaClusterService, Unit],
    restartConnector: RestartConnectorArgs => SecureRequest[
      KafkaConnectService & KafkaClusterService,
      Unit
    ],
    deleteConnector: DeleteConnectorArgs => SecureRequest[KafkaConnectService & KafkaClusterService, Unit],
    restartConnectorTask: RestartConnectorTaskArgs => SecureRequest[
      KafkaConnectService & KafkaClusterService,
      Unit
    ],
    resetTopicsConnector: ResetTopicsConnectorArgs => SecureRequest[KafkaConnectService & KafkaClusterService, Unit],
    activateAutoRestart: ActivateAutoRestartConnectorArgs => SecureRequest[
      KafkaConnectAutoRestartService & KafkaClusterService,
      Unit
    ],
    stopAutoRestart: StopAutoRestartConnectorArgs => SecureRequest[
      KafkaConnectAutoRestartService & KafkaClusterService,
      Unit
    ]
)

/**
 * The environment type is the intersection of every service the fields need, so each field's
 * narrower requirement fits within it.
 */
object KafkaConnectMutations extends SecureSchema[KafkaConnectService & KafkaConnectAutoRestartService & KafkaClusterService] {

  /**
   * customSchema.gen derives the schema for the whole record and compiles only when every argument
   * and result type has a Schema in scope.
   */
  given SchemaR[KafkaConnectMutations] = customSchema.gen

  /**
   * Decodes the object as Map[String, String]: {"tasks.max": "1"} yields Map("tasks.max" -> "1"),
   * but a number or a nested object as any value fails the whole decode, with circe's
   * DecodingFailure wrapped, so no partial map is returned; an empty object yields an empty map.
   */
  def parseConnectorConfiguration(
      jsonConfiguration: JsonObject
  ): IO[WrongConnectorConfigurationFormat, Map[String, String]] =
    Json
      .fromJsonObject(jsonConfiguration)
      .as[Map[String, String]]
      .fold(
        decodingFailure => ZIO.fail(WrongConnectorConfigurationFormat(decodingFailure)),
        configuration => ZIO.succeed(configuration)
      )

}

/**
 * Keeps the circe failure as the cause while exposing only a generic public message.
 */
final case class WrongConnectorConfigurationFormat(cause: DecodingFailure)
    extends DevtoolsError(PublicErrorMessage("", "Error while parsing connector configuration"), cause)
