// Stand-in for zio-kafka's ConsumerSettings (zio-kafka not served for Scala 3 here): the properties and timeouts of a kafka-clients KafkaConsumer.
package zio.kafka.consumer

import zio.Duration

final case class ConsumerSettings(properties: Map[String, AnyRef], closeTimeout: Duration, pollTimeout: Duration) {

  def driverSettings: Map[String, AnyRef] = properties

  def withBootstrapServers(servers: List[String]): ConsumerSettings = withProperty("bootstrap.servers", servers.mkString(","))

  def withProperties(kvs: Map[String, AnyRef]): ConsumerSettings = copy(properties = properties ++ kvs)

  def withProperty(key: String, value: AnyRef): ConsumerSettings = withProperties(Map(key -> value))
}
