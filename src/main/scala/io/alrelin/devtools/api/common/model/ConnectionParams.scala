/*
 * Connection settings for Kafka brokers, Confluent-like schema registries and Kafka Connect,
 * grouped as value types. As case classes, they compare all fields structurally, so params that
 * differ only in one certificate list or property are unequal.
 */
package io.alrelin.devtools.api.common.model

import io.alrelin.core.domain.cluster.{AmazonSecurity, ConfluentLikeSchemaRegistrySecurity, KafkaConnectSecurity, SchemaRegistry}
import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectHeaders, KafkaConnectUrl}
import io.alrelin.core.domain.clusters.values.{BootstrapServers, KafkaAccessCertPem, KafkaServerCaPem, Properties}
import io.alrelin.devtools.api.common.types.cluster.AccessKeyPem

/** What a Kafka client needs to reach a cluster; equal params share cached clients. */
final case class BrokerConnectionParams(
    bootstrapServers: BootstrapServers,
    serverCa: List[KafkaServerCaPem],
    properties: Option[Properties],
    ignoreUntrustedCertificate: Boolean,
    amazonSecurity: Option[AmazonSecurity],
    accessKey: List[AccessKeyPem],
    accessCert: List[KafkaAccessCertPem]
)

/**
 * The certificates sit beside the registry definition rather than inside it. The accessors below
 * forward to `inner`, so callers read them as if they were fields.
 */
final case class ConfluentSchemaRegistryConnectionParams(
    inner: SchemaRegistry.ConfluentLike,
    certificates: List[KafkaServerCaPem]
) {
  def url: SchemaRegistry.ConfluentLike.SchemaRegistryUrl                             = inner.url
  def security: ConfluentLikeSchemaRegistrySecurity                                   = inner.security
  def properties: Option[SchemaRegistry.ConfluentLike.SchemaRegistryProperties]      = inner.properties
  def ignoreUntrustedCertificate: Boolean                                             = inner.ignoreUntrustedCertificate
}

/**
 * Same shape as the broker params: URL, security, optional headers, the untrusted-certificate flag
 * and CA PEMs.
 */
final case class KafkaConnectConnectionParams(
    url: KafkaConnectUrl,
    security: KafkaConnectSecurity,
    headers: Option[KafkaConnectHeaders],
    ignoreUntrustedCertificate: Boolean,
    serverCa: List[KafkaServerCaPem]
)
