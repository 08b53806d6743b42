// Stand-in hosts: starts every stand-in server (schema registry, Glue, ksqlDB, gateway admin, Aiven, cloud IAM) on its port.
package standins

object StandInHosts {
  private def port(name: String, default: Int): Int = sys.env.get(name).map(_.trim.toInt).getOrElse(default)

  def main(args: Array[String]): Unit = {
    Http.serve("schema-registry", port("SCHEMA_REGISTRY_PORT", 8081))(new SchemaRegistryServer().handle)
    Http.serve("glue", port("GLUE_PORT", 8085))(new GlueServer().handle)
    Http.serve("ksqldb", port("KSQLDB_PORT", 8088))(new KsqlDbServer(sys.env.getOrElse("KAFKA_BOOTSTRAP", "localhost:9092")).handle)
    Http.serve("gateway", port("GATEWAY_PORT", 8888))(new GatewayServer().handle)
    Http.serve("aiven", port("AIVEN_PORT", 8089))(new AivenServer().handle)
    Http.serve("cloud-api", port("CLOUD_API_PORT", 8090))(new CloudApiServer().handle)
  }
}
