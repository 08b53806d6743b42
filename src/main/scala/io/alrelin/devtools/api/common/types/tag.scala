/*
 * Defines tag types: TagId wraps a UUID as a distinct newtype that is not interchangeable with a
 * raw UUID, and TagName is a String subtype that rejects the empty string.
 */
package io.alrelin.devtools.api.common.types

import io.alrelin.devtools.api.common.types.extensions.*
import memeid4s.UUID
import zio.prelude.{Subtype, *}

object tag:
  object TagId extends Newtype[UUID] with Extended[UUID] with UUIDGenerator

  type TagId = TagId.Type

  object TagName extends Subtype[String] with ExtendedSub[String]:
    override inline def assertion = Assertion.notEqualTo("")

  type TagName = TagName.Type
