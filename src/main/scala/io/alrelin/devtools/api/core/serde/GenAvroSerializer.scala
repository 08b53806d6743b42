/*
 * Encodes a generated Avro value with the Confluent Avro serializer, passing its datum and the
 * topic. Any exception thrown while serializing becomes a failed Task.
 */
package io.alrelin.devtools.api.core.serde

import io.alrelin.generation.avro.AvroGen
import io.confluent.kafka.serializers.KafkaAvroSerializer
import org.apache.kafka.common.header.Headers
import zio.{Task, ZIO}
import zio.kafka.serde.Serializer

final class GenAvroSerializer(avroSerializer: KafkaAvroSerializer) extends Serializer[Any, AvroGen] {

  override def serialize(topic: String, headers: Headers, value: AvroGen): Task[Array[Byte]] =
    ZIO.attempt(avroSerializer.serialize(topic, value.datum))

}
