package io.alrelin.devtools.api.core.adapters.cache

import zio.{Scope, ZIO}
import zio.cache.{CacheStats, EntryStats}

/** Cache whose values are acquired within a [[Scope]].
  */
private[adapters] abstract class LocalScopedCache[-K, +E, +A] {

  /** Returns statistics for this cache.
    */
  def cacheStats: zio.UIO[CacheStats]

  /** Returns whether a value associated with the specified key exists in the
    * cache.
    */
  def contains(key: K): zio.UIO[Boolean]

  /** Returns statistics for the specified entry.
    */
  def entryStats(key: K): zio.UIO[Option[EntryStats]]

  /** Retrieves the value associated with the specified key if it exists.
    * Otherwise computes the value with the lookup function, puts it in the
    * cache, and returns it.
    *
    * Note that this method will back off if the lookup function is currently
    * being computed for the key.
    *
    * The lookup value will be interrupted if all consumers are interrupted or
    * the cache is shutdown.
    *
    * If invalidateOnInterrupt is set to true, The lookup value will also be interrupted
    * if the current consumer is interrupted
    */
  def get(key: K, invalidateOnInterrupt: Boolean): ZIO[Scope, E, A]

  /** Either retrieves the value associated with the specified key if it exists
    * and it is not expired or computes the value with the lookup function, puts
    * it in the cache, and returns it.
    *
    * Unlike [[get]], this method does not back off if the value is being
    * computed.
    *
    * The lookup value is interrupted if all consumers are interrupted or the
    * cache is shut down.
    */
  def refresh(key: K): zio.IO[E, Unit]

  /** Invalidates the value associated with the specified key in the cache.
    */
  def invalidate(key: K): zio.UIO[Unit]

  /** Removes all mappings from the cache.
    */
  def invalidateAll: zio.UIO[Unit]

  /** Returns the approximate number of entries in the cache.
    */
  def size: zio.UIO[Int]
}
