/*
 * Turns the GraphQL filter arguments into the core consumer filter model, returning a typed
 * FiltersArgsError instead of throwing on bad input. toCore picks a path from which of the two
 * fields are set. Named JS scripts get a duplicate-name check before JsScripts.make builds them.
 * Structured filters recurse through And/Or nodes down to leaves, and toFilter hands each leaf to
 * the string, numeric or JSON-path builder. Every step returns an Either and is chained with map,
 * flatMap or mapN.
 */
package io.alrelin.devtools.api.gql.clusters

import caliban.schema.Annotations.GQLDescription
import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.consumer.kafka.filter.FilterTarget.Filter.JsonFilter.{JsonFormatFilter, JsonPath}
import io.alrelin.consumer.kafka.filter.FilterTarget.Filter.StringFilter
import io.alrelin.consumer.kafka.filter.js.model.Predicate.{JsScriptName, JsScripts}
import io.alrelin.consumer.kafka.filter.FilterTarget
import io.alrelin.devtools.api.common.types.primitives.Natural
import io.alrelin.devtools.api.core.model.consumer.ConsumeFilter
import zio.prelude.*

import scala.collection.immutable.SeqMap

@GQLDescription(
  """
    |A filter can either be structured (see StructuredFilterArgs for more details), or some js scripts or a combinaison
    |of both (merged with an AND).
    |The given JS scripts must be valid JavaScript function body returning a boolean.
    |JS scripts are named so we can in case of syntax error tell which scripts are invalid.
    |An object 'record' will be accessible and will refer to the message to test.
    |
    |the record have the following fields:
    |  - key: either null, a string, a number, or an object if it is valid json
    |  - value: either null, a string, a number, or an object if it is valid json
    |  - headers: an object with the following mapping
    |    - key -> string if the header is unique
    |    - key -> [string1, string2] otherwise
    |  - serializedKeySize: size of the key
    |  - serializedKeyValue: size of the value
    |  - keySchemaId: schemaId of the key if it is a message with a schema registry id
    |  - valueSchemaId: schemaId of the value if it is a message with a schema registry id
    |
    |Example:
    |  record.key > 42 && record.value.category === "movie" && record.headers["security.protocol"] === "SSL" || record.valueSchemaId === 1
    |
    |Jsonata is also supported to create more powerful predicates.
    |Example:
    |  jsonata("$$sum(books.price)").evaluate(record.value) === 42
    |
    |Special functions have been written to make things easier.
    |On strings:
    |  - isEmpty(). Ex: record.value.isEmpty()
    |  - isBlank(). Ex: record.value.isBlank()
    |
    |On numbers:
    |  - between(min, max, inclusive). Inclusive is an optional boolean. Ex: record.value.between(1, 100)
    |
    |On objects:
    |  - includesValue(arg). Arg is either a string or a predicate (function string => boolean). Ex: record.value.includesValue("test")
    |  - includesKey(arg). Arg is either a string or a predicate (function string => boolean). Ex: record.value.includesKey("test")
    |
    |""".stripMargin
)
/**
 * Both fields are optional, but toCore needs a structured filter or at least one script; an empty
 * script list counts as absent.
 */
final case class FilterArgs(
    structured: Option[StructuredFilterArgs],
    jsScripts: Option[List[PredicateJsScriptArgs]]
) derives Schema.SemiAuto, ArgBuilder

object FilterArgs {

