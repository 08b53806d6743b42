/*
 * Defines a closed set of cleanup policies, each carried as a fixed string value, with circe JSON
 * codecs, a tapir schema and Caliban GraphQL schema and argument derivation.
 */
package io.alrelin.devtools.api.core.model

import caliban.schema.{ArgBuilder, Schema}
import caliban.schema.Schema.auto._
import enumeratum.values._
import sttp.tapir.codec.enumeratum._

sealed abstract class CleanupPolicy(override val value: String) extends StringEnumEntry

object CleanupPolicy extends StringEnum[CleanupPolicy] with StringCirceEnum[CleanupPolicy] {

  final case object Delete extends CleanupPolicy("delete")
  final case object Compact extends CleanupPolicy("compact")
  /**
   * The combined policy is a single comma-joined value, so only the exact string "compact,delete"
   * decodes to it.
   */
  final case object DeleteAndCompact extends CleanupPolicy("compact,delete")

  /**
   * findValues collects every case object declared here, so a newly added policy joins all codecs
   * automatically.
   */
  override def values: IndexedSeq[CleanupPolicy] = findValues

  given tapirSchema: sttp.tapir.Schema[CleanupPolicy] = schemaForStringEnumEntry
  given calibanSchema: Schema[Any, CleanupPolicy] = Schema.Auto.derived
  given argBuilder: ArgBuilder[CleanupPolicy] = ArgBuilder.Auto.derived

}
