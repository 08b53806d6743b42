package io.alrelin.devtools.api.core.model

import caliban.schema.Schema
import io.alrelin.devtools.api.common.types.cluster.KafkaConnectName
import io.alrelin.devtools.api.common.types.primitives.Natural

/** A client representation of the Kafka Connect's health.
  *
  * @param connectorsRunning
  *   number of connectors in RUNNING state
  * @param connectorsFailed
  *   number of connectors in FAILED state
  * @param tasksRunning
  *   number of tasks in RUNNING state
  * @param tasksFailed
  *   number of tasks in FAILED state
  */
final case class KafkaConnectMetadata(
    name: KafkaConnectName,
    connectorsRunning: Natural,
    connectorsFailed: Natural,
    tasksRunning: Natural,
    tasksFailed: Natural
)

object KafkaConnectMetadata {
  /**
   * Derives the Caliban GraphQL schema from the case class fields, so KafkaConnectName and Natural
   * need Schema instances in implicit scope; lazy defers derivation to first use.
   */
  implicit lazy val schema: Schema[Any, KafkaConnectMetadata] = Schema.gen[Any, KafkaConnectMetadata]
}
