/*
 * Models a Kafka Connect endpoint attached to a cluster: its typed identifiers, how it
 * authenticates and any extra headers. It also builds the connection parameters for a client of
 * that endpoint, with server CAs supplied by the caller.
 */
package io.alrelin.core.domain.cluster

import eu.timepit.refined.api.Refined
import eu.timepit.refined.collection.NonEmpty
import io.alrelin.core.domain.clusters.values.{KafkaAccessCertPem, KafkaServerCaPem, parseProperties}
import io.alrelin.devtools.api.common.model.KafkaConnectConnectionParams
import io.alrelin.devtools.api.common.types.cluster.AccessKeyPem
import io.alrelin.devtools.api.common.types.extensions.{Extended, ExtendedSub}
import io.alrelin.libs.primitives.prelude.types.NonEmptyString
import zio.prelude.{Newtype, Subtype}

object KafkaConnectValues {
  object KafkaConnectId extends Newtype[java.util.UUID] with Extended[java.util.UUID]
  type KafkaConnectId = KafkaConnectId.Type

  object KafkaConnectSlug extends Subtype[String] with ExtendedSub[String]
  type KafkaConnectSlug = KafkaConnectSlug.Type

  object KafkaConnectUrl extends Subtype[String] with ExtendedSub[String]
  type KafkaConnectUrl = KafkaConnectUrl.Type

  /** Extra HTTP headers sent to Kafka Connect, as stored: `name: value` lines in properties-file form. */
  object KafkaConnectHeaders extends Subtype[String] with ExtendedSub[String] {
    /**
     * Parsed with java.util.Properties, which splits each line at its first unescaped '=', ':' or
     * whitespace. For example, "X-Team: core" gives X-Team -> core, and a repeated name keeps its
     * last value.
     */
    def headersMap(headers: KafkaConnectHeaders): Map[String, String] = parseProperties(headers)
  }
  type KafkaConnectHeaders = KafkaConnectHeaders.Type
}

import KafkaConnectValues.*

sealed trait KafkaConnectSecurity

object KafkaConnectSecurity {
  final case class KafkaConnectBasicAuth(username: NonEmptyString, password: String)             extends KafkaConnectSecurity
  final case class KafkaConnectBearerToken(token: NonEmptyString)                                 extends KafkaConnectSecurity
  final case class KafkaConnectSSLAuth(accessKey: AccessKeyPem, accessCert: KafkaAccessCertPem)  extends KafkaConnectSecurity
  case object KafkaConnectNoSecurity                                                              extends KafkaConnectSecurity
}

/**
 * The name must be non-empty at the type level, while slug and url carry no check.
 */
final case class KafkaConnectWithId(
    id: KafkaConnectId,
    slug: KafkaConnectSlug,
    name: String Refined NonEmpty,
    url: KafkaConnectUrl,
    security: KafkaConnectSecurity,
    headers: Option[KafkaConnectHeaders],
    ignoreUntrustedCertificate: Boolean
) {
  def toConnectionParams(serverCa: List[KafkaServerCaPem]): KafkaConnectConnectionParams =
    // Headers are passed on as stored text; headersMap is not applied here.
    KafkaConnectConnectionParams(url, security, headers, ignoreUntrustedCertificate, serverCa)
}
