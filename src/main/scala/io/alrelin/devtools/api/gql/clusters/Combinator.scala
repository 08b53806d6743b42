/*
 * Defines the two-value And/Or enumeration with enumeratum, plus Caliban schema and
 * argument-builder instances so GraphQL can output it and accept it as input.
 */
package io.alrelin.devtools.api.gql.clusters

import caliban.schema.Schema.auto._
import caliban.schema.ArgBuilder.auto._
import caliban.schema.Schema
import caliban.schema.ArgBuilder
import enumeratum._

sealed trait Combinator extends EnumEntry
object Combinator extends Enum[Combinator] {
  case object And extends Combinator
  case object Or extends Combinator

  /**
   * findValues collects the case objects declared here, in declaration order, so a new case object
   * joins values automatically.
   */
  override def values: IndexedSeq[Combinator] = findValues

  implicit lazy val schema: Schema[Any, Combinator] = Schema.Auto.derived
  implicit lazy val argBuilder: ArgBuilder[Combinator] = ArgBuilder.Auto.derived
}
