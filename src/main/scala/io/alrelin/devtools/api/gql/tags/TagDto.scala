package io.alrelin.devtools.api.gql.tags

import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.devtools.api.core
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.given
import io.alrelin.core.domain.clusters.values.Color
import io.alrelin.devtools.api.common.types.tag.{TagId, TagName}

/**
  * A tag as exposed through the GraphQL API
  * @param id
  *   tag id
  * @param name
  *   tag name
  * @param color
  *   tag color
  */
final case class TagDto(id: TagId, name: TagName, color: Color) derives Schema.SemiAuto, ArgBuilder

object TagDto {
  /**
   * Copies id, name and color unchanged from the core tag; any field added to TagDto must also be
   * mapped here.
   */
  def fromCore(tag: core.model.Tag): TagDto = TagDto(tag.id, tag.name, tag.color)
}
