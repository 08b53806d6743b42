/*
 * Models vendor-specific access to a cluster with one case per vendor. Each case holds that
 * vendor's own credentials and identifiers.
 */
package io.alrelin.consoleplus.model

/** The vendor-specific access of a cluster, besides the Kafka protocol. */
sealed trait KafkaFlavor

object KafkaFlavor {
  final case class Aiven(apiToken: String, project: String, serviceName: String) extends KafkaFlavor

  final case class Confluent(key: String, secret: String, confluentClusterId: String, confluentEnvironmentId: String)
      extends KafkaFlavor

  final case class Gateway(url: String, user: String, password: String, virtualCluster: String, ignoreUntrustedCertificate: Boolean)
      extends KafkaFlavor
}
