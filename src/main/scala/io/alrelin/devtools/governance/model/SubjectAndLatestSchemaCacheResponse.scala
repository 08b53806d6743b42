/*
 * Decodes a JSON cache response with the last index time, subject/latest-schema entries and a
 * total page count.
 */
package io.alrelin.devtools.governance.model

import io.circe.Decoder
import io.circe.derivation.{Configuration, ConfiguredDecoder}

import java.time.Instant

final case class SubjectAndLatestSchemaCacheResponse(lastIndexTime: Instant, schemas: List[SubjectAndLatestSchema], totalPage: Int)

object SubjectAndLatestSchemaCacheResponse {
  /**
   * The default configuration matches JSON keys to field names unchanged.
   */
  implicit val decoder: Decoder[SubjectAndLatestSchemaCacheResponse] = ConfiguredDecoder.derived(using Configuration.default)
}
