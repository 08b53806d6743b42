/*
 * Defines a closed set of filter operators and exposes them to Caliban GraphQL as both an output
 * type and an argument type. Nested sealed traits group the numeric and string operators so
 * callers can match on a family.
 */
package io.alrelin.devtools.api.gql.clusters

import caliban.schema.{ArgBuilder, Schema}
import Schema.auto._
import ArgBuilder.auto._
import enumeratum._

sealed trait Operator extends EnumEntry
object Operator extends Enum[Operator] {
  /**
   * Both implicits are lazy, so derivation runs on first use.
   */
  implicit lazy val schema: Schema[Any, Operator] = Schema.Auto.derived
  implicit lazy val argBuilder: ArgBuilder[Operator] = ArgBuilder.Auto.derived

  /**
   * These traits are not objects, so findValues leaves them out of values.
   */
  sealed trait NumericOperator extends Operator
  sealed trait StringOperator extends Operator
  case object NumericEquals extends NumericOperator
  case object NumericNotEquals extends NumericOperator
  case object NumericGreaterThan extends NumericOperator
  case object NumericGreaterThanOrEquals extends NumericOperator
  case object NumericLesserThan extends NumericOperator
  case object NumericLesserThanOrEquals extends NumericOperator
  case object NumericBetween extends NumericOperator
  case object NumericNotBetween extends NumericOperator

  case object StringEquals extends StringOperator
  case object StringNotEquals extends StringOperator
  case object StringIsEmpty extends StringOperator
  case object StringIsNotEmpty extends StringOperator
  case object StringContains extends StringOperator
  case object StringDoesNotContain extends StringOperator
  case object StringStartsWith extends StringOperator
  case object StringEndsWith extends StringOperator
  case object StringRegex extends StringOperator

  /**
   * These operators extend Operator directly, so a match on either family skips them.
   */
  case object AboveSize extends Operator
  case object BelowSize extends Operator
  case object IsNull extends Operator

  case object SchemaId extends Operator

  case object IsTrue extends Operator
  case object IsFalse extends Operator

  /**
   * The enumeratum macro gathers every case object here, in declaration order.
   */
  override def values = findValues

}
