/*
 * Declares three GraphQL selection modes as case objects of a sealed trait, with derived Caliban
 * schema and argument decoding so queries can accept them.
 */
package io.alrelin.devtools.api.gql.consumergroups

import caliban.schema.{ArgBuilder, Schema}

sealed trait TopicPartitionSelectionInputType

object TopicPartitionSelectionInputType {
  case object AllTopics extends TopicPartitionSelectionInputType
  case object SingleTopic extends TopicPartitionSelectionInputType
  case object SinglePartition extends TopicPartitionSelectionInputType

  /**
   * Caliban auto-derivation turns each case object into an enum value named after it.
   */
  implicit lazy val schema: Schema[Any, TopicPartitionSelectionInputType] = Schema.Auto.derived
  implicit lazy val argBuilder: ArgBuilder[TopicPartitionSelectionInputType] = ArgBuilder.Auto.derived
}
