/*
 * Works out which Kafka hosting provider a cluster uses from its bootstrap server string.
 * getProviderFromBoostrap takes the host of the first broker with
 * extractHostnameFromBootstrapServer, then classifies it with getProviderFromHostName. That method
 * checks the host against a fixed list of regexes and falls back to Unknown. The providers form a
 * sealed set of case objects, each with a lowercase name.
 */
package io.alrelin.devtools.api.common.model

import io.alrelin.core.domain.clusters.values.BootstrapServers

import scala.util.matching.Regex

sealed abstract class KafkaClusterProvider(val name: String)
object KafkaClusterProvider {
  /**
   * Patterns are tried from top to bottom and the first match wins. A Regex extractor with no
   * groups has to match the whole host, so "b1.aivencloud.com" gives Aiven. A host that matches
   * nothing, an empty one included, gives Unknown.
   */
  private[model] def getProviderFromHostName(host: String): KafkaClusterProvider = {
    host match {
      case aivenReg()                      => Aiven
      case awsReg()                        => Aws
      case azureHubReg()                   => AzureHub
      case confluentReg()                  => Confluent
      case karafkaReg()                    => CloudKarafka
      case redhatReg()                     => RedhatCloud
      case localhostReg()                  => Localhost
      case localhostAlternativeReg()       => Localhost
      case localhostAlternativeDockerReg() => Localhost
      case ipV4Reg()                       => IpOnly
      case ipV6Reg()                       => IpOnly
      case vectorizedReg()                 => Vectorized
      case _                               => Unknown
    }
  }

  /**
   * Only the first broker is inspected. For example, "b1.aivencloud.com:9092,b2:9092" gives
   * "b1.aivencloud.com", because everything from the first ':' onward is dropped. An IPv6 address,
   * bracketed or not, keeps its colons and only loses the brackets and port.
   */
  private[model] def extractHostnameFromBootstrapServer(bootstrapServer: BootstrapServers): String = {
    // extract the hostname from the first broker
    val firstBroker = bootstrapServer.value.split(",").head // <host1:port1,host2:port2,etc...>
    // For example, "[fe80:0:0:0:0:0:0:1]:9092" gives "fe80:0:0:0:0:0:0:1".
    if (firstBroker.startsWith("[")) firstBroker.drop(1).takeWhile(_ != ']')
    else if (ipV6Reg.pattern.matcher(firstBroker).matches()) firstBroker
    else {
      // With no colon, lastIndexOf returns -1 and "max 0" turns that into an empty prefix, so
      // substring does not throw. For example, "fe80:0:0:0:0:0:0:1:9092" becomes
      // "fe80:0:0:0:0:0:0:1", which matches ipV6Reg. Otherwise "host:9092" falls through to
      // "host".
      val withoutPort = firstBroker.substring(0, firstBroker.lastIndexOf(':') max 0)
      if (ipV6Reg.pattern.matcher(withoutPort).matches()) withoutPort
      else firstBroker.split(":").head
    }
  }

  def getProviderFromBoostrap(bootstrapServers: BootstrapServers): KafkaClusterProvider =
    getProviderFromHostName(extractHostnameFromBootstrapServer(bootstrapServers))

  private val aivenReg: Regex                     = "^.*\\.aivencloud\\.com$".r
  private val awsReg: Regex                       = "^.*\\.amazonaws\\.com$".r
  private val azureHubReg: Regex                  = "^.*\\.servicebus\\.windows\\.net".r
  private val confluentReg: Regex                 = "^.*\\.confluent\\.cloud$".r
  private val karafkaReg: Regex                   = "^.*\\.cloudkafka\\.com$".r
  private val redhatReg: Regex                    = "^.*\\.rhcloud\\.com$".r
  private val ipV4Reg: Regex                      = "^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$".r
  /**
   * Exactly seven colons are required, though any group may be empty, so a compressed form such as
   * "fe80::1" does not match.
   */
  private val ipV6Reg: Regex                      = "^[0-9a-fA-F]{0,4}:[0-9a-fA-F]{0,4}:[0-9a-fA-F]{0,4}:[0-9a-fA-F]{0,4}:[0-9a-fA-F]{0,4}:[0-9a-fA-F]{0,4}:[0-9a-fA-F]{0,4}:[0-9a-fA-F]{0,4}$".r
  private val localhostReg: Regex                 = "^localhost$".r
  private val localhostAlternativeReg: Regex      = "^127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}".r
  private val localhostAlternativeDockerReg: Regex = "^0.0.0.0$".r
  private val vectorizedReg: Regex                = "^.*\\.vectorized\\.io$".r

  case object Aws extends KafkaClusterProvider(name = "aws")
  case object Confluent extends KafkaClusterProvider(name = "confluent")
  case object Aiven extends KafkaClusterProvider(name = "aiven")
  case object AzureHub extends KafkaClusterProvider(name = "azure-hub")
  case object CloudKarafka extends KafkaClusterProvider(name = "cloud-karafka")
  case object RedhatCloud extends KafkaClusterProvider(name = "redhat-cloud")
  case object IpOnly extends KafkaClusterProvider(name = "ip-only")
  case object Localhost extends KafkaClusterProvider(name = "localhost")
  case object Vectorized extends KafkaClusterProvider(name = "vectorized")

  /**
   * Unknown is returned whenever no host pattern matches.
   */
  case object Unknown extends KafkaClusterProvider(name = "unknown")
}
