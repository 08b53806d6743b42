package io.alrelin.devtools.api.common.types

import io.alrelin.core.domain.values.Email
import io.alrelin.devtools.api.common.types.extensions.Extended
import zio.prelude.Newtype

object user {
  /** A user's id: the name-based (version 5) UUID of their email, so the same email always gives the same id. */
  object DevtoolsUserId extends Newtype[memeid4s.UUID] with Extended[memeid4s.UUID] {
    private val namespace: memeid4s.UUID =
      memeid.UUID.fromUUID(java.util.UUID.fromString("1d8b3c4e-5f6a-4b7c-8d9e-0f1a2b3c4d5e"))

    def from(email: Email): DevtoolsUserId = wrap(memeid4s.v0_6_0.UUID.V5.from(namespace, email))
  }
  type DevtoolsUserId = DevtoolsUserId.Type
}
