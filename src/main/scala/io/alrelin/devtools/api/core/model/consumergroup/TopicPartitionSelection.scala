/*
 * Selects a scope within a cluster: all topics, one named topic, or one partition of one topic.
 */
package io.alrelin.devtools.api.core.model.consumergroup

import io.alrelin.devtools.api.common.types.cluster.{PartitionId, TopicName}

/**
 * Sealed, so matches over its three cases are checked for exhaustiveness.
 */
sealed trait TopicPartitionSelection

object TopicPartitionSelection {
  case object AllTopics extends TopicPartitionSelection
  final case class SingleTopic(topic: TopicName) extends TopicPartitionSelection
  final case class SinglePartition(topic: TopicName, partition: PartitionId) extends TopicPartitionSelection
}
