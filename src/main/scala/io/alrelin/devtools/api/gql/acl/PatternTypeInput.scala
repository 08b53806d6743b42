/*
 * Declares two pattern kinds that Caliban exposes as a GraphQL enum and decodes from query
 * arguments.
 */
package io.alrelin.devtools.api.gql.acl

import caliban.schema.{ArgBuilder, Schema}

sealed trait PatternTypeInput

object PatternTypeInput {
  case object Literal extends PatternTypeInput
  case object Prefixed extends PatternTypeInput

  implicit lazy val schema: Schema[Any, PatternTypeInput]         = Schema.Auto.derived
  /**
   * Maps an incoming enum value, such as Prefixed, to its case object.
   */
  implicit lazy val argBuilder: ArgBuilder[PatternTypeInput]      = ArgBuilder.Auto.derived
}
