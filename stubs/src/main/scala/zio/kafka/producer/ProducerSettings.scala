// Stand-in for zio-kafka's ProducerSettings (zio-kafka not served for Scala 3 here): the properties of a kafka-clients KafkaProducer.
package zio.kafka.producer

final case class ProducerSettings(bootstrapServers: List[String], properties: Map[String, AnyRef]) {

  /** The properties handed to kafka-clients; explicit properties win over the bootstrap servers. */
  def driverSettings: Map[String, AnyRef] = Map("bootstrap.servers" -> bootstrapServers.mkString(",")) ++ properties

  def withProperties(kvs: Map[String, AnyRef]): ProducerSettings = copy(properties = properties ++ kvs)

  def withProperties(kvs: (String, AnyRef)*): ProducerSettings = withProperties(kvs.toMap)

  def withProperty(key: String, value: AnyRef): ProducerSettings = withProperties(Map(key -> value))
}

object ProducerSettings {
  def apply(bootstrapServers: List[String]): ProducerSettings = ProducerSettings(bootstrapServers, Map.empty)
}
