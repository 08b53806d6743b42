/*
 * Closed set of reset choices: either end, a given offset or timestamp, or a relative shift.
 */
package io.alrelin.devtools.api.core.model.consumergroup

import io.alrelin.devtools.api.common.types.cluster.Offset

/**
 * Being sealed, all cases live in this file, so the compiler can warn when a match misses one.
 */
sealed trait OffsetResetSpecification

object OffsetResetSpecification {
  case object ToEarliest                              extends OffsetResetSpecification
  case object ToLatest                                extends OffsetResetSpecification
  final case class ToOffset(offset: Offset)           extends OffsetResetSpecification
  final case class ToTimestamp(timestamp: Long)       extends OffsetResetSpecification
  final case class ShiftBy(n: Long)                   extends OffsetResetSpecification // +n or -n
}
