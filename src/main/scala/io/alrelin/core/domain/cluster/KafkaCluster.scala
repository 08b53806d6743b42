/*
 * Describes a stored Kafka cluster together with its optional schema registry, Kafka Connect and
 * ksqlDB attachments. It turns that description into the connection parameters a broker client
 * needs, combining the cluster's own TLS, AWS and property settings with certificates the caller
 * passes in.
 */
package io.alrelin.core.domain.cluster

import io.alrelin.admin.domain.models.Certificate
import io.alrelin.consoleplus.model.KafkaFlavor
import io.alrelin.core.domain.clusters.values.*
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.model.BrokerConnectionParams
import io.alrelin.devtools.api.common.types.cluster.AccessKeyPem

final case class KafkaCluster(
    id: ClusterId,
    organizationId: OrganizationId,
    name: ClusterName,
    clusterSlug: ClusterSlug,
    bootstrapServers: BootstrapServers,
    color: Option[Color],
    icon: Option[Icon],
    properties: Option[KafkaClusterProperties],
    ignoreUntrustedCertificate: Boolean,
    accessKey: Option[AccessKeyPem],
    accessCert: Option[KafkaAccessCertPem],
    amazonSecurity: Option[AmazonSecurity],
    schemaRegistry: Option[SchemaRegistryWithId],
    kafkaConnects: Set[KafkaConnectWithId],
    ksqlDBs: Set[KsqlDBWithId],
    kafkaFlavor: Option[KafkaFlavor],
    /** Replicas placed by `confluent.placement.constraints` make the in-sync counts meaningless. */
    hasConfluentPlacementConstraint: Boolean
) {

  /** The organization's certificates are trusted as server CAs besides the system ones. */
  def toBrokerConnectionParams(certificates: List[Certificate]): BrokerConnectionParams =
    // The properties text is parsed again on every call, and None stays None. The optional key and
    // certificate each become a list of zero or one elements, and the PEM of each organization
    // certificate becomes a server CA entry.
    BrokerConnectionParams(
      bootstrapServers = bootstrapServers,
      serverCa = certificates.map(KafkaServerCaPem.fromCert),
      properties = properties.map(p => Properties.wrap(KafkaClusterProperties.propertiesMap(p))),
      ignoreUntrustedCertificate = ignoreUntrustedCertificate,
      amazonSecurity = amazonSecurity,
      accessKey = accessKey.toList,
      accessCert = accessCert.toList
    )
}
