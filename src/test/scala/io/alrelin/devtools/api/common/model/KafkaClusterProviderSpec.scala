/*
 * Tests how getProviderFromBoostrap classifies a bootstrap server list by the host of its first
 * broker.
 */
package io.alrelin.devtools.api.common.model

import io.alrelin.core.domain.clusters.values.BootstrapServers
import io.alrelin.devtools.api.common.model.KafkaClusterProvider.*
import zio.test.*
import zio.test.junit.JUnitRunnableSpec

class KafkaClusterProviderSpec extends JUnitRunnableSpec {
  private def of(s: String) = getProviderFromBoostrap(BootstrapServers.wrap(s))

  def spec = suite("KafkaClusterProvider")(
    test("cloud hosts are classified by their domain, from the first broker only") {
      // The first case lists brokers of two providers, and only the first broker decides.
      assertTrue(
        of("b1.aivencloud.com:9092,b2.confluent.cloud:9092") == Aiven,
        of("b-1.kafka.eu-west-1.amazonaws.com:9094") == Aws,
        of("pkc-1.confluent.cloud:9092") == Confluent,
        of("ns.servicebus.windows.net:9093") == AzureHub,
        of("x.cloudkafka.com:9094") == CloudKarafka,
        of("x.rhcloud.com:443") == RedhatCloud,
        of("x.vectorized.io:9092") == Vectorized
      )
    },
    test("loopback addresses are Localhost, other IPs IpOnly, the rest Unknown") {
      assertTrue(
        of("localhost:9092") == Localhost, of("127.0.0.1:9092") == Localhost, of("0.0.0.0:9092") == Localhost,
        of("10.1.2.3:9092") == IpOnly, of("kafka.example.com:9092") == Unknown,
        of("aivencloud.com.evil.org:9092") == Unknown,
        of("[fe80:0:0:0:0:0:0:1]:9092") == IpOnly, of("fe80:0:0:0:0:0:0:1:9092") == IpOnly
      )
    }
  )
}
