/*
 * Wraps a consumer group's listened topic partitions and derives the distinct topics among them.
 */
package io.alrelin.devtools.api.core.model

import io.alrelin.devtools.api.common.model.TopicPartition
import io.alrelin.devtools.api.common.types.cluster.TopicName

final case class ConsumerGroupListenedPartitions(listenedPartitions: Set[TopicPartition]) {
  /**
   * Computed once, on first access; partitions of the same topic collapse into one entry.
   */
  lazy val listenedTopics: Set[TopicName] = listenedPartitions.map(_.topic)
}
