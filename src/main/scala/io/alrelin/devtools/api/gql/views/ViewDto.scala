/*
 * Copies a saved view from the core model into its GraphQL form, field by field, with no service
 * needed.
 */
package io.alrelin.devtools.api.gql.views

import caliban.schema.Schema
import io.circe.JsonObject
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.values.Email
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.{*, given}
import io.alrelin.devtools.api.common.types.view.{ViewId, ViewKind, ViewName}
import io.alrelin.devtools.api.core.model.View

import java.time.Instant

/** A saved topic view as exposed through the API; the owner is given by email. */
final case class ViewDto(
    id: ViewId,
    name: ViewName,
    clusterId: ClusterId,
    kind: ViewKind,
    parameters: JsonObject,
    updatedAt: Instant,
    shared: Boolean,
    description: String,
    ownerEmail: Email
) derives Schema.SemiAuto

object ViewDto {
  /**
   * The view DTO needs no environment to resolve.
   */
  type Env = Any

  /**
   * A direct copy: each field comes unchanged from the view of the same name.
   */
  def fromCore(view: View): ViewDto =
    ViewDto(view.id, view.name, view.clusterId, view.kind, view.parameters, view.updatedAt, view.shared, view.description, view.ownerEmail)
}
