/*
 * A topic and partition pair, with a Caliban schema and argument builder derived from its fields
 * so it can appear as GraphQL output and input.
 */
package io.alrelin.devtools.api.common.model

import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.devtools.api.common.types.cluster.{PartitionId, TopicName}

final case class TopicPartition(topic: TopicName, partition: PartitionId)

object TopicPartition {
  /**
   * Derivation needs Caliban instances for `TopicName` and `PartitionId` in scope.
   */
  given schema: Schema[Any, TopicPartition]  = Schema.gen
  given argBuilder: ArgBuilder[TopicPartition] = ArgBuilder.gen
}
