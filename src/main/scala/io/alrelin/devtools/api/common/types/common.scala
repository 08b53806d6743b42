/*
 * Server settings as zio-prelude subtypes. The port must fall in the inclusive range 0 to 65535,
 * and the GraphQL introspection flag accepts either Boolean.
 */
package io.alrelin.devtools.api.common.types

import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.{Assertion, Subtype}

object common {
  object Port extends Subtype[Int] with ExtendedSub[Int] {
    override inline def assertion: Assertion[Int] = Assertion.between(0, 65535)
  }
  type Port = Port.Type

  /** Whether the GraphQL schema may be queried. */
  object EnableGraphQLIntrospection extends Subtype[Boolean] with ExtendedSub[Boolean]
  type EnableGraphQLIntrospection = EnableGraphQLIntrospection.Type
}
