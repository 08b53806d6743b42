package io.alrelin.devtools.api.gql.clusters

import io.alrelin.consumer.kafka.filter.js.model.Predicate.JsScriptName
import zio.prelude.NonEmptySet

/**
 * Sealed, so every filter argument error is declared in this file. Extending RuntimeException lets
 * an error be thrown or used as a Throwable, with its message returned by getMessage.
 */
sealed abstract class FiltersArgsError(message: String)
    extends RuntimeException(message)

object FiltersArgsError {

  /** target must always be defined
    */
  case object MissingTarget
      extends FiltersArgsError(s"Target must be provided")

  /** operator must always be defined
    */
  case object MissingOperator
      extends FiltersArgsError("Operator must be provided")

  /** value must be defined for the given operator
    */
  final case class MissingValue(operator: Operator)
      extends FiltersArgsError(s"value must be provided for operator $operator")

  /** numericalValueA must be defined for the given operator
    */
  final case class MissingNumericalValueA(operator: Operator)
      extends FiltersArgsError(
        s"numericalValueA must be provided for operator $operator"
      )

  /** numericalValueB must be defined for Between and NotBetween
    */
  case object MissingNumericalValueB
      extends FiltersArgsError(
        s"numericalValueB must be provided for Between and NotBetween operators"
      )

  /** operator is not supported
    */
  final case class UnsupportedOperator(operator: Operator)
      extends FiltersArgsError(s"unsupported operator $operator")

  /** a malformed pattern was passed
    */
  final case class InvalidPattern(p: String)
      extends FiltersArgsError(s"Invalid pattern $p")

  /** subFilters must not be empty with a combinator
    */
  final case class EmptySubFilters(combinator: Combinator)
      extends FiltersArgsError(
        s"subFilters must be provided when using a combinator $combinator"
      )

  /** only subFilters may be populated with a combinator
    */
  case object UnnecessaryFields
      extends FiltersArgsError(
        s"When using a combinator, only subFilters must be populated"
      )

  /** values must not be negative
    */
  final case class NegativeValue(value: String)
      extends FiltersArgsError(s"$value must not be negative")

  /**
   * JS filters and structured filters must not both be given.
   */
  case object MixedFilters
      extends FiltersArgsError(
        "JS filters cannot be mixed with structured filters"
      )

  /**
   * At least one kind must be given, so together with MixedFilters exactly one kind is allowed.
   */
  case object MissingFilters
      extends FiltersArgsError(
        "Either JS filters or structured filters must be provided"
      )

  /**
   * A NonEmptySet means the message always names at least one filter. Each name is single-quoted
   * and joined with ", ", so names a and b give "'a', 'b'", in the set's iteration order.
   */
  final case class DuplicatedJsFilterNames(
      names: NonEmptySet[JsScriptName]
  ) extends FiltersArgsError(
        s"The following JS filter names: ${names
            .map(name => s"'$name'")
            .mkString(", ")} have been used more than once"
      )
}
