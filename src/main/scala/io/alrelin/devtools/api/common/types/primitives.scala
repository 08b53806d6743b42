/*
 * Defines bounded numeric and duration types as zio-prelude subtypes whose assertions check the
 * range when a value is built with make, and gives some of them Caliban GraphQL scalar schemas and
 * argument builders. Each argument builder reads the raw int or long input and runs it through
 * make. A failed assertion becomes an execution error, so out-of-range arguments are rejected
 * before any resolver sees them. Each schema writes the underlying number back out unchanged.
 */
package io.alrelin.devtools.api.common.types

import caliban.schema.{ArgBuilder, Schema}
import caliban.{CalibanError, Value}
import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.{Assertion, Subtype}
import zio.{Duration, durationLong}

object primitives {

  object PosInt extends Subtype[Int] with ExtendedSub[Int] {
    override inline def assertion: Assertion[Int] = Assertion.greaterThan(0)

    val one: PosInt = wrap(1)

    implicit lazy val schema: Schema[Any, PosInt] = Schema.scalarSchema[PosInt](
      "PosInt",
      Some("Positive Int. Can't be inferior or equal to zero"),
      None,
      None,
      v => Value.IntValue.IntNumber(v)
    )
    /**
     * Example: input 0 fails greaterThan(0) and yields the error "Can't build a PosInt from input
     * 0", while input 3 succeeds.
     */
    implicit lazy val argBuilder: ArgBuilder[PosInt] = ArgBuilder.int.flatMap(v =>
      make(v)
        .toEitherWith(_ => CalibanError.ExecutionError(s"Can't build a PosInt from input $v"))
    )

  }

  type PosInt = PosInt.Type

  object Natural extends Subtype[Int] with ExtendedSub[Int] {
    override inline def assertion: Assertion[Int] = Assertion.greaterThanOrEqualTo(0)

    val zero: Natural = wrap(0)
    val one: Natural  = wrap(1)

    implicit class NaturalOps(private val self: Natural) extends AnyVal {
      /**
       * Built with wrap, so the sum is not checked against the assertion again.
       */
      def plus(nat: Natural): Natural = wrap(self + nat)
    }

    /**
     * A collection's size is never negative, so these overloads always meet the non-negative
     * assertion.
     */
    def fromCollectionSize(s: Seq[_]): Natural  = unsafe(s.length)
    def fromCollectionSize(s: Set[_]): Natural  = unsafe(s.size)
    def fromCollectionSize(s: Map[_, _]): Natural = unsafe(s.size)
  }

  type Natural = Natural.Type

  object LongNatural extends Subtype[Long] with ExtendedSub[Long] {
    override inline def assertion: Assertion[Long] = Assertion.greaterThanOrEqualTo(0L)

    def zero: LongNatural = wrap(0L)
  }

  type LongNatural = LongNatural.Type

  object PosLong extends Subtype[Long] with ExtendedSub[Long] {
    override inline def assertion: Assertion[Long] = Assertion.greaterThan(0L)

    implicit lazy val schema: Schema[Any, PosLong] = Schema.scalarSchema[PosLong](
      "PosLong",
      Some("Positive Long. Can't be inferior or equal to zero"),
      None,
      None,
      v => Value.IntValue.LongNumber(v)
    )
    /**
     * Same flow as PosInt, but reads a long, so values beyond the Int range are accepted.
     */
    implicit lazy val argBuilder: ArgBuilder[PosLong] = ArgBuilder.long.flatMap(v =>
      make(v)
        .toEitherWith(_ => CalibanError.ExecutionError(s"Can't build a PosLong from input $v"))
    )
  }

  type PosLong = PosLong.Type

  object PositiveDuration extends Subtype[Duration] with ExtendedSub[Duration] {
    override inline def assertion: Assertion[Duration] = Assertion.greaterThan(Duration.Zero)

    // input is read as a number of milliseconds
    implicit lazy val argBuilder: ArgBuilder[PositiveDuration] = ArgBuilder.long.flatMap(v =>
      make(v.millis)
        .toEitherWith(_ => CalibanError.ExecutionError(s"Can't build a PositiveDuration from input $v"))
    )

    /**
     * Output converts back with toMillis, so input 1500 is returned as 1500; any sub-millisecond
     * part of a duration is dropped.
     */
    implicit lazy val schema: Schema[Any, PositiveDuration] = Schema
      .scalarSchema[PositiveDuration](
        "PositiveDuration",
        Some("Time Period in milliseconds. Can't be inferior or equals to zero"),
        None,
        None,
        d => Value.IntValue.LongNumber(d.toMillis)
      )
  }

  type PositiveDuration = PositiveDuration.Type

  object Percentage extends Subtype[Float] with ExtendedSub[Float]:
    /**
     * Holds a fraction from 0 to 1, such as 0.25 for a quarter, not a value out of 100.
     */
    override inline def assertion: Assertion[Float] = Assertion.between(0f, 1f)

  type Percentage = Percentage.Type
}