  /**
   * Picks one of four shapes: scripts only, structured plus scripts, structured only, or neither.
   * For example, structured = None with jsScripts = Some(Nil) falls to the last case and yields
   * MissingFilters.
   */
  def toCore(filterArgs: FilterArgs): FiltersArgsError Either ConsumeFilter = filterArgs match {
    case FilterArgs(None, Some(head :: tail)) =>
      toPredicateJsScriptsArgs(NonEmptyList(head, tail: _*))
        .map(ConsumeFilter.JSFilter.apply)

    // Scripts are validated before the structured part, so when both are invalid the script error
    // is the one returned.
    case FilterArgs(Some(structuredFilterArgs), Some(head :: tail)) =>
      for {
        jsFilter <- toPredicateJsScriptsArgs(NonEmptyList(head, tail: _*))
        filter   <- toStructuredFilter(structuredFilterArgs)
      } yield ConsumeFilter.StructuredAndThenJSFilter(filter, jsFilter)

    case FilterArgs(Some(structuredFilterArgs), None | Some(Nil)) =>
      toStructuredFilter(structuredFilterArgs)
        .map(ConsumeFilter.StructuredFilter.apply)

    case FilterArgs(None, None | Some(Nil)) => Left(FiltersArgsError.MissingFilters)
  }
  /**
   * Duplicate names are rejected before the map is built, because SeqMap keeps one entry per key
   * and would otherwise silently drop a script.
   */
  private def toPredicateJsScriptsArgs(args: NonEmptyList[PredicateJsScriptArgs]): FiltersArgsError Either JsScripts = {

    def buildingPredicateJsScripsIffNoDuplicatedName(): Either[FiltersArgsError, JsScripts] = {
      val jsScripts =
        // SeqMap keeps the scripts in the order they were given.
        SeqMap.from(NonEmptyList.toCons(args.map(a => a.name -> a.script)))

      JsScripts
        .make(jsScripts)
        .toEither
        .left
        .map(_ => FiltersArgsError.MissingFilters)
    }

    // Counts how often each name occurs and keeps those seen more than once; names a, b, a give
    // the set {a}, and all-distinct names give None.
    def getDuplicatedScriptName(): Option[NonEmptySet[JsScriptName]] = {
      NonEmptySet.fromIterableOption(
        NonEmptyList.toCons(args)
          .groupMapReduce(_.name)(_ => 1)(_ + _)
          .filter(_._2 > 1)
          .keys
      )
    }

    // With no duplicates the scripts are built; otherwise every duplicated name is returned in one
    // DuplicatedJsFilterNames error.
    getDuplicatedScriptName().fold(
      buildingPredicateJsScripsIffNoDuplicatedName()
    )(duplicatedScriptName => Left(FiltersArgsError.DuplicatedJsFilterNames(duplicatedScriptName)))
  }

  /**
   * A node is either a combinator, which needs sub-filters and no leaf fields, or a leaf, which
   * needs a target and an operator. The case order decides which error wins when several fields
   * are wrong.
   */
  def toStructuredFilter(filterArgs: StructuredFilterArgs): FiltersArgsError Either FilterTarget = {
    filterArgs match {
      // head :: tail guarantees at least one sub-filter, and each one is converted by the same
      // method recursively.
      case StructuredFilterArgs(Some(Combinator.And), head :: tail, None, None, None, None, None, None) =>
        (toStructuredFilter(head), tail.forEach(toStructuredFilter)).mapN(FilterTarget.AllOf.apply)
      case StructuredFilterArgs(Some(Combinator.Or), head :: tail, None, None, None, None, None, None) =>
        (toStructuredFilter(head), tail.forEach(toStructuredFilter)).mapN(FilterTarget.OneOf.apply)
      // Reached when the sub-filter list is empty, or when the combinator is neither And nor Or,
      // while all leaf fields are unset.
      case StructuredFilterArgs(Some(wrongCombinator), _, None, None, None, None, None, None)           =>
        Left(FiltersArgsError.EmptySubFilters(wrongCombinator))
      // A combinator with any leaf field set, such as a target or a value, is rejected whatever
      // its sub-filters are.
      case StructuredFilterArgs(Some(_), _, _, _, _, _, _, _)                                           =>
        Left(FiltersArgsError.UnnecessaryFields)
      // For leaves the sub-filter list is ignored; Key and Value targets accept the full operator
      // set through toFilter, including JSON paths.
      case StructuredFilterArgs(None, _, Some(Target.Key), Some(operator), value, numericalValueA, numericalValueB, jsonPath) =>
        toFilter(value, numericalValueA, numericalValueB, operator, jsonPath).map(FilterTarget.Key.apply)
      case StructuredFilterArgs(
            None,
            _,
            Some(Target.Value),
            Some(operator),
            value,
            numericalValueA,
            numericalValueB,
            jsonPath
          ) => toFilter(value, numericalValueA, numericalValueB, operator, jsonPath).map(FilterTarget.Value.apply)
      // Header targets accept only string operators; the numerical values and jsonPath are ignored
      // here instead of rejected.
      case StructuredFilterArgs(
            None,
            _,
            Some(Target.HeaderKey),
            Some(operator: Operator.StringOperator),
            value,
            _,
            _,
            _
          ) => toStringFilter(value, operator).map(FilterTarget.HeaderKey.apply)
      case StructuredFilterArgs(
            None,
            _,
            Some(Target.HeaderValue),
            Some(operator: Operator.StringOperator),
            value,
            _,
            _,
            _
          ) => toStringFilter(value, operator).map(FilterTarget.HeaderValue.apply)
      // Catches header targets whose operator is not a string operator, for example a numeric
      // comparison.
      case StructuredFilterArgs(None, _, Some(Target.HeaderKey | Target.HeaderValue), Some(operator), _, _, _, _) =>
        Left(FiltersArgsError.UnsupportedOperator(operator))
      // A leaf with no target fails here before the operator is checked.
      case StructuredFilterArgs(None, _, None, _, _, _, _, _)                                           =>
        Left(FiltersArgsError.MissingTarget)
      // Target given but operator absent.
      case StructuredFilterArgs(None, _, Some(_), None, _, _, _, _)                                     =>
        Left(FiltersArgsError.MissingOperator)
    }
  }

