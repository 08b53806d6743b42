/*
 * Models a choice between two starting offsets, earliest or latest, and derives Caliban schema and
 * argument builders so GraphQL can use it.
 */
package io.alrelin.devtools.api.core.model.consumergroup

import caliban.schema.Schema
import caliban.schema.ArgBuilder

sealed trait OffsetCreationSpecification

object OffsetCreationSpecification {
  case object ToEarliest extends OffsetCreationSpecification
  case object ToLatest   extends OffsetCreationSpecification

  /**
   * With only case objects as cases, Caliban derives this sealed trait as a GraphQL enum.
   */
  implicit lazy val schema: Schema[Any, OffsetCreationSpecification]    = Schema.Auto.derived[OffsetCreationSpecification]
  implicit lazy val argBuilder: ArgBuilder[OffsetCreationSpecification] = ArgBuilder.Auto.derived[OffsetCreationSpecification]

}
