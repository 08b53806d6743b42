// Stand-in for zio-kafka's Producer (zio-kafka not served for Scala 3 here): sends records through a kafka-clients KafkaProducer of bytes.
package zio.kafka.producer

import org.apache.kafka.clients.producer.{Callback, KafkaProducer, ProducerRecord, RecordMetadata}
import org.apache.kafka.common.serialization.ByteArraySerializer
import zio.{Chunk, Promise, RIO, Scope, Task, ZIO, ZLayer}
import zio.kafka.serde.Serializer

import scala.jdk.CollectionConverters.*

trait Producer {

  /** The outer effect serializes and hands the record to the client; the inner one waits for the broker's acknowledgement. */
  def produceAsync[R, K, V](
      record: ProducerRecord[K, V],
      keySerializer: Serializer[R, K],
      valueSerializer: Serializer[R, V]
  ): RIO[R, Task[RecordMetadata]]

  /** Sends the records in order and waits for all of them; the metadata come back in the same order. */
  def produceChunk[R, K, V](
      records: Chunk[ProducerRecord[K, V]],
      keySerializer: Serializer[R, K],
      valueSerializer: Serializer[R, V]
  ): RIO[R, Chunk[RecordMetadata]]

  def flush: Task[Unit]
}

object Producer {

  val live: ZLayer[ProducerSettings, Throwable, Producer] =
    ZLayer.scoped(ZIO.serviceWithZIO[ProducerSettings](make))

  def make(settings: ProducerSettings): ZIO[Scope, Throwable, Producer] =
    // The client is released with kafka-clients' no-argument close, which waits with no time limit
    // for pending sends to finish, whereas zio-kafka's Producer closes it within the close timeout
    // held in its settings.
    ZIO
      .acquireRelease(
        ZIO.attemptBlocking(
          new KafkaProducer[Array[Byte], Array[Byte]](settings.driverSettings.asJava, new ByteArraySerializer(), new ByteArraySerializer())
        )
      )(p => ZIO.attemptBlocking(p.close()).orDie)
      .map(new Live(_))

  private final class Live(client: KafkaProducer[Array[Byte], Array[Byte]]) extends Producer {

    private def serialize[R, K, V](
        record: ProducerRecord[K, V],
        keySerializer: Serializer[R, K],
        valueSerializer: Serializer[R, V]
    ): RIO[R, ProducerRecord[Array[Byte], Array[Byte]]] =
      for {
        key   <- keySerializer.serialize(record.topic(), record.headers(), record.key())
        value <- valueSerializer.serialize(record.topic(), record.headers(), record.value())
      } yield new ProducerRecord(record.topic(), record.partition(), record.timestamp(), key, value, record.headers())

    private def send(record: ProducerRecord[Array[Byte], Array[Byte]]): Task[Task[RecordMetadata]] =
      for {
        done <- Promise.make[Throwable, RecordMetadata]
        _ <- ZIO.attemptBlocking {
               client.send(
                 record,
                 new Callback {
                   override def onCompletion(metadata: RecordMetadata, exception: Exception): Unit =
                     if (exception != null) zio.Unsafe.unsafe(implicit u => done.unsafe.done(ZIO.fail(exception)))
                     else zio.Unsafe.unsafe(implicit u => done.unsafe.done(ZIO.succeed(metadata)))
                 }
               )
             }
      } yield done.await

    override def produceAsync[R, K, V](
        record: ProducerRecord[K, V],
        keySerializer: Serializer[R, K],
        valueSerializer: Serializer[R, V]
    ): RIO[R, Task[RecordMetadata]] =
      serialize(record, keySerializer, valueSerializer).flatMap(send)

    override def produceChunk[R, K, V](
        records: Chunk[ProducerRecord[K, V]],
        keySerializer: Serializer[R, K],
        valueSerializer: Serializer[R, V]
    ): RIO[R, Chunk[RecordMetadata]] =
      ZIO
        .foreach(records)(record => produceAsync(record, keySerializer, valueSerializer))
        .flatMap(acks => ZIO.foreach(acks)(identity))

    override def flush: Task[Unit] = ZIO.attemptBlocking(client.flush())
  }
}
