/*
 * Pairs a schema registry subject with the text, format and version of its latest schema, plus a
 * count, all decoded from JSON.
 */
package io.alrelin.devtools.governance.model

import io.circe.Decoder
import io.circe.derivation.{Configuration, ConfiguredDecoder}
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName
import io.alrelin.devtools.api.core.model.SchemaRegistryWithId.SchemaFormat

final case class SubjectAndLatestSchema(
    subject: SubjectName,
    latestType: SchemaFormat,
    schema: String,
    count: Int,
    latestVersion: Int
)

object SubjectAndLatestSchema {
  /**
   * The default configuration reads keys exactly as the field names are written.
   */
  implicit val decoder: Decoder[SubjectAndLatestSchema] =
    ConfiguredDecoder.derived[SubjectAndLatestSchema](using Configuration.default)
}
