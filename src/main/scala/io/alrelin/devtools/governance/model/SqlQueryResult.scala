/*
 * Carries a query result as column names, rows of string cells and cluster index runs, for GraphQL
 * output and JSON input.
 */
package io.alrelin.devtools.governance.model

import caliban.schema.Schema
import io.circe.Decoder
import io.circe.derivation.{Configuration, ConfiguredDecoder}

final case class SqlQueryResult(
    columns: List[String],
    rows: Vector[Vector[String]],
    clusterIndices: List[ClusterIndexRun]
)

object SqlQueryResult {
  implicit lazy val schema: Schema[Any, SqlQueryResult] = Schema.gen
  /**
   * The default configuration applies no key renaming, so JSON keys must match these field names
   * exactly.
   */
  implicit val decoder: Decoder[SqlQueryResult] = ConfiguredDecoder.derived[SqlQueryResult](using Configuration.default)
}
