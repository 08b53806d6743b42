/*
 * Defines Seconds, a non-negative Long subtype that GraphQL sees as a scalar named "Seconds" and
 * that converts to a ZIO Duration.
 */
package io.alrelin.devtools.api

import caliban.Value.IntValue
import caliban.schema.Schema
import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.Duration
import zio.durationLong
import zio.prelude.Assertion.greaterThanOrEqualTo
import zio.prelude.Subtype

object types {
  type Seconds = Seconds.Type
  object Seconds extends Subtype[Long] with ExtendedSub[Long] {
    override inline def assertion = greaterThanOrEqualTo(0L)

    implicit lazy val schema: Schema[Any, Seconds] =
      // Sent as an IntValue of the underlying Long, so 90 seconds is written as 90.
      Schema.scalarSchema[Seconds]("Seconds", Some("number of seconds"), None, None, v => IntValue(unwrap(v)))

    implicit class SecondsOps(private val self: Seconds) extends AnyVal {
      def toDuration: Duration = unwrap(self).seconds
    }
  }

}
