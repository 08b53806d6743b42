/*
 * Models a ksqlDB endpoint attached to a cluster: its typed identifiers and the way a client
 * authenticates to it.
 */
package io.alrelin.core.domain.cluster

import eu.timepit.refined.api.{Refined, RefinedTypeOps}
import eu.timepit.refined.collection.NonEmpty
import io.alrelin.core.domain.clusters.values.KafkaAccessCertPem
import io.alrelin.devtools.api.common.types.cluster.AccessKeyPem
import io.alrelin.devtools.api.common.types.extensions.{Extended, ExtendedSub}
import io.alrelin.libs.primitives.prelude.types.NonEmptyString
import zio.prelude.{Newtype, Subtype}

object KsqlDB {
  object KsqlDBId extends Newtype[java.util.UUID] with Extended[java.util.UUID]
  type KsqlDBId = KsqlDBId.Type

  /**
   * Unlike the other string types here, the slug is a refined type: KsqlDBSlug.from rejects an
   * empty string, while name and url accept any string.
   */
  type KsqlDBSlug = String Refined NonEmpty
  object KsqlDBSlug extends RefinedTypeOps[KsqlDBSlug, String]

  object KsqlDBName extends Subtype[String] with ExtendedSub[String]
  type KsqlDBName = KsqlDBName.Type

  object KsqlDBUrl extends Subtype[String] with ExtendedSub[String]
  type KsqlDBUrl = KsqlDBUrl.Type
}

final case class KsqlDBWithId(
    id: KsqlDB.KsqlDBId,
    slug: KsqlDB.KsqlDBSlug,
    name: KsqlDB.KsqlDBName,
    url: KsqlDB.KsqlDBUrl,
    security: KsqlDBSecurity,
    ignoreUntrustedCertificate: Boolean
)

/**
 * One authentication mode per endpoint, with the same options as Kafka Connect; a password may be
 * empty, but a username or token may not.
 */
sealed trait KsqlDBSecurity

object KsqlDBSecurity {
  final case class KsqlDBBasicAuth(username: NonEmptyString, password: String)             extends KsqlDBSecurity
  final case class KsqlDBBearerToken(token: NonEmptyString)                                 extends KsqlDBSecurity
  final case class KsqlDBSSLAuth(accessKey: AccessKeyPem, accessCert: KafkaAccessCertPem)  extends KsqlDBSecurity
  case object KsqlDBNoSecurity                                                              extends KsqlDBSecurity
}
