/*
 * Checks that ConsumeFrom.toLibs turns each start option into the consumer library's start
 * position. Relative starts are computed from a fixed instant rather than the clock, so each
 * expected value is exact.
 */
package io.alrelin.devtools.api.core.model

import io.alrelin.consumer.kafka.{ConsumeFrom => Lib}
import io.alrelin.devtools.api.core.model.ConsumeFrom.*
import zio.test.*
import zio.test.junit.JUnitRunnableSpec

import java.time.{Instant, ZoneId}

class ConsumeFromSpec extends JUnitRunnableSpec {
  private val now   = Instant.parse("2024-03-31T01:30:00Z") // 03:30 in Paris, the day summer time starts
  private val paris = ZoneId.of("Europe/Paris")

  def spec = suite("ConsumeFrom.toLibs")(
    test("relative starts are computed from the given now") {
      assertTrue(
        toLibs(LastHour, now) == Lib.Timestamp(Instant.parse("2024-03-31T00:30:00Z")),
        toLibs(Earliest, now) == Lib.Earliest
      )
    },
    test("Today and Yesterday start at local midnight in the given zone, across a DST change") {
      // At 01:30Z the local date has already rolled over, and both local midnights fall at UTC+1,
      // before the spring-forward switch. So Today is 23:00Z of the previous UTC day, and
      // Yesterday is exactly 24 hours before that.
      assertTrue(
        toLibs(Today(paris), now) == Lib.Timestamp(Instant.parse("2024-03-30T23:00:00Z")),
        toLibs(Yesterday(paris), now) == Lib.Timestamp(Instant.parse("2024-03-29T23:00:00Z"))
      )
    }
  )
}
