/*
 * Summarises a record that a Kafka producer has just sent, in a form that Caliban can expose over
 * GraphQL. It joins the broker's reply metadata with the ProducerRecord that was sent. Each case
 * class gets a derived schema. RecordMetadata.from takes the offset, partition, timestamp and
 * serialized sizes from the broker's metadata. It renders the key and value through their Renderer
 * instances and converts the headers.
 */
package io.alrelin.devtools.api.core.model

import caliban.schema.Schema
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.durationSchema
import io.alrelin.devtools.api.common.types.cluster.{Offset, PartitionId}
import io.alrelin.devtools.api.common.types.consumer.BytesLength
import io.alrelin.devtools.api.core.model.producer.{ProducedFormat, Renderer}
import org.apache.kafka.clients.producer.ProducerRecord
import zio.Duration

import java.time.Instant
import scala.jdk.CollectionConverters.IterableHasAsScala

/**
 * The rendered text is optional because the Renderer's render result is stored as is.
 */
final case class ProducerData(data: Option[String], metadata: ProducerMetadata)
object ProducerData { implicit lazy val schema: Schema[Any, ProducerData] = Schema.gen[Any, ProducerData] }

final case class ProducerMetadata(format: ProducedFormat, rawSize: BytesLength)
object ProducerMetadata { implicit lazy val schema: Schema[Any, ProducerMetadata] = Schema.gen[Any, ProducerMetadata] }

final case class RecordMetadata(
    offset: Option[Offset],
    partition: PartitionId,
    timestamp: Option[Instant],
    timeToProduce: Duration,
    key: ProducerData,
    value: ProducerData,
    headers: List[Header]
)

object RecordMetadata {
  implicit lazy val schema: Schema[Any, RecordMetadata] = Schema.gen[Any, RecordMetadata]

  /**
   * The duration is the time taken to produce the record, as measured by the caller.
   */
  def from[K: Renderer, V: Renderer](
      duration: Duration,
      metadata: org.apache.kafka.clients.producer.RecordMetadata,
      record: ProducerRecord[K, V]
  ): RecordMetadata = {
    val keyRenderer   = Renderer[K]
    val valueRenderer = Renderer[V]
    // If Offset.make rejects the offset, it becomes None rather than failing. The timestamp is
    // None when the broker metadata reports that it has no timestamp.
    RecordMetadata(
      offset = Offset.make(metadata.offset()).toOption,
      partition = PartitionId.unsafe(metadata.partition()),
      timestamp = Option.when(metadata.hasTimestamp)(Instant.ofEpochMilli(metadata.timestamp())),
      timeToProduce = duration,
      key = ProducerData(
        data = keyRenderer.render(record.key()),
        metadata = ProducerMetadata(
          keyRenderer.producedFormat,
          rawSize = BytesLength.unsafe(metadata.serializedKeySize())
        )
      ),
      value = ProducerData(
        data = valueRenderer.render(record.value()),
        metadata = ProducerMetadata(
          valueRenderer.producedFormat,
          rawSize = BytesLength.unsafe(metadata.serializedValueSize())
        )
      ),
      headers = record.headers().asScala.toList.map(Header.fromKafka)
    )
  }
}
