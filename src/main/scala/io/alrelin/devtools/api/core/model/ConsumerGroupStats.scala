/*
 * Holds three counts, active, active unassigned and inactive, with a Caliban GraphQL schema
 * derived for the type.
 */
package io.alrelin.devtools.api.core.model

import caliban.schema.Schema.auto.*
import caliban.schema.*

final case class ConsumerGroupStats(
    active: Int,
    activeUnassigned: Int,
    inactive: Int
)

object ConsumerGroupStats {
  /**
   * Lazy, so the schema is derived once, on first use.
   */
  implicit lazy val schema: Schema[Any, ConsumerGroupStats] = Schema.gen[Any, ConsumerGroupStats]

  /**
   * Every count is zero.
   */
  val empty: ConsumerGroupStats = ConsumerGroupStats(active = 0, activeUnassigned = 0, inactive = 0)
}
