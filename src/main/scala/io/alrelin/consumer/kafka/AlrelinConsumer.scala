package io.alrelin.consumer.kafka

import zio.prelude.{NonEmptyList, NonEmptySet}
import zio.stream.Stream

/** Reads partitions of Kafka topics from a start point up to a limit, keeping the records the flow's filter matches. */
trait AlrelinConsumer {
  def consume(
      topicPartitions: NonEmptyList[Domain.TopicPartition],
      flow: Domain.ConsumeFlow,
      metrics: ConsumeMetrics
  ): Stream[AlrelinConsumer.Error, ConsumeEvent]
}

object AlrelinConsumer {
  sealed abstract class Error(message: String, cause: Throwable = null) extends Exception(message, cause)

  final case class ConsumerException(cause: Throwable) extends Error(s"Kafka consumer error: ${cause.getMessage}", cause)

  final case class DeserializationException(record: Domain.Message, cause: Throwable)
      extends Error(s"Failed to deserialize the record at offset ${record.offset()} of ${record.topic()}-${record.partition()}", cause)

  final case class FilterException(cause: Throwable) extends Error(cause.getMessage, cause)

  final case class InvalidLimit(message: String) extends Error(message)

  /** The start offsets (of a consumer group) do not cover these partitions. */
  final case class MissingPartitionInFromOffsets(partitions: NonEmptySet[Domain.TopicPartition])
      extends Error(s"Missing partition in FromOffsets: ${partitions.toSet.mkString(", ")}")

  final case class NonExistingPartitions(partitions: NonEmptySet[Domain.TopicPartition])
      extends Error(s"Non existing partitions: ${partitions.toSet.mkString(", ")}")

  final case class NonExistingTopic(cause: Throwable) extends Error(cause.getMessage, cause)
}
