/*
 * Models where reading should start as a closed set of choices and converts each one into the
 * consumer library's start position. Relative choices are resolved against a caller-supplied
 * instant, so one input and one now always give the same timestamp.
 */
package io.alrelin.devtools.api.core.model

import io.alrelin.consumer.kafka.{ConsumeFrom => LibConsumeFrom}
import io.alrelin.devtools.api.common.types.cluster.{ConsumerGroupName, Offset}
import io.alrelin.devtools.api.common.types.primitives.PosLong

import java.time.{Duration, Instant, LocalDate, ZoneId}

sealed trait ConsumeFrom

object ConsumeFrom {
  case object Earliest                                    extends ConsumeFrom
  case object Latest                                      extends ConsumeFrom
  case object LastHour                                    extends ConsumeFrom
  final case class Today(zoneId: ZoneId)                  extends ConsumeFrom
  final case class Yesterday(zoneId: ZoneId)              extends ConsumeFrom
  final case class FromDate(instant: Instant)             extends ConsumeFrom
  final case class FromOffset(offset: Offset)             extends ConsumeFrom
  final case class LatestMinusX(offsets: PosLong)         extends ConsumeFrom
  final case class ConsumerGroup(consumerGroupName: ConsumerGroupName) extends ConsumeFrom

  /**
   * The match covers every case of the sealed trait, so adding a case requires a branch here.
   */
  def toLibs(consumeFrom: ConsumeFrom, now: Instant): LibConsumeFrom = consumeFrom match {
    case Earliest  => LibConsumeFrom.Earliest
    case Latest    => LibConsumeFrom.Latest
    case LastHour  => LibConsumeFrom.Timestamp(now.minus(Duration.ofHours(1)))
    // Takes now's calendar date in zoneId and returns its local midnight; with now 02:30 UTC and
    // zone UTC+3, that is 21:00 UTC the day before.
    case Today(zoneId) => LibConsumeFrom.Timestamp(LocalDate.ofInstant(now, zoneId).atStartOfDay(zoneId).toInstant)
    case Yesterday(zoneId) =>
      // Subtracts a day from the local date rather than from the instant, so DST changes don't
      // shift the result.
      LibConsumeFrom.Timestamp(LocalDate.ofInstant(now, zoneId).minusDays(1).atStartOfDay(zoneId).toInstant)
    case FromDate(instant)               => LibConsumeFrom.Timestamp(instant)
    case FromOffset(offset)              => LibConsumeFrom.FromOffset(offset)
    case LatestMinusX(offsets)           => LibConsumeFrom.LatestMinusX(offsets)
    case ConsumeFrom.ConsumerGroup(consumerGroupName) => LibConsumeFrom.ExistingConsumerGroup(consumerGroupName)
  }
}
