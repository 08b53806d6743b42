/*
 * Declares the GraphQL mutation root for tags and the argument records for its create and update
 * fields, deriving the root's Caliban schema through the secure schema base for the tag service.
 */
package io.alrelin.devtools.api.gql.tags

import io.alrelin.devtools.api.Server.SecureRequest
import io.alrelin.devtools.api.common.types.tag.{TagId, TagName}
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.{*, given}
import io.alrelin.devtools.api.core.service.TagService
import io.alrelin.devtools.api.gql.SecureSchema
import io.alrelin.core.domain.clusters.values.Color

/**
 * Each field maps its arguments to a request that needs the tag service; update yields an optional
 * tag.
 */
final case class TagMutations(
    create: CreateTagArgs => SecureRequest[TagService, TagDto],
    update: UpdateTagArgs => SecureRequest[TagService, Option[TagDto]],
    delete: TagId => SecureRequest[TagService, Boolean]
)
object TagMutations extends SecureSchema[TagService] {
  /**
   * Uses the secure base's customSchema to derive the schema for these request-returning fields.
   */
  given SchemaR[TagMutations] = customSchema.gen
}

/**
 * The derived Schema and ArgBuilder let Caliban build these values from mutation input.
 */
final case class CreateTagArgs(name: TagName, color: Color)
    derives caliban.schema.Schema.SemiAuto,
      caliban.schema.ArgBuilder

/**
 * Carries the same fields as create, plus the id of the tag to change.
 */
final case class UpdateTagArgs(id: TagId, name: TagName, color: Color)
    derives caliban.schema.Schema.SemiAuto,
      caliban.schema.ArgBuilder
