// Stand-in for zio-kafka's Serializer (zio-kafka not served for Scala 3 here): effectful record serializers, built over kafka-clients' serializers.
package zio.kafka.serde

import org.apache.kafka.common.header.Headers
import org.apache.kafka.common.serialization.{
  ByteArraySerializer,
  DoubleSerializer,
  FloatSerializer,
  LongSerializer,
  StringSerializer,
  Serializer as KafkaSerializer
}
import zio.{RIO, ZIO}

trait Serializer[-R, -T] {
  def serialize(topic: String, headers: Headers, value: T): RIO[R, Array[Byte]]

  def contramap[U](f: U => T): Serializer[R, U] =
    (topic, headers, value) => serialize(topic, headers, f(value))

  /** None is written as null bytes (no payload). */
  def asOption: Serializer[R, Option[T]] =
    (topic, headers, value) => value.fold[RIO[R, Array[Byte]]](ZIO.succeed(null))(serialize(topic, headers, _))
}

object Serializer {

  /**
   * The kafka-clients serializer is never configured here, unlike zio-kafka's fromKafkaSerializer,
   * which calls configure with the given properties.
   */
  private def fromKafkaSerializer[T](serializer: KafkaSerializer[T]): Serializer[Any, T] =
    (topic, headers, value) => ZIO.attempt(serializer.serialize(topic, headers, value))

  val string: Serializer[Any, String]         = fromKafkaSerializer(new StringSerializer())
  val byteArray: Serializer[Any, Array[Byte]] = fromKafkaSerializer(new ByteArraySerializer())
  val long: Serializer[Any, Long]             = fromKafkaSerializer(new LongSerializer()).contramap(Long.box)
  val double: Serializer[Any, Double]         = fromKafkaSerializer(new DoubleSerializer()).contramap(Double.box)
  val float: Serializer[Any, Float]           = fromKafkaSerializer(new FloatSerializer()).contramap(Float.box)
}
