/*
 * Pairs a JSON path with the scalar kind found there (string, boolean, number or null) and derives
 * Caliban GraphQL schemas so leaves can be returned by the API.
 */
package io.alrelin.devtools.api.core.service

import caliban.schema.Schema
import caliban.schema.Schema.auto.*
import io.alrelin.devtools.api.core.service.Leaf.LeafType

final case class Leaf(jsonPath: String, `type`: LeafType)
object Leaf {
  sealed trait LeafType
  object LeafType {
    /**
     * Caliban derives a sealed trait whose cases are all case objects as a GraphQL enum.
     */
    implicit lazy val schema: Schema[Any, LeafType] = Schema.gen

    case object String extends LeafType
    case object Boolean extends LeafType
    case object Number extends LeafType
    case object Null extends LeafType
  }

  given schema: Schema[Any, Leaf] = Schema.gen
}
