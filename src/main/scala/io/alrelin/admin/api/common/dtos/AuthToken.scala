package io.alrelin.admin.api.common.dtos

import eu.timepit.refined.types.string.NonEmptyString

/** A bearer token as sent by a client. */
final case class AuthToken(value: NonEmptyString)
