/*
 * Converts the zio-kafka admin client's log directory descriptions into domain types. The nullable
 * Kafka error becomes an Option, and each replica entry is re-keyed by a domain TopicPartition
 * built from the Kafka topic name and partition number. ReplicaInfo.fromKafka converts each
 * replica value.
 */
package io.alrelin.devtools.api.core.model

import io.alrelin.devtools.api.common.model.TopicPartition
import io.alrelin.devtools.api.common.types.cluster.{ DiskUsage, PartitionId, TopicName }
import io.alrelin.devtools.api.common.types.primitives.LongNatural
import org.apache.kafka.common.errors.ApiException
import zio.kafka.admin.AdminClient

final case class LogDirDescription(
    error: Option[ApiException],
    replicaInfos: Map[TopicPartition, ReplicaInfo]
)

object LogDirDescription {

  def fromKafka(logDirDescription: AdminClient.LogDirDescription): LogDirDescription =
    LogDirDescription(
      error = Option(logDirDescription.error),
      replicaInfos = logDirDescription.replicaInfos.map { case (topicPartition, replicaInfo) =>
        val partition = TopicPartition(TopicName.unsafe(topicPartition.name), PartitionId.unsafe(topicPartition.partition))
        // If two Kafka keys convert to equal domain keys, the later pair replaces the earlier one
        // in the resulting Map.
        partition -> ReplicaInfo.fromKafka(replicaInfo)
      }
    )

}

final case class ReplicaInfo(
    size: DiskUsage,
    offsetLag: LongNatural,
    isFuture: Boolean
)

object ReplicaInfo {
  /**
   * Copies the fields one to one. Size and lag go straight into the unsafe constructors, with no
   * check in this method.
   */
  def fromKafka(replicaInfo: AdminClient.ReplicaInfo): ReplicaInfo =
    ReplicaInfo(
      size = DiskUsage.unsafe(replicaInfo.size),
      offsetLag = LongNatural.unsafe(replicaInfo.offsetLag),
      isFuture = replicaInfo.isFuture
    )

}
