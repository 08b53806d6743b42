package io.alrelin.consumer.kafka

import io.alrelin.consumer.kafka.FilterDSL.Filter
import io.alrelin.datamasking.core.RulesWithPolicyName
import io.alrelin.devtools.api.common.types.cluster.{PartitionId, TopicName}
import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import io.alrelin.devtools.api.common.types.primitives.PosInt
import io.alrelin.serde.domain.DeserializedData
import org.apache.kafka.clients.consumer.ConsumerRecord
import zio.{IO, ZIO}
import zio.prelude.{Assertion, Subtype}

object Domain {
  /** A record as read from Kafka, before deserialization. */
  type Message = ConsumerRecord[Array[Byte], Array[Byte]]

  /** A number of bytes. */
  object Size extends Subtype[Long] with ExtendedSub[Long] {
    override inline def assertion: Assertion[Long] = Assertion.greaterThanOrEqualTo(0L)
  }
  type Size = Size.Type

  final case class TopicPartition(topic: TopicName, partition: PartitionId) {
    def toKafka: org.apache.kafka.common.TopicPartition = new org.apache.kafka.common.TopicPartition(topic, partition)
    override def toString: String                       = s"$topic-$partition"
  }

  object TopicPartition {
    def fromKafka(tp: org.apache.kafka.common.TopicPartition): TopicPartition =
      TopicPartition(TopicName.unsafe(tp.topic()), PartitionId.unsafe(tp.partition()))
  }

  /** Reads the key or the value of a record; None when there is nothing to read. */
  trait Deserializer {
    def deserialize(record: Message): IO[AlrelinConsumer.DeserializationException, Option[DeserializedData]]
  }

  object ZioDeserializer {
    def forKey(deserializer: zio.kafka.serde.Deserializer[Any, Option[DeserializedData]]): Deserializer =
      of(deserializer, _.key())

    def forValue(deserializer: zio.kafka.serde.Deserializer[Any, Option[DeserializedData]]): Deserializer =
      of(deserializer, _.value())

    /** A null payload gives None without calling the deserializer. */
    private def of(deserializer: zio.kafka.serde.Deserializer[Any, Option[DeserializedData]], bytes: Message => Array[Byte]): Deserializer =
      record =>
        Option(bytes(record)) match {
          case None       => ZIO.none
          case Some(data) =>
            deserializer.deserialize(record.topic(), record.headers(), data).mapError(AlrelinConsumer.DeserializationException(record, _))
        }
  }

  /**
   * What to consume and how: the start, how to read keys and values, which records to keep, when to stop and how many
   * matching records to return at most. Masking rules hide fields of the values; sizeLimit (bytes) skips the
   * deserialization of bigger keys and values.
   */
  final case class ConsumeFlow(
      from: ConsumeFrom,
      keyDeserializer: Deserializer,
      valueDeserializer: Deserializer,
      filter: Filter,
      limit: ConsumeLimit,
      maxResults: Option[PosInt],
      dataMasking: Option[RulesWithPolicyName] = None,
      sizeLimit: Option[PosInt] = None
  ) {
    def withDataMasking(rules: RulesWithPolicyName): ConsumeFlow = copy(dataMasking = Some(rules))
    def withSizeLimit(limit: Option[PosInt]): ConsumeFlow        = copy(sizeLimit = limit)
  }
}
