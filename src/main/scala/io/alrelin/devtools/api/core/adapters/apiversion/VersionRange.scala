/*
 * Holds a min and max version; the comparison looks only at max.
 */
package io.alrelin.devtools.api.core.adapters.apiversion

final private[apiversion] case class VersionRange(min: Short, max: Short) {
  def isEqualOrGreater(referenceVersionRanger: VersionRange): Boolean = {
    max >= referenceVersionRanger.max
  }
}
