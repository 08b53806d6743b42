/*
 * Names five ways to reset consumer group offsets as a closed set, deriving Caliban's schema and
 * argument decoder so GraphQL inputs map to these cases.
 */
package io.alrelin.devtools.api.gql.consumergroups

import caliban.schema.ArgBuilder.auto.*
import caliban.schema.Schema.auto.*
import caliban.schema.{ArgBuilder, Schema}

sealed trait OffsetResetSpecificationInputType
object OffsetResetSpecificationInputType {
  /**
   * Caliban renders a sealed trait of case objects as a GraphQL enum, one value per object name.
   */
  implicit lazy val schema: Schema[Any, OffsetResetSpecificationInputType] = Schema.Auto.derived
  implicit lazy val argBuilder: ArgBuilder[OffsetResetSpecificationInputType] = ArgBuilder.Auto.derived

  /**
   * These cases hold no data, so no offset, timestamp or shift amount travels with them.
   */
  case object ToEarliest extends OffsetResetSpecificationInputType

  case object ToLatest extends OffsetResetSpecificationInputType

  case object ToOffset extends OffsetResetSpecificationInputType

  case object ToTimestamp extends OffsetResetSpecificationInputType

  case object ShiftBy extends OffsetResetSpecificationInputType
}
