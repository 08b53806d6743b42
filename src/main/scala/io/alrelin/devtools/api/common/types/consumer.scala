/*
 * Defines BytesLength, an Int subtype limited to values of at least -1, with an ordering and a
 * Caliban scalar schema.
 */
package io.alrelin.devtools.api.common.types

import caliban.schema.ArgBuilder.auto.{*, given}
import caliban.schema.Schema
import caliban.schema.Schema.auto.*
import zio.prelude.Subtype
import extensions.*
object consumer {

  type BytesLength = BytesLength.Type
  object BytesLength extends Subtype[Int] with ExtendedSub[Int] {
    override inline def assertion: zio.prelude.Assertion[Int] =
      // Values of -1 and above pass, so -1 and 0 are accepted and -2 is rejected.
      zio.prelude.Assertion.greaterThanOrEqualTo(-1)
    implicit val Ordering: Ordering[BytesLength] = (x: BytesLength, y: BytesLength) =>
      // BytesLength is a Subtype of Int, so values widen to Int for Integer.compare without
      // unwrapping.
      Integer.compare(x, y)
    /**
     * Each value is written out as a GraphQL integer under the scalar name BytesLength.
     */
    implicit lazy val schema: Schema[Any, BytesLength] = Schema.scalarSchema(
      "BytesLength",
      Some("BytesLength"),
      None,
      None,
      v => caliban.Value.IntValue.IntNumber(v)
    )
  }
}
