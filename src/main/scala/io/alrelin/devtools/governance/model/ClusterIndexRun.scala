/*
 * Models one cluster's indexing record (last attempt time, last successful time, optional error
 * message) and supplies a derived GraphQL schema and JSON decoder for it.
 */
package io.alrelin.devtools.governance.model

import caliban.schema.Schema
import io.circe.Decoder
import io.circe.derivation._
import io.alrelin.core.domain.clusters.values.ClusterName

import java.time.Instant

final case class ClusterIndexRun(
    cluster: ClusterName,
    lastRunAt: Instant,
    lastSuccessRunAt: Option[Instant],
    errorMessage: Option[String]
)

object ClusterIndexRun {
  implicit lazy val schema: Schema[Any, ClusterIndexRun] = Schema.gen
  /**
   * The default configuration keeps the Scala field names unchanged as JSON keys.
   */
  implicit val decoder: Decoder[ClusterIndexRun] = ConfiguredDecoder.derived[ClusterIndexRun](using Configuration.default)
}
