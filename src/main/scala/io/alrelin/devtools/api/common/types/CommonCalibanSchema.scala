/*
 * Caliban schemas and argument builders for shared types. Each schema renders the value as an
 * existing scalar or collection, and each builder reads it back, failing with `ExecutionError` on
 * input that has no valid value. They are implicit lazy vals or defs, so importing the object
 * brings them in.
 */
package io.alrelin.devtools.api.common.types

import caliban.CalibanError.ExecutionError
import caliban.Value.IntValue.LongNumber
import caliban.schema.{ArgBuilder, Schema}
import eu.timepit.refined.api.Refined
import eu.timepit.refined.collection.NonEmpty
import eu.timepit.refined.refineV
import io.alrelin.common.utils.PageRequest
import io.alrelin.core.domain.clusters.values.ClusterId
import zio.Duration
import zio.prelude.{NonEmptyList, NonEmptySet}

import java.time.ZoneId
import scala.util.Try

/** Caliban instances of the shared types; implicits, so that `import CommonCalibanSchema._` brings them. */
object CommonCalibanSchema {
  export JsonObjectCaliban.*

  /**
   * A `ClusterId` travels as a UUID scalar, unwrapped on output and wrapped on input.
   */
  implicit lazy val clusterIdSchema: Schema[Any, ClusterId]   = Schema.uuidSchema.contramap(ClusterId.unwrap)
  implicit lazy val clusterIdArgBuilder: ArgBuilder[ClusterId] = ArgBuilder.uuid.map(ClusterId.wrap)

  /** Written as a number of milliseconds. */
  implicit lazy val durationSchema: Schema[Any, Duration] =
    // 1.5 seconds is written as 1500. `toMillis` drops anything below a millisecond.
    Schema.scalarSchema("Duration", Some("Time period in milliseconds"), None, None, d => LongNumber(d.toMillis))
  implicit lazy val durationArgBuilder: ArgBuilder[Duration] = ArgBuilder.long.map(Duration.fromMillis)

  implicit lazy val memeidUUIDSchema: Schema[Any, memeid4s.UUID] = Schema.uuidSchema.contramap(_.asJava)
  implicit lazy val memeidUUIDBuildArg: ArgBuilder[memeid4s.UUID] = ArgBuilder.uuid.map(memeid.UUID.fromUUID)

  implicit lazy val zoneIdSchema: Schema[Any, ZoneId] = Schema.stringSchema.contramap(_.getId)
  implicit lazy val zoneIdArgBuilder: ArgBuilder[ZoneId] =
    // A zone such as "Mars/Base" makes `ZoneId.of` throw, and the exception message becomes the
    // `ExecutionError`.
    ArgBuilder.string.flatMap(s => Try(ZoneId.of(s)).toEither.left.map(e => ExecutionError(e.getMessage)))

  implicit lazy val nonEmptyStringRefinedSchema: Schema[Any, String Refined NonEmpty] = Schema.stringSchema.contramap(_.value)
  implicit lazy val nonEmptyStringRefinedArgBuilder: ArgBuilder[String Refined NonEmpty] =
    // The empty string is rejected with refined's message.
    ArgBuilder.string.flatMap(s => refineV[NonEmpty](s).left.map(ExecutionError(_)))

  implicit def nonEmptyListSchema[R, A](implicit schema: Schema[R, A]): Schema[R, NonEmptyList[A]] =
    Schema.listSchema[R, A].contramap(_.toList)
  implicit def nonEmptyListArgBuilder[A](implicit builder: ArgBuilder[A]): ArgBuilder[NonEmptyList[A]] =
    // An empty GraphQL list is rejected.
    ArgBuilder.list[A].flatMap(l => NonEmptyList.fromIterableOption(l).toRight(ExecutionError("Expected a non-empty list")))

  implicit def nonEmptySetSchema[R, A](implicit schema: Schema[R, A]): Schema[R, NonEmptySet[A]] =
    Schema.setSchema[R, A].contramap(_.toSet)
  implicit def nonEmptySetArgBuilder[A](implicit builder: ArgBuilder[A]): ArgBuilder[NonEmptySet[A]] =
    // Duplicates collapse into the set first, and an empty set is rejected.
    ArgBuilder.set[A].flatMap(s => NonEmptySet.fromSetOption(s).toRight(ExecutionError("Expected a non-empty set")))

  implicit lazy val byteSchema: Schema[Any, Byte] = Schema.intSchema.contramap(_.toInt)
  implicit lazy val byteArgBuilder: ArgBuilder[Byte] =
    // Bytes travel as Int, so 127 is accepted and 200 is rejected.
    ArgBuilder.int.flatMap(i => Either.cond(i.isValidByte, i.toByte, ExecutionError(s"$i is not a byte (-128 to 127)")))

  /**
   * Both are derived from `PageRequest`'s fields.
   */
  implicit lazy val pageRequestSchema: Schema[Any, PageRequest]     = Schema.gen
  implicit lazy val pageRequestArgBuilder: ArgBuilder[PageRequest] = ArgBuilder.gen
}
