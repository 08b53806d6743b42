package io.alrelin.devtools.api.ziocache.extension

import io.alrelin.metrics.MetricName
import zio.Exit
import zio.metrics.Metric
import zio.Duration
import zio.IO
import zio.Scope
import zio.UIO
import zio.URIO
import zio.ZIO
import zio.cache.CacheStats
import zio.cache.EntryStats
import zio.cache.ScopedCache
import zio.cache.ScopedLookup

/** A `ScopedCache` that delegates to another scoped cache and, on each `get`,
  * reports its hits, misses and size as metrics.
  */
final class MonitoredScopedCache[-Key, +E, +A](cacheName: MetricName)(delegator: ScopedCache[Key, E, A])
    extends ScopedCache[Key, E, A] {

  /**
   * Metric names derive from the cache name. For example, a cacheName rendering as "topics" gives
   * console_cache_topics_hits_total. Two caches with the same name build identical metric names
   * and descriptions.
   */
  private val prefix = s"console_cache_$cacheName"

  // Counters
  private val hitsCounter   = Metric.counter(s"${prefix}_hits_total", s"Number of cache hits for ${cacheName.toLowerCase}")
  private val missesCounter = Metric.counter(s"${prefix}_misses_total", s"Number of cache miss for ${cacheName.toLowerCase}")

  // Gauges
  private val sizeGauge = Metric.gauge(s"${prefix}_size", s"Total cache size for ${cacheName.toLowerCase}")

  // Last cumulative totals already reported to the counters
  private val reportedHits   = new ReportedTotal
  private val reportedMisses = new ReportedTotal

  @inline override def cacheStats: UIO[CacheStats] = delegator.cacheStats

  @inline override def contains(key: Key): UIO[Boolean] = delegator.contains(key)

  @inline override def entryStats(key: Key): UIO[Option[EntryStats]] = delegator.entryStats(key)

  @inline override def get(key: Key): ZIO[Scope, E, A] = {
    // The value is acquired in the caller's Scope before stats are read. A failed lookup skips the
    // metric updates because `<*` short-circuits. All three updates share one memoized snapshot.
    delegator.get(key) <* delegator.cacheStats.memoize.flatMap { cacheStats =>
      // Increase counters and gauges, combinators are pure so we create them once per `get`
      val updateHitsCount   = cacheStats.map(s => reportedHits.increase(s.hits)) @@ hitsCounter
      val updateMissesCount = cacheStats.map(s => reportedMisses.increase(s.misses)) @@ missesCounter
      // The gauge takes a Double, so the Int size is converted.
      val updateSizeGauge   = cacheStats.map(_.size.toDouble) @@ sizeGauge
      // returned action is not memoized so each invocation of the monitored cache can get up to date metrics
      for {
        _ <- updateHitsCount
        _ <- updateMissesCount
        _ <- updateSizeGauge
      } yield ()
    }
  }

  @inline override def refresh(key: Key): IO[E, Unit] = delegator.refresh(key)

  @inline override def invalidate(key: Key): UIO[Unit] = delegator.invalidate(key)

  @inline override def invalidateAll: UIO[Unit] = delegator.invalidateAll

  @inline override def size: UIO[Int] = delegator.size
}

object MonitoredScopedCache {

  /** Constructs a monitored cache with the specified capacity, lookup
    * function, and time to live. Items will expire in the cache after the
    * specified duration.
    */
  def make[Key, R, E, A](
      name: MetricName,
      capacity: Int,
      timeToLive: Duration,
      lookup: ScopedLookup[Key, R, E, A]
  ): URIO[R with Scope, ScopedCache[Key, E, A]] =
    // Failures and successes alike expire after the same fixed duration.
    makeWith(name, capacity, lookup, _ => timeToLive)

  /** Constructs a monitored cache with the specified capacity, lookup
    * function, and time to live function. The time to live function determines
    * how long an item should be stored in the cache based on the result of a
    * lookup.
    */
  def makeWith[Key, R, E, A](
      name: MetricName,
      capacity: Int,
      lookup: ScopedLookup[Key, R, E, A],
      timeToLive: Exit[E, A] => Duration
  ): URIO[R with Scope, ScopedCache[Key, E, A]] =
    // The delegate's entries live in the Scope required here, and the wrapper adds only metrics.
    ScopedCache.makeWith(capacity, lookup)(timeToLive).map(new MonitoredScopedCache(name)(_))

}
