/*
 * Unchecked exception that prefixes its message with "SHOULD NEVER HAPPEN: ".
 */
package io.alrelin.devtools.api.common.exceptions

/**
 * Omitting cause passes null, so no cause is recorded.
 */
final case class ShouldNeverHappenError(message: String, cause: Throwable = null)
    extends RuntimeException("SHOULD NEVER HAPPEN: " + message, cause)
