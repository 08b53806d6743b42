/*
 * Connection settings for a ksqlDB server, copied from a `KsqlDBWithId`.
 */
package io.alrelin.devtools.api.common.model

import io.alrelin.core.domain.cluster.{KsqlDB, KsqlDBSecurity, KsqlDBWithId}

final case class KsqlDBConnectionParams(url: KsqlDB.KsqlDBUrl, security: KsqlDBSecurity, ignoreUntrustedCertificate: Boolean)

object KsqlDBConnectionParams {
  /**
   * The id is dropped, so two ksqlDBs with the same URL, security and flag give equal params.
   */
  def toParams(ksqlDB: KsqlDBWithId): KsqlDBConnectionParams =
    KsqlDBConnectionParams(ksqlDB.url, ksqlDB.security, ksqlDB.ignoreUntrustedCertificate)
}
