/*
 * Defines OrganizationSlug, a String subtype whose assertion rejects the empty string, so it still
 * passes wherever a String is expected.
 */
package io.alrelin.devtools.api.common.types

import io.alrelin.devtools.api.common.types.extensions.*
import zio.prelude.{Subtype, *}

object organization:

  object OrganizationSlug extends Subtype[String] with ExtendedSub[String]:
    override inline def assertion = Assertion.notEqualTo("")

  type OrganizationSlug = OrganizationSlug.Type
