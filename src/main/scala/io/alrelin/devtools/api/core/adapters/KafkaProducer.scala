/*
 * Builds an endless stream of randomly generated key/value pairs, cut into chunks and limited
 * according to the producer mode. It then sends each chunk to Kafka and reports per-record
 * metadata. The generator stream is kept separate from the live producer so it can be used without
 * a Producer. The live producer maps each chunk into ProducerRecords with the shared partition and
 * headers. It sends each chunk in a single timed call and zips the results back onto their
 * records.
 */
package io.alrelin.devtools.api.core.adapters

import io.alrelin.devtools.api.common.types.cluster.PartitionId
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.common.types.producer.ChunkSize
import io.alrelin.devtools.api.core.model.Header
import io.alrelin.devtools.api.core.model.RecordMetadata
import io.alrelin.devtools.api.core.model.producer.ProducerMode
import io.alrelin.devtools.api.core.model.producer.Renderer
import nyaya.gen.Gen
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.header.internals.RecordHeader
import org.apache.kafka.clients.producer.RecordMetadata as JRecordMetadata
import zio.Chunk
import zio.URLayer
import zio.ZIO
import zio.ZLayer
import zio.kafka.producer.Producer
import zio.kafka.serde.Serializer
import zio.stream.Stream
import zio.stream.ZStream

import java.nio.charset.StandardCharsets
import java.time.Duration
import scala.jdk.CollectionConverters.*

object KafkaProducer {

  private[adapters] def generatorStream[K, V](
      chunkSize: ChunkSize,
      keyGen: Gen[K],
      valueGen: Gen[V],
      mode: ProducerMode
  ): ZStream[Any, Throwable, Chunk[(K, V)]] = {
    // endless stream of samples drawn from the generator
    def generateValues[T](gen: Gen[T]): ZStream[Any, Throwable, T] = {
      // The single-element stream is flat-mapped into an endless repeat of samples. Wrapping
      // sample in ZIO.attempt turns an exception thrown by the generator into a stream failure.
      ZStream(gen).flatMap(g => ZStream.repeatZIO(ZIO.attempt(g.sample())))
    }

    // zip pairs the nth key sample with the nth value sample. Both sources are endless, so only
    // the mode below bounds the stream.
    val records: ZStream[Any, Throwable, (K, V)] = generateValues(keyGen) zip generateValues(valueGen)

    mode match {
      // Manual mode takes chunkSize records and groups them, so it emits a single chunk of at most
      // chunkSize pairs and then ends.
      case ProducerMode.Manual                              => records.take(chunkSize).grouped(chunkSize)
      case ProducerMode.Automatic(timer, halt, Some(count)) =>
        StreamUtils.limitGenerator(chunkSize, timer, halt, Some(count))(records.grouped(_))
      case ProducerMode.Automatic(timer, halt, None)        => StreamUtils.limitAndChunk(chunkSize, timer, halt)(records)
    }
  }

}

trait KafkaProducer {
  def produce[K: Renderer, V: Renderer](
      chunkSize: ChunkSize,
      topicName: TopicName,
      keyGen: Gen[K],
      valueGen: Gen[V],
      keySerializer: Serializer[Any, K],
      valueSerializer: Serializer[Any, V],
      mode: ProducerMode,
      headers: List[Header],
      forcePartitionId: Option[PartitionId]
  ): Stream[Throwable, Chunk[RecordMetadata]]
}

object KafkaProducerLive {
  def make: URLayer[Producer, KafkaProducer] =
    ZLayer.fromFunction(new KafkaProducerLive(_))
}

final class KafkaProducerLive(producer: Producer) extends KafkaProducer {

  override def produce[K: Renderer, V: Renderer](
      chunkSize: ChunkSize,
      topicName: TopicName,
      keyGen: Gen[K],
      valueGen: Gen[V],
      keySerializer: Serializer[Any, K],
      valueSerializer: Serializer[Any, V],
      mode: ProducerMode,
      headers: List[Header],
      forcePartitionId: Option[PartitionId]
  ): Stream[Throwable, Chunk[RecordMetadata]] = {

    type Metadata = (Duration, JRecordMetadata)
    type Record   = ProducerRecord[K, V]

    // With no forced partition this is null, which Kafka's ProducerRecord treats as "let the
    // partitioner choose".
    val partition: Integer = forcePartitionId.map(Integer.valueOf).orNull

    def makeJavaHeader(h: Header): org.apache.kafka.common.header.Header =
      // A header without a value is sent with null bytes rather than an empty string.
      new RecordHeader(h.key, h.value.map(_.getBytes(StandardCharsets.UTF_8)).orNull)

    def makeRecord(key: K, value: V): Record =
      new ProducerRecord(
        topicName,
        partition,
        key,
        value,
        headers.map(makeJavaHeader).asJava
      )

    def sendRecords(records: Chunk[Record]): ZIO[Any, Throwable, Chunk[Metadata]] =
      // The duration covers the whole chunk send, so every record in the chunk gets the same
      // value. For example, three records sent in 40 ms each report 40 ms.
      producer.produceChunk(records, keySerializer, valueSerializer).timed.map { case (duration, metadatas) =>
        metadatas.map(metadata => (duration, metadata))
      }

    def toRecordMetadata(records: Chunk[Record])(metadata: Chunk[Metadata]): Chunk[RecordMetadata] =
      // Records and metadata are paired by position, which relies on produceChunk returning
      // results in record order.
      records
        .zip(metadata)
        .map { case (record, (duration, meta)) =>
          RecordMetadata.from(duration, meta, record)
        }

    // mapZIO sends one chunk at a time, in order, and emits one metadata chunk per generated
    // chunk.
    KafkaProducer
      .generatorStream(chunkSize, keyGen, valueGen, mode)
      .mapZIO { data =>
        val records = data.map { case (key, value) => makeRecord(key, value) }
        sendRecords(records).map(toRecordMetadata(records))
      }
  }
}
