/*
 * Defines bounded numeric types for producer settings, each a zio-prelude Subtype whose assertion
 * sets the range a value must satisfy to be built. TimerDuration also maps to a GraphQL scalar:
 * input arrives as a long of milliseconds and is checked, and output is written back as
 * milliseconds.
 */
package io.alrelin.devtools.api.common.types

import caliban.CalibanError.ExecutionError
import caliban.Value.IntValue.LongNumber
import caliban.schema.{ArgBuilder, Schema}
import extensions.ExtendedSub
import zio.prelude.{Assertion, Subtype}
import zio.{Duration, durationInt, durationLong, durationOrdering}

object producer {
  object TimerDuration extends Subtype[Duration] with ExtendedSub[Duration] {
    override def assertion: Assertion[Duration] =
      Assertion.greaterThan(Duration.Zero) &&
        Assertion.lessThanOrEqualTo(60.seconds)

    /**
     * Input 1500 becomes 1.5 seconds and passes, while 0 or 60001 fails the assertion and turns
     * into an ExecutionError naming the input.
     */
    implicit lazy val argBuilder: ArgBuilder[TimerDuration] = ArgBuilder.long.flatMap { v =>
      TimerDuration.make(v.millis).toEitherWith(_ => ExecutionError(s"Can't build a TimerDuration from input $v"))
    }

    implicit lazy val schema: Schema[Any, TimerDuration] = Schema
      .scalarSchema[TimerDuration](
        "TimerDuration",
        Some("Time Period in milliseconds. Can't be inferior or equals to zero, nor be greater than 600 seconds"),
        None,
        None,
        d => LongNumber(d.toMillis)
      )

  }
  type TimerDuration = TimerDuration.Type

  object ChunkSize extends Subtype[Int] with ExtendedSub[Int] {
    override inline def assertion: Assertion[Int] =
      // Both bounds are inclusive, so 1 and 10 are accepted.
      Assertion.greaterThanOrEqualTo(1) &&
        Assertion.lessThanOrEqualTo(10)
  }
  type ChunkSize = ChunkSize.Type

  object GenStringLength extends Subtype[Int] with ExtendedSub[Int] {
    override inline def assertion: Assertion[Int] =
      Assertion.greaterThanOrEqualTo(0) &&
        Assertion.lessThanOrEqualTo(250000)

    /**
     * Compares the underlying Int values, so lengths sort numerically.
     */
    implicit val Ordering: Ordering[GenStringLength] = (x: GenStringLength, y: GenStringLength) =>
      Integer.compare(x.toInt, y.toInt)
  }
  type GenStringLength = GenStringLength.Type

  object GenBytesLength extends Subtype[Int] with ExtendedSub[Int] {
    override inline def assertion: Assertion[Int] =
      Assertion.greaterThanOrEqualTo(0) &&
        Assertion.lessThanOrEqualTo(1000000)

    implicit val Ordering: Ordering[GenBytesLength] = (x: GenBytesLength, y: GenBytesLength) =>
      Integer.compare(x.toInt, y.toInt)

  }
  type GenBytesLength = GenBytesLength.Type

}
