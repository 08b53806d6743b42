// Stand-in for zio-kafka's AdminClientSettings (zio-kafka not served for Scala 3 here): the properties of a kafka-clients Admin.
package zio.kafka.admin

final case class AdminClientSettings(bootstrapServers: List[String], properties: Map[String, AnyRef]) {

  /** The properties handed to kafka-clients; explicit properties win over the bootstrap servers. */
  def driverSettings: Map[String, AnyRef] = Map("bootstrap.servers" -> bootstrapServers.mkString(",")) ++ properties

  def withProperties(kvs: Map[String, AnyRef]): AdminClientSettings = copy(properties = properties ++ kvs)

  def withProperties(kvs: (String, AnyRef)*): AdminClientSettings = withProperties(kvs.toMap)
}

object AdminClientSettings {
  def apply(bootstrapServers: List[String]): AdminClientSettings = AdminClientSettings(bootstrapServers, Map.empty)
}
