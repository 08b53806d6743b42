package io.alrelin.devtools.api.ziocache.extension

import java.util.concurrent.atomic.AtomicLong

/** The largest cumulative total already added to a counter, so that a later total adds only its increase. */
private[extension] final class ReportedTotal {
  private val reported = new AtomicLong(0L)

  def increase(total: Long): Long =
    math.max(0L, total - reported.getAndAccumulate(total, (a: Long, b: Long) => math.max(a, b)))
}
