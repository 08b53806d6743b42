/*
 * Errors for a topic-partition selection input that lacks a topic or partition its selection type
 * requires, or supplies one the type forbids. Each case puts a message naming the offending type
 * under one shared public headline.
 */
package io.alrelin.devtools.api.gql.consumergroups

import io.alrelin.devtools.api.core.model.{DevtoolsError, PublicErrorMessage}

/**
 * All four cases pass only a message, so cause stays null.
 */
sealed abstract class TopicPartitionSelectionInputError(message: String, cause: Throwable = null)
    extends DevtoolsError(
      PublicErrorMessage("Wrong input for selecting topic partitions", message),
      cause
    )

object TopicPartitionSelectionInputError {
  /**
   * Backticks are needed because type is a Scala keyword.
   */
  final case class NoTopic(`type`: TopicPartitionSelectionInputType)
      extends TopicPartitionSelectionInputError(s"Topic must be provided when using type ${`type`}")
  final case class UnnecessaryTopic(`type`: TopicPartitionSelectionInputType)
      extends TopicPartitionSelectionInputError(s"Topic must not be provided when using type ${`type`}")

  final case class NoPartition(`type`: TopicPartitionSelectionInputType)
      extends TopicPartitionSelectionInputError(s"Partition must be provided when using type ${`type`}")
  final case class UnnecessaryPartition(`type`: TopicPartitionSelectionInputType)
      extends TopicPartitionSelectionInputError(s"Partition must not be provided when using type ${`type`}")
}
