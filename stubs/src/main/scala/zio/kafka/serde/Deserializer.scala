// Stand-in for zio-kafka's Deserializer (zio-kafka not served for Scala 3 here): an effectful record deserializer.
package zio.kafka.serde

import org.apache.kafka.common.header.Headers
import zio.RIO

trait Deserializer[-R, +T] {
  def deserialize(topic: String, headers: Headers, data: Array[Byte]): RIO[R, T]
}
