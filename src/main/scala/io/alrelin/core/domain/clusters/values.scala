/*
 * Value types for cluster settings: typed ids, plus names and slugs with format checks. Raw text
 * fields such as bootstrap servers, PEM material and properties files come with helpers that split
 * or parse them. parseProperties is the shared parser that the cluster, Kafka Connect and schema
 * registry types use for their properties-file text.
 */
package io.alrelin.core.domain.clusters

import eu.timepit.refined.api.{Refined, RefinedTypeOps}
import eu.timepit.refined.collection.NonEmpty
import io.alrelin.admin.domain.models.Certificate
import io.alrelin.core.domain.utils.Anonymize
import io.alrelin.devtools.api.common.types.extensions.{Extended, ExtendedSub}
import zio.prelude.{Assertion, Newtype, Subtype}

import java.io.StringReader
import java.util.UUID
import scala.jdk.CollectionConverters.*

object values {
  object ClusterId extends Newtype[UUID] with Extended[UUID]
  type ClusterId = ClusterId.Type

  /** The name a cluster is addressed by in URLs. */
  object ClusterSlug extends Subtype[String] with ExtendedSub[String] {
    /**
     * The whole string must consist of letters, digits, '_', '.' or '-': "prod-eu.1" passes, while
     * "prod eu" and "" fail.
     */
    override inline def assertion: Assertion[String] = Assertion.matches("[a-zA-Z0-9_.-]+")
  }
  type ClusterSlug = ClusterSlug.Type

  object ClusterName extends Subtype[String] with ExtendedSub[String] {
    override inline def assertion: Assertion[String] = !Assertion.isEmptyString
  }
  type ClusterName = ClusterName.Type

  object Color extends Subtype[String] with ExtendedSub[String]
  type Color = Color.Type

  object Icon extends Subtype[String] with ExtendedSub[String]
  type Icon = Icon.Type

  /** `host:port` pairs separated by commas. */
  object BootstrapServers extends Subtype[String] with ExtendedSub[String] {
    override inline def assertion: Assertion[String] = !Assertion.isEmptyString

    extension (self: BootstrapServers) {
      /**
       * Blank entries are dropped after trimming: " a:9092, ,b:9092" gives List("a:9092",
       * "b:9092").
       */
      def asList: List[String] = self.split(",").toList.map(_.trim).filter(_.nonEmpty)
      /**
       * Each entry goes through Anonymize.anonymize: "broker1:9092" (12 characters) gives
       * "bro***092".
       */
      def anonymized: String   = asList.map(Anonymize.anonymize).mkString(",")
    }
  }
  type BootstrapServers = BootstrapServers.Type

  /** A CA certificate in PEM form that the servers of a cluster present. */
  object KafkaServerCaPem extends Subtype[String] with ExtendedSub[String] {
    /**
     * Wraps the certificate's PEM text as is, without parsing it.
     */
    def fromCert(certificate: Certificate): KafkaServerCaPem = wrap(certificate.pem)
  }
  type KafkaServerCaPem = KafkaServerCaPem.Type

  /** The client certificate chain, in PEM form, used for mutual TLS. */
  object KafkaAccessCertPem extends Subtype[String] with ExtendedSub[String]
  type KafkaAccessCertPem = KafkaAccessCertPem.Type

  /** Client properties of a cluster, as stored: the text of a Java properties file. */
  object KafkaClusterProperties extends Subtype[String] with ExtendedSub[String] {
    def propertiesMap(properties: KafkaClusterProperties): Map[String, String] = parseProperties(properties)
  }
  type KafkaClusterProperties = KafkaClusterProperties.Type

  /** Client properties once parsed. */
  object Properties extends Subtype[Map[String, String]] with ExtendedSub[Map[String, String]] {
    val empty: Properties = wrap(Map.empty)
  }
  type Properties = Properties.Type

  /**
   * Refined types: build them with AmazonRegion.from or RegistryName.from, which reject empty
   * strings.
   */
  type AmazonRegion = String Refined NonEmpty
  object AmazonRegion extends RefinedTypeOps[AmazonRegion, String]

  type RegistryName = String Refined NonEmpty
  object RegistryName extends RefinedTypeOps[RegistryName, String]

  /**
   * Standard properties-file rules apply: lines starting with '#' or '!' are comments, a repeated
   * key keeps its last value, and empty text gives an empty map.
   */
  private[domain] def parseProperties(text: String): Map[String, String] = {
    val properties = new java.util.Properties()
    properties.load(new StringReader(text))
    properties.asScala.toMap
  }
}
