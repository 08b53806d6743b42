package io.alrelin.devtools.api.ziocache.extension

import io.alrelin.metrics.MetricName
import zio.Exit
import zio.metrics.Metric
import zio.Duration
import zio.IO
import zio.UIO
import zio.URIO
import zio.cache.Cache
import zio.cache.CacheStats
import zio.cache.EntryStats
import zio.cache.Lookup

/** A `Cache` that delegates to another cache and, on each `get`, reports its
  * hits, misses and size as metrics.
  */
final class MonitoredCache[-Key, +E, +A](cacheName: MetricName)(delegator: Cache[Key, E, A])
    extends Cache[Key, E, A] {

  /**
   * Metric names derive from the cache name. For example, a cacheName rendering as "topics" gives
   * console_cache_topics_hits_total, console_cache_topics_misses_total and
   * console_cache_topics_size.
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

  @inline override def cacheStats(implicit trace: zio.Trace): UIO[CacheStats] = delegator.cacheStats

  @inline override def contains(key: Key)(implicit trace: zio.Trace): UIO[Boolean] = delegator.contains(key)

  @inline override def entryStats(key: Key)(implicit trace: zio.Trace): UIO[Option[EntryStats]] = delegator.entryStats(key)

  @inline override def get(key: Key)(implicit trace: zio.Trace): IO[E, A] = {
    // `<*` returns the lookup's value and reports metrics only after it succeeds, so a failed get
    // records nothing. `memoize` makes the three updates share one stats snapshot.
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

  @inline override def invalidate(key: Key)(implicit trace: zio.Trace): UIO[Unit] = delegator.invalidate(key)

  @inline override def invalidateAll: UIO[Unit] = delegator.invalidateAll

  @inline override def size(implicit trace: zio.Trace): UIO[Int] = delegator.size
}

object MonitoredCache {

  /** Constructs a monitored cache with specified capacity given a lookup
    * function. Items stored in the cache will expire after `timeToLive`
    * duration.
    */
  def make[Key, R, E, A](
      name: MetricName,
      capacity: Int,
      timeToLive: Duration,
      lookup: Lookup[Key, R, E, A]
  ): URIO[R, Cache[Key, E, A]] =
    // Every result, success or failure, expires after the same fixed duration.
    makeWith(name, capacity, lookup, _ => timeToLive)

  /** Constructs a monitored cache with specified capacity, lookup function, and
    * time to live computed from a `Exit`. Items stored in the cache will expire
    * after the duration calculated from the result of the lookup function.
    */
  def makeWith[Key, R, E, A](
      name: MetricName,
      capacity: Int,
      lookup: Lookup[Key, R, E, A],
      timeToLive: Exit[E, A] => Duration
  ): URIO[R, Cache[Key, E, A]] =
    // The delegate is built first and then wrapped, so all calls on the returned cache go through
    // the wrapper.
    Cache.makeWith(capacity, lookup)(timeToLive).map(new MonitoredCache(name)(_))
}
