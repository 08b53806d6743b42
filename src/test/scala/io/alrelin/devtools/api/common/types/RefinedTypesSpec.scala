/*
 * Tests the bounds of the refined types, both through make and through their GraphQL argument
 * builders. Also tests the numeric ordering of BytesLength.
 */
package io.alrelin.devtools.api.common.types

import caliban.Value.IntValue
import io.alrelin.devtools.api.common.types.consumer.BytesLength
import io.alrelin.devtools.api.common.types.primitives.{Natural, Percentage, PosInt, PositiveDuration}
import io.alrelin.devtools.api.common.types.producer.{ChunkSize, GenBytesLength, TimerDuration}
import io.alrelin.devtools.api.core.model.acl.{AclHost, AclPrincipalType}
import io.alrelin.libs.primitives.prelude.types.NonEmptyString
import zio.durationInt
import zio.test.*
import zio.test.junit.JUnitRunnableSpec

class RefinedTypesSpec extends JUnitRunnableSpec {
  def spec = suite("refined types")(
    test("numeric bounds: positives reject 0, naturals and -1 lengths accept their lower bound") {
      // BytesLength accepts -1 but not -2, ChunkSize accepts 10 but not 0 or 11, and Percentage
      // accepts 0 but not 1.5.
      assertTrue(
        PosInt.make(0).toEither.isLeft, PosInt.make(1).toEither.isRight,
        Natural.make(-1).toEither.isLeft, Natural.make(0).toEither.isRight,
        BytesLength.make(-2).toEither.isLeft, BytesLength.make(-1).toEither.isRight,
        ChunkSize.make(0).toEither.isLeft, ChunkSize.make(11).toEither.isLeft, ChunkSize.make(10).toEither.isRight,
        GenBytesLength.make(1000001).toEither.isLeft,
        Percentage.make(1.5f).toEither.isLeft, Percentage.make(0f).toEither.isRight
      )
    },
    test("durations: TimerDuration allows (0, 60s], PositiveDuration rejects zero") {
      // TimerDuration accepts 60 seconds but not 60001 ms, so its upper bound is inclusive, and
      // zero is rejected.
      assertTrue(
        TimerDuration.make(0.millis).toEither.isLeft, TimerDuration.make(60.seconds).toEither.isRight,
        TimerDuration.make(60001.millis).toEither.isLeft, PositiveDuration.make(0.millis).toEither.isLeft
      )
    },
    test("strings: empty names, empty hosts and principal types with ':' are rejected") {
      // AclPrincipalType rejects a value containing ':', such as User:x.
      assertTrue(
        NonEmptyString.make("").toEither.isLeft, NonEmptyString.make("a").toEither.isRight,
        AclHost.make("").toEither.isLeft, AclPrincipalType.make("User:x").toEither.isLeft
      )
    },
    test("GraphQL inputs go through the same checks, in milliseconds for durations") {
      // TimerDuration reads GraphQL integers as milliseconds: 1500 gives 1500 ms, and 0 is refused
      // just as make refuses it.
      assertTrue(
        PosInt.argBuilder.build(IntValue(0)).isLeft, PosInt.argBuilder.build(IntValue(3)) == Right(PosInt(3)),
        TimerDuration.argBuilder.build(IntValue(1500L)).map(_.toMillis) == Right(1500L),
        TimerDuration.argBuilder.build(IntValue(0L)).isLeft
      )
    },
    test("length orderings compare numerically") {
      // Sorted by value, -1 comes first: -1, 20, 300.
      val sorted = List(BytesLength(300), BytesLength(-1), BytesLength(20)).sorted(BytesLength.Ordering)
      assertTrue(sorted == List(BytesLength(-1), BytesLength(20), BytesLength(300)))
    }
  )
}
