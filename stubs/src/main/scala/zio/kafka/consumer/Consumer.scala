// Stand-in for zio-kafka's Consumer (zio-kafka not served for Scala 3 here): a kafka-clients KafkaConsumer of bytes, opened for a scope.
package zio.kafka.consumer

import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.common.serialization.ByteArrayDeserializer
import zio.{Scope, ZIO}

import scala.jdk.CollectionConverters.*

final class Consumer private (val consumer: KafkaConsumer[Array[Byte], Array[Byte]])

object Consumer {

  /** Closed, within `closeTimeout`, when the scope closes. */
  def make(settings: ConsumerSettings): ZIO[Scope, Throwable, Consumer] =
    ZIO
      .acquireRelease(
        ZIO.attemptBlocking(
          new KafkaConsumer[Array[Byte], Array[Byte]](settings.driverSettings.asJava, new ByteArrayDeserializer(), new ByteArrayDeserializer())
        )
      )(c => ZIO.attemptBlocking(c.close(settings.closeTimeout)).orDie)
      .map(new Consumer(_))
}
