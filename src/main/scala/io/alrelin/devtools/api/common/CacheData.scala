/*
 * Pairs a value of any type with an Instant stored as its oldest fetch time.
 */
package io.alrelin.devtools.api.common

import java.time.Instant

final case class CacheData[A](data: A, oldestFetchTime: Instant)