  /**
   * A jsonPath sends every operator to toJsonFilter, so IsNull, the size bounds and SchemaId mean
   * the whole payload only when no path is given.
   */
  private def toFilter(
      value: Option[String],
      numericalValueA: Option[BigDecimal],
      numericalValueB: Option[BigDecimal],
      operator: Operator,
      jsonPath: Option[String]
  ): FiltersArgsError Either FilterTarget.Filter = {
    (operator, numericalValueA, jsonPath) match {
      case (Operator.IsNull, _, None)             => Right(FilterTarget.Filter.IsNull)
      case (Operator.BelowSize, Some(size), None) =>
        // intValue drops the fractional part, so 10.7 becomes a bound of 10. A value that
        // Natural.make rejects becomes NegativeValue("size").
        Natural.make(size.intValue()).map(FilterTarget.Filter.BelowSize.apply).toEitherWith { _ =>
          FiltersArgsError.NegativeValue("size")
        }
      case (Operator.AboveSize, Some(size), None) =>
        Natural.make(size.intValue()).map(FilterTarget.Filter.AboveSize.apply).toEitherWith { _ =>
          FiltersArgsError.NegativeValue("size")
        }
      case (Operator.SchemaId, Some(schemaId), None) =>
        Natural.make(schemaId.intValue()).map(FilterTarget.Filter.SchemaId.apply).toEitherWith { _ =>
          FiltersArgsError.NegativeValue("schemaId")
        }
      // String operators read only value, and numeric operators read only the two numerical
      // values.
      case (stringOperator: Operator.StringOperator, _, None)   => toStringFilter(value, stringOperator)
      case (numericOperator: Operator.NumericOperator, _, None) =>
        toNumericFilter(numericalValueA, numericalValueB, numericOperator)
      // Reached by operators such as IsTrue or IsFalse, which have meaning only inside a JSON
      // path.
      case (unsupportedOperator, _, None)                       => Left(FiltersArgsError.UnsupportedOperator(unsupportedOperator))
      // A path takes priority over every operator-specific case above.
      case (_, _, Some(path))                                   =>
        toJsonFilter(value, numericalValueA, numericalValueB, operator, path)
    }
  }

