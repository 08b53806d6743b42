/*
 * Defines the GraphQL input type for a recursive filter. Each node is either a combinator applied
 * to its `subFilters`, or a single test built from `target`, `operator`, the value fields and an
 * optional `jsonPath`. Caliban derives both the schema and the argument decoder, so incoming
 * GraphQL arguments decode straight into this case class. The rules in the description are
 * documentation only: nothing here enforces them.
 */
package io.alrelin.devtools.api.gql.clusters

import caliban.schema.Annotations.GQLDescription
import caliban.schema.{ArgBuilder, Schema}

// Caliban publishes this text as the type's description in the GraphQL schema. `stripMargin`
// strips everything up to and including each leading `|`, so the JSON examples keep their
// indentation.
@GQLDescription(
  """
    |If the `combinator` parameter is not set, then `target` and `operator` must be populated.
    |  - `target` is the targeted data (key, value or headers).
    |  - `operator` indicate which operation to apply to the data.
    |
    |If `operator` is set to `AboveSize` or `BelowSize` then, `numericValueA` must be populated. Example:
    |{
    |  "subFilters": [],
    |  "target": "Value",
    |  "operator": "AboveSize",
    |  "numericValueA": 42
    |}
    |
    |If `operator` is set to `IsNull` and the `jsonPath` field is not set then `value` must be null. Example:
    |{
    |  "subFilters": [],
    |  "target": "Value",
    |  "operator": "IsNull"
    |}
    |
    |If `operator` is a string operator (i.e. begins with "String") then `value` must be set. Example:
    |{
    |  "subFilters": [],
    |  "target": "Key",
    |  "operator": "StringContains",
    |  "value": "test"
    |}
    |
    |If `operator` is a numeric operator (i.e. begins with "Numeric") then `numericValueA` must be set along with `numericValueB` for `NumericBetween` and `NumericNotBetween` operators.
    |Example:
    |{
    |  "subFilters": [],
    |  "target": "Key",
    |  "operator": "NumericBetween",
    |  "numericValueA": 1.2,
    |  "numericValueB": 1000.9
    |}
    |Numeric operator can only be used with targets `Key` or `Value`.
    |
    |`jsonPath` refers to a json field path to apply the filter.
    |  If it is set, then `value`, `numericValueA`, `numericValueB` and `operator` refer to the filter to be applied  (as above) on the json field.
    |  Example:
    |{
    |  "subFilters": [],
    |  "target": "Key",
    |  "operator": "StringEquals",
    |  "value": "test",
    |  "jsonPath": ".a.b.c"
    |}
    |
    |If the `combinator` parameter is set, then the `subFilters` parameter is used to resolved the combined filters.
    |  All other fields must be unset.
    |  `subFilters` are filters themselves (recursive structure).
    |   Thus filters can be combined in any desired way.
    |Example:
    |{
    |  "combinator": "And",
    |  "subFilters": [
    |    {
    |      "subFilters": [],
    |      "target": "Value",
    |      "operator": "StringContains",
    |      "value": "test"
    |    }
    |  ]
    |}
    |""".stripMargin
)
/**
 * Every field except `subFilters` is optional, so any mix of fields decodes without error, and a
 * leaf carries an empty list. Deriving `Schema` and `ArgBuilder` needs instances for `Combinator`,
 * `Target` and `Operator`. `BigDecimal` keeps decimal inputs such as 1.2 exact.
 */
final case class StructuredFilterArgs(
    combinator: Option[Combinator],
    subFilters: List[StructuredFilterArgs],
    target: Option[Target],
    operator: Option[Operator],
    value: Option[String],
    numericValueA: Option[BigDecimal],
    numericValueB: Option[BigDecimal],
    jsonPath: Option[String]
) derives Schema.SemiAuto,
      ArgBuilder
