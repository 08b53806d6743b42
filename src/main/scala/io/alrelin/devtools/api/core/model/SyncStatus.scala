/*
 * Two-state replica sync flag, which Partition checks to detect under-replication.
 */
package io.alrelin.devtools.api.core.model

sealed trait SyncStatus

object SyncStatus {
  case object InSync    extends SyncStatus
  case object NotInSync extends SyncStatus
}