  /**
   * IsEmpty and IsNotEmpty ignore value; every other operator needs it and reports MissingValue
   * naming the operator when it is absent.
   */
  private def toStringFilter(value: Option[String], operator: Operator.StringOperator): FiltersArgsError Either StringFilter =
    (value, operator) match {
      case (Some(value), Operator.StringEquals)          => Right(StringFilter.Equals(value))
      case (Some(value), Operator.StringNotEquals)       => Right(StringFilter.NotEquals(value))
      case (_, Operator.StringIsEmpty)                   => Right(StringFilter.IsEmpty)
      case (_, Operator.StringIsNotEmpty)                => Right(StringFilter.IsNotEmpty)
      case (Some(value), Operator.StringContains)        => Right(StringFilter.Contains(value))
      case (Some(value), Operator.StringDoesNotContain)  => Right(StringFilter.DoesNotContain(value))
      case (Some(value), Operator.StringStartsWith)      => Right(StringFilter.StartsWith(value))
      case (Some(value), Operator.StringEndsWith)        => Right(StringFilter.EndsWith(value))
      // The pattern is checked when the filter is built, so a pattern that Regex rejects returns
      // InvalidPattern carrying the text.
      case (Some(pattern), Operator.StringRegex)         =>
        StringFilter.Regex.apply(pattern).toEither.leftMap(_ => FiltersArgsError.InvalidPattern(pattern))
      // Only an absent value reaches this case, because empty-check operators already matched
      // whatever the value was.
      case (None, operator: Operator.StringOperator) =>
        Left(FiltersArgsError.MissingValue(operator))
    }

  /**
   * The second value matters only for Between and NotBetween and is ignored by the single-bound
   * comparisons.
   */
  private def toNumericFilter(
      numericalValueA: Option[BigDecimal],
      numericalValueB: Option[BigDecimal],
      operator: Operator.NumericOperator
  ): FiltersArgsError Either FilterTarget.Filter.NumericFilter = {
    import FilterTarget.Filter.NumericFilter
    (numericalValueA, numericalValueB, operator) match {
      case (Some(valueA), _, Operator.NumericEquals)              =>
        Right(NumericFilter.Equals(valueA))
      case (Some(valueA), _, Operator.NumericNotEquals)           =>
        Right(NumericFilter.NotEquals(valueA))
      case (Some(valueA), _, Operator.NumericGreaterThan)         =>
        Right(NumericFilter.GreaterThan(valueA))
      case (Some(valueA), _, Operator.NumericGreaterThanOrEquals) =>
        Right(NumericFilter.GreaterThanOrEquals(valueA))
      case (Some(valueA), _, Operator.NumericLesserThan)          =>
        Right(NumericFilter.LesserThan(valueA))
      case (Some(valueA), _, Operator.NumericLesserThanOrEquals)  =>
        Right(NumericFilter.LesserThanOrEquals(valueA))
      case (Some(valueA), Some(valueB), Operator.NumericBetween)  =>
        Right(NumericFilter.Between(valueA, valueB))
      case (Some(valueA), Some(valueB), Operator.NumericNotBetween)        =>
        Right(NumericFilter.NotBetween(valueA, valueB))
      // Ordered before the A check, so Between with neither value reports MissingNumericalValueB.
      // With A absent but B present the last case reports MissingNumericalValueA instead.
      case (_, None, Operator.NumericBetween | Operator.NumericNotBetween) =>
        Left(FiltersArgsError.MissingNumericalValueB)
      case (None, _, operator: Operator.NumericOperator) =>
        Left(FiltersArgsError.MissingNumericalValueA(operator))
    }
  }

  /**
   * Wraps the inner filter in JsonPath so it applies to the value found at that path. IsTrue and
   * IsFalse are accepted only here.
   */
  private def toJsonFilter(
      value: Option[String],
      numericalValueA: Option[BigDecimal],
      numericalValueB: Option[BigDecimal],
      operator: Operator,
      path: String
  ): FiltersArgsError Either FilterTarget.Filter.JsonFilter = {
    operator match {
      case Operator.IsNull                         => Right(JsonPath(path, JsonFormatFilter.IsNull))
      case stringOperator: Operator.StringOperator =>
        toStringFilter(value, stringOperator).map(JsonFormatFilter.StringJsonFilter.apply).map(JsonPath(path, _))
      case numericOperator: Operator.NumericOperator =>
        toNumericFilter(numericalValueA, numericalValueB, numericOperator)
          .map(JsonFormatFilter.NumericJsonFilter.apply)
          .map(JsonPath(path, _))
      case Operator.IsTrue                         => Right(JsonPath(path, JsonFormatFilter.IsTrue))
      case Operator.IsFalse                        => Right(JsonPath(path, JsonFormatFilter.IsFalse))
      // Size and schema-id operators combined with a path end here as UnsupportedOperator.
      case unsupportedOperator                     => Left(FiltersArgsError.UnsupportedOperator(unsupportedOperator))
    }
  }
}
