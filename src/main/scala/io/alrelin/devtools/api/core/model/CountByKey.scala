/*
 * Converts top-key statistics from the Kafka consumer library into API model types and derives a
 * Caliban schema for each. The CountByKey overload of fromLib turns each key/stats pair into a
 * TopKey through the KeyStats overload.
 */
package io.alrelin.devtools.api.core.model

import caliban.schema.Schema.gen
import caliban.schema.Schema
import io.alrelin.consumer.kafka.ConsumeTopKeyEvent
import io.alrelin.devtools.api.common.types.primitives.{Percentage, PosLong}

object CountByKey {

  /** Schema ******************
    */
  implicit lazy val schema: Schema[Any, CountByKey] = gen

  /** Mappings ****************
    */
  def fromLib(libKeyStats: ConsumeTopKeyEvent.KeyStats): KeyStats =
    KeyStats(PosLong.unsafe(libKeyStats.count), Percentage.unsafe(libKeyStats.percent), Percentage.unsafe(libKeyStats.relativeFrequency))

  def fromLib(libCountByKey: ConsumeTopKeyEvent.CountByKey): CountByKey =
    // Each library entry destructures as a (key, stats) pair and keeps the collection's order;
    // errorCount passes through unchanged.
    CountByKey(libCountByKey.topKeys.map { case (k, v) => TopKey(k, fromLib(v)) }, libCountByKey.errorCount)

  /** Entities ****************
    */
  final case class TopKey(key: String, stats: KeyStats)

  object TopKey {
    implicit lazy val schema: Schema[Any, TopKey] = gen
  }

  /**
   * The count and both percentages come from the PosLong and Percentage unsafe constructors in
   * fromLib.
   */
  final case class KeyStats(count: PosLong, percent: Percentage, relativeFrequency: Percentage)

  object KeyStats {
    implicit lazy val schema: Schema[Any, KeyStats] = gen
  }
}

final case class CountByKey(topKeys: Seq[CountByKey.TopKey], errorCount: Long)
