package io.alrelin.consumer.kafka

import io.alrelin.consumer.kafka.FilterResult.FilteringError
import io.alrelin.consumer.kafka.filter.MemoizedRecord
import zio.{IO, ZIO}

object FilterDSL {
  /** Decides whether a record is kept; fails when no decision could be made (a JavaScript filter threw). */
  final case class Filter(run: MemoizedRecord => IO[FilteringError, Boolean]) {
    def apply(record: MemoizedRecord): IO[FilteringError, Boolean] = run(record)
  }

  object Filter {
    val all: Filter = Filter(_ => ZIO.succeed(true))

    /** The right filter runs only on the records the left one keeps. */
    def and(left: Filter, right: Filter): Filter =
      Filter(record => left(record).flatMap(if (_) right(record) else ZIO.succeed(false)))
  }
}
