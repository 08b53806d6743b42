/*
 * Record of a named, colored tag within an organization, noting which devtools user created it.
 */
package io.alrelin.devtools.api.core.model

import io.alrelin.core.domain.clusters.values.Color
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.types.tag.{TagId, TagName}
import io.alrelin.devtools.api.common.types.user.DevtoolsUserId

final case class Tag(id: TagId, createdBy: DevtoolsUserId, organizationId: OrganizationId, name: TagName, color: Color)
