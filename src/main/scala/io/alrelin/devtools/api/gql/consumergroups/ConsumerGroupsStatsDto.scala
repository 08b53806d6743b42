/*
 * A record of consumer group counts by state, usable as Caliban GraphQL output and input, with an
 * all-zero starting value.
 */
package io.alrelin.devtools.api.gql.consumergroups

import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.devtools.api.common.types.primitives.Natural

final case class ConsumerGroupsStatsDto(active: Natural, empty: Natural, rebalancing: Natural, dead: Natural, unknown: Natural)
    derives Schema.SemiAuto, ArgBuilder

object ConsumerGroupsStatsDto:
  /**
   * Every count starts at Natural.zero; this value is distinct from the record's own field named
   * empty.
   */
  val empty: ConsumerGroupsStatsDto = ConsumerGroupsStatsDto(
    active = Natural.zero,
    empty = Natural.zero,
    rebalancing = Natural.zero,
    dead = Natural.zero,
    unknown = Natural.zero
  )
