/*
 * Closed two-value enumeration, Internal or User, listed and looked up by name through enumeratum.
 */
package io.alrelin.devtools.api.core.model

import enumeratum.{Enum, EnumEntry}

sealed trait TopicKind extends EnumEntry

object TopicKind extends Enum[TopicKind] {

  /**
   * The findValues macro gathers the case objects declared below, in declaration order.
   */
  override val values: IndexedSeq[TopicKind] = findValues

  case object Internal extends TopicKind
  case object User extends TopicKind
}
