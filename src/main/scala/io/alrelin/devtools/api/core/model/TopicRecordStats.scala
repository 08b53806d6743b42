/*
 * Computes a topic's record counts from each partition's beginning and end offsets, and derives a
 * Caliban GraphQL schema for the result. The method from folds over the partitions, summing each
 * partition's span (end minus begin) and each end offset, then wraps both totals. If any partition
 * lacks an offset, both counts come back as None.
 */
package io.alrelin.devtools.api.core.model

import caliban.schema.Schema
import io.alrelin.devtools.api.common.model.TopicPartition
import io.alrelin.devtools.api.common.types.cluster.{BeginningOffsets, EndOffsets}
import io.alrelin.devtools.api.common.types.primitives.LongNatural
import zio.prelude.NonEmptyList

final case class TopicRecordStats(
    currentCount: Option[LongNatural],
    overallCount: Option[LongNatural]
)

object TopicRecordStats {
  implicit lazy val schema: Schema[Any, TopicRecordStats] = Schema.gen[Any, TopicRecordStats]

  /**
   * Returned when the fold yields None, so callers see unknown counts rather than zeros.
   */
  val empty: TopicRecordStats = TopicRecordStats(None, None)

  def from(
      topicPartitions: NonEmptyList[TopicPartition],
      beginningOffsets: BeginningOffsets,
      endOffsets: EndOffsets
  ): TopicRecordStats = {

    // Any partition with missing offsets or begin > end makes the whole result None
    val currentAndOverall: Option[(Long, Long)] = topicPartitions.foldLeft(Some((0L, 0L)): Option[(Long, Long)]) {
      (counts, topicPartition) =>
        counts.flatMap { case (current, overall) =>
          for {
            begin <- beginningOffsets.get(topicPartition)
            end   <- endOffsets.get(topicPartition)
            res <-
              if (begin > end) {
                None
              } else {
                // Example: partitions at 5..10 and 0..3 give current 5 + 3 = 8 and overall 10 + 3
                // = 13.
                val newCurrent = current + end - begin
                Some((newCurrent, overall + end))
              }
          } yield res
        }
    }
    currentAndOverall match {
      case Some((current, overall)) =>
        TopicRecordStats(Some(LongNatural.unsafe(current)), Some(LongNatural.unsafe(overall)))
      case None => empty
    }
  }
}
