/*
 * Represents a tag in the database layer's shape and converts it into the domain Tag, passing
 * identity, creator, organization, name and color through unchanged.
 */
package io.alrelin.devtools.api.db.model

import io.alrelin.core.domain.clusters.values.Color
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.types.tag.{TagId, TagName}
import io.alrelin.devtools.api.common.types.user.DevtoolsUserId
import io.alrelin.devtools.api.core.model
import io.alrelin.devtools.api.core.model.Tag

import java.time.OffsetDateTime

final case class TagDb(
  id: TagId,
  organizationId: OrganizationId,
  name: TagName,
  color: Color,
  createdBy: DevtoolsUserId,
  createdAt: OffsetDateTime,
  updatedAt: OffsetDateTime
) {
  /**
   * The domain Tag carries no timestamps, so createdAt and updatedAt are dropped here.
   */
  def toModel: Tag =
    // Fields are passed by name, so their order here need not match the Tag constructor.
    model.Tag(
      id = id,
      createdBy = createdBy,
      organizationId = organizationId,
      name = name,
      color = color
    )
}
