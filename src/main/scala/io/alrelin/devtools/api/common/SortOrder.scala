/*
 * Defines a two-value sort direction and derives the Caliban GraphQL schema and argument reader
 * that let it appear in API queries.
 */
package io.alrelin.devtools.api.common

import caliban.schema.{ArgBuilder, Schema}
import enumeratum.{Enum, EnumEntry}

/**
 * Lowercase makes each entryName lowercase, e.g. Ascending becomes "ascending", so enumeratum's
 * name lookups expect that form.
 */
sealed trait SortOrder extends EnumEntry with EnumEntry.Lowercase

object SortOrder extends Enum[SortOrder] {

  final case object Ascending extends SortOrder
  final case object Descending extends SortOrder

  /**
   * findValues gathers the case objects above in declaration order.
   */
  override def values: IndexedSeq[SortOrder] = findValues

  given schema: Schema[Any, SortOrder] = Schema.Auto.derived
  given argBuilder: ArgBuilder[SortOrder] = ArgBuilder.Auto.derived
}
