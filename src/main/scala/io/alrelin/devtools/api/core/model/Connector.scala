/*
 * Models Kafka Connect connectors, their runtime status and their task definitions, with enums
 * that a GraphQL schema can expose. Each fromJava turns a DTO from the sourcelab Kafka Connect
 * client into these types and returns None when a required field is missing or fails validation.
 * ConnectorStatus.fromJava builds each TaskStatus through TaskStatus.fromJava, and
 * ConnectorDefinition.fromJava builds each TaskDefinition through TaskDefinition.fromJava.
 */
package io.alrelin.devtools.api.core.model

import caliban.schema.ArgBuilder
import caliban.schema.Schema
import enumeratum.values.*
import io.alrelin.devtools.api.common.LanguageExtensions
import io.alrelin.devtools.api.common.types.kafkaconnect.{ConnectorName, TaskId}
import io.alrelin.devtools.api.common.types.primitives.Natural
import io.alrelin.libs.primitives.prelude.types.*
import zio.prelude.*

import scala.jdk.CollectionConverters.*

/**
 * Holds a connector's definition fields together with its runtime status; numberOfTasks is a
 * Natural, so it cannot be negative.
 */
final case class Connector(
    name: ConnectorName,
    `type`: ConnectorType,
    config: Map[String, String],
    numberOfTasks: Natural,
    status: ConnectorStatus
) {}

final case class ConnectorStatus(
    name: NonEmptyString,
    `type`: NonEmptyString,
    state: io.alrelin.devtools.api.core.model.ConnectorState,
    workerId: NonEmptyString,
    tasks: List[TaskStatus]
)

object ConnectorStatus {
  /**
   * Steps run in order and stop at the first None, so a missing or unrecognised state yields None
   * before any name checks run.
   */
  def fromJava(jConnectorStatus: org.sourcelab.kafka.connect.apiclient.request.dto.ConnectorStatus): Option[ConnectorStatus] = for {

    // The state is looked up in the connector map and must match an enum value exactly: "RUNNING"
    // gives Running, while "running" or a missing key makes the whole status None.
    connectorState <- Option(jConnectorStatus.getConnector.get("state")).flatMap(ConnectorState.withValueOpt)
    // Tasks that fail conversion are dropped by flatMap rather than failing the status, so three
    // raw tasks with one bad id give a list of two.
    tasks = jConnectorStatus
      .getTasks
      .asScala
      .toList
      .flatMap(TaskStatus.fromJava)

    statusName <- LanguageExtensions.fromJava(NonEmptyString, jConnectorStatus.getName)
    statusType <- LanguageExtensions.fromJava(NonEmptyString, jConnectorStatus.getType)
    // The worker id comes from the same connector map as the state, under the "worker_id" key.
    workerId   <- LanguageExtensions.fromJava(NonEmptyString, jConnectorStatus.getConnector.get("worker_id"))
  } yield ConnectorStatus(statusName, statusType, connectorState, workerId, tasks)
}

sealed abstract class ConnectorType(val value: String) extends StringEnumEntry
object ConnectorType extends StringEnum[ConnectorType] {
  case object Sink    extends ConnectorType("sink")
  case object Source  extends ConnectorType("source")
  case object Unknown extends ConnectorType("unknown")

  /**
   * These givens let GraphQL both output this enum and accept it as an argument.
   */
  given schema: Schema[Any, ConnectorType]         = Schema.Auto.derived
  given argBuilder: ArgBuilder[ConnectorType]      = ArgBuilder.Auto.derived
  override def values: IndexedSeq[ConnectorType]   = findValues
}
sealed abstract class ConnectorState(val value: String) extends StringEnumEntry
object ConnectorState extends StringEnum[ConnectorState] {
  case object Running    extends ConnectorState("RUNNING")
  case object Failed     extends ConnectorState("FAILED")
  case object Paused     extends ConnectorState("PAUSED")
  case object Unassigned extends ConnectorState("UNASSIGNED")
  case object Destroyed  extends ConnectorState("DESTROYED")
  case object Restarting extends ConnectorState("RESTARTING")
  /**
   * No Unknown entry exists here, so an unexpected connector state makes fromJava return None.
   */
  override def values                 = findValues
  implicit lazy val schema: Schema[Any, ConnectorState] = Schema.Auto.derived
}

final case class TaskStatus(id: TaskId, state: TaskState, workerId: NonEmptyString, error: Option[NonEmptyString])

object TaskStatus {
  def fromJava(jTaskStatus: org.sourcelab.kafka.connect.apiclient.request.dto.ConnectorStatus.TaskStatus): Option[TaskStatus] =
    for {
      id <- TaskId.make(jTaskStatus.getId).toOption

      workerId <- LanguageExtensions.fromJava(NonEmptyString, jTaskStatus.getWorkerId)
      // The task trace becomes the optional error; a trace that fails NonEmptyString validation is
      // stored as None and does not reject the task.
      trace = LanguageExtensions.fromJava(NonEmptyString, jTaskStatus.getTrace)
      // Unlike the connector state, an unrecognised task state falls back to Unknown instead of
      // dropping the task.
      state = TaskState.withValueOpt(jTaskStatus.getState).getOrElse(TaskState.Unknown)
    } yield TaskStatus(id, state, workerId, trace)
}

sealed abstract class TaskState(val value: String) extends StringEnumEntry
object TaskState extends StringEnum[TaskState] {
  implicit lazy val schema: Schema[Any, TaskState] = Schema.Auto.derived
  override def values = findValues
  case object Running    extends TaskState("RUNNING")
  case object Failed     extends TaskState("FAILED")
  case object Paused     extends TaskState("PAUSED")
  case object Unassigned extends TaskState("UNASSIGNED")
  case object Destroyed  extends TaskState("DESTROYED")
  case object Restarting extends TaskState("RESTARTING")
  case object Unknown    extends TaskState("UNKNOWN")
}

final case class ConnectorDefinition(name: ConnectorName, `type`: ConnectorType, config: Map[String, String], tasks: List[TaskDefinition])

object ConnectorDefinition {
  def fromJava(jConnectorDefinition: org.sourcelab.kafka.connect.apiclient.request.dto.ConnectorDefinition): Option[ConnectorDefinition] =
    for {
      name          <- ConnectorName.make(jConnectorDefinition.getName).toOption
      // Only "sink", "source" and "unknown" are accepted; any other type string makes the
      // definition None.
      connectorType <- ConnectorType.withValueOpt(jConnectorDefinition.getType)
      // forEach from zio.prelude traverses the list, so a single task that fails conversion makes
      // the whole definition None.
      tasks         <- jConnectorDefinition.getTasks.asScala.toList.forEach(TaskDefinition.fromJava)
    } yield ConnectorDefinition(name, connectorType, jConnectorDefinition.getConfig.asScala.toMap, tasks)
}

final case class TaskDefinition(id: TaskId, connector: ConnectorName)

object TaskDefinition {
  def fromJava(jTaskDefinition: org.sourcelab.kafka.connect.apiclient.request.dto.ConnectorDefinition.TaskDefinition): Option[TaskDefinition] =
    for {
      connector <- ConnectorName.make(jTaskDefinition.getConnector).toOption
      // The connector is checked before the task id, but the constructor takes the task id first.
      taskId    <- TaskId.make(jTaskDefinition.getTask).toOption
    } yield TaskDefinition(taskId, connector)
}
