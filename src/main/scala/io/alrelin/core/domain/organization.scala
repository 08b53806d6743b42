/*
 * Organization ids wrap an Int; defaultOrg fixes id 1 for single-tenant installations.
 */
package io.alrelin.core.domain

import io.alrelin.devtools.api.common.types.extensions.Extended
import zio.prelude.Newtype

object organization {
  object OrganizationId extends Newtype[Int] with Extended[Int] {
    /** The organization of a single-tenant installation. */
    val defaultOrg: OrganizationId = wrap(1)
  }
  type OrganizationId = OrganizationId.Type
}
