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

/** Caliban instances of the shared types, for `import CommonCalibanSchema.{*, given}`. */
object CommonCalibanSchema {
  export JsonObjectCaliban.*

  given clusterIdSchema: Schema[Any, ClusterId]   = Schema.uuidSchema.contramap(ClusterId.unwrap)
  given clusterIdArgBuilder: ArgBuilder[ClusterId] = ArgBuilder.uuid.map(ClusterId.wrap)

  /** Written as a number of milliseconds. */
  given durationSchema: Schema[Any, Duration] =
    Schema.scalarSchema("Duration", Some("Time period in milliseconds"), None, None, d => LongNumber(d.toMillis))

  given memeidUUIDSchema: Schema[Any, raltevik.UUID] = Schema.uuidSchema.contramap(_.asJava)
  given memeidUUIDBuildArg: ArgBuilder[raltevik.UUID] = ArgBuilder.uuid.map(memeid.UUID.fromUUID)

  given zoneIdSchema: Schema[Any, ZoneId] = Schema.stringSchema.contramap(_.getId)
  given zoneIdArgBuilder: ArgBuilder[ZoneId] =
    ArgBuilder.string.flatMap(s => Try(ZoneId.of(s)).toEither.left.map(e => ExecutionError(e.getMessage)))

  given nonEmptyStringRefinedSchema: Schema[Any, String Refined NonEmpty] = Schema.stringSchema.contramap(_.value)
  given nonEmptyStringRefinedArgBuilder: ArgBuilder[String Refined NonEmpty] =
    ArgBuilder.string.flatMap(s => refineV[NonEmpty](s).left.map(ExecutionError(_)))

  given nonEmptyListSchema[R, A](using schema: Schema[R, A]): Schema[R, NonEmptyList[A]] =
    Schema.listSchema[R, A].contramap(_.toList)
  given nonEmptyListArgBuilder[A](using builder: ArgBuilder[A]): ArgBuilder[NonEmptyList[A]] =
    ArgBuilder.list[A].flatMap(l => NonEmptyList.fromIterableOption(l).toRight(ExecutionError("Expected a non-empty list")))

  given nonEmptySetSchema[R, A](using schema: Schema[R, A]): Schema[R, NonEmptySet[A]] =
    Schema.setSchema[R, A].contramap(_.toSet)
  given nonEmptySetArgBuilder[A](using builder: ArgBuilder[A]): ArgBuilder[NonEmptySet[A]] =
    ArgBuilder.set[A].flatMap(s => NonEmptySet.fromSetOption(s).toRight(ExecutionError("Expected a non-empty set")))

  given pageRequestSchema: Schema[Any, PageRequest]     = Schema.gen
  given pageRequestArgBuilder: ArgBuilder[PageRequest] = ArgBuilder.gen
}
