/*
 * Validates a GraphQL topic/partition selection argument and converts it into the core
 * consumer-group selection model. Caliban derives the schema and argument decoding, and `toCore`
 * checks which optional fields match the chosen `type`, returning the first mismatch as an error.
 */
package io.alrelin.devtools.api.gql.consumergroups

import caliban.schema.Annotations.GQLDescription
import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.devtools.api.common.types.cluster.{PartitionId, TopicName}
import io.alrelin.devtools.api.core.model.consumergroup
import io.alrelin.devtools.api.gql.consumergroups.TopicPartitionSelectionInputError.*

@GQLDescription("""
    |If the `type` parameter value is `AllTopics` no parameters are expected to be populated.
    |If the `type` parameter value is `SingleTopic` then only the `topic` parameter is expected to be populated.
    |If the `type` parameter value is `SinglePartition` then only the `partition` parameter is expected to be populated.
    |If a parameter is missing or not necessary, an error is returned
    |""".stripMargin
)
final case class TopicPartitionSelectionInput(
    `type`: TopicPartitionSelectionInputType,
    topic: Option[TopicName],
    partition: Option[PartitionId]
) derives Schema.SemiAuto, ArgBuilder {
  /**
   * The cases are tried in order, so when several fields are wrong only the first matching error
   * is returned.
   */
  def toCore: Either[TopicPartitionSelectionInputError, consumergroup.TopicPartitionSelection] =
    (`type`, topic, partition) match {
      case (TopicPartitionSelectionInputType.AllTopics, None, None) =>
        Right(consumergroup.TopicPartitionSelection.AllTopics)
      // If `AllTopics` comes with both a topic and a partition, this case matches first and
      // reports `UnnecessaryTopic`.
      case (TopicPartitionSelectionInputType.AllTopics, Some(_), _) =>
        Left(UnnecessaryTopic(`type`))
      case (TopicPartitionSelectionInputType.AllTopics, _, Some(_)) =>
        Left(UnnecessaryPartition(`type`))
      case (TopicPartitionSelectionInputType.SingleTopic, Some(t), None) =>
        Right(consumergroup.TopicPartitionSelection.SingleTopic(t))
      // A missing topic is reported before an extra partition, so `SingleTopic` with `(None,
      // Some)` gives `NoTopic`.
      case (TopicPartitionSelectionInputType.SingleTopic, None, _) => Left(NoTopic(`type`))
      case (TopicPartitionSelectionInputType.SingleTopic, _, Some(_)) =>
        Left(UnnecessaryPartition(`type`))
      // This case needs both a topic and a partition; `(None, None)` matches the next case and
      // yields `NoTopic`.
      case (TopicPartitionSelectionInputType.SinglePartition, Some(t), Some(p)) =>
        Right(consumergroup.TopicPartitionSelection.SinglePartition(t, p))
      case (TopicPartitionSelectionInputType.SinglePartition, None, _) => Left(NoTopic(`type`))
      case (TopicPartitionSelectionInputType.SinglePartition, _, None) => Left(NoPartition(`type`))
    }
}
