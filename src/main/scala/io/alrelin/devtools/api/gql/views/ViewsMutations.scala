/*
 * Describes the GraphQL mutations for creating, updating and deleting views. Each argument class
 * derives a Caliban schema and argument builder, and ViewsMutations maps each argument type to a
 * secured request that yields a view or nothing.
 */
package io.alrelin.devtools.api.gql.views

import caliban.schema.ArgBuilder
import caliban.schema.Schema
import io.circe.JsonObject
import io.alrelin.devtools.api.common.types.CommonCalibanSchema._
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.devtools.api.Server.SecureRequest
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.common.types.view.ViewId
import io.alrelin.devtools.api.common.types.view.ViewKind
import io.alrelin.devtools.api.common.types.view.ViewName
import io.alrelin.devtools.api.core.service.ViewService
import io.alrelin.devtools.api.db.repository.ViewRepository
import io.alrelin.devtools.api.gql.SecureSchema

final case class CreateViewArgs(name: ViewName, clusterId: ClusterId, topicName: TopicName, kind: ViewKind, parameters: JsonObject)
    derives Schema.SemiAuto,
      ArgBuilder

final case class UpdateViewArgs(id: ViewId, name: ViewName, parameters: JsonObject) derives Schema.SemiAuto, ArgBuilder

final case class DeleteViewArgs(id: ViewId) derives Schema.SemiAuto, ArgBuilder

/**
 * Update needs ViewRepository as well as ViewService, so the companion schema is built over both
 * services to cover every field.
 */
final case class ViewsMutations(
    create: CreateViewArgs => SecureRequest[ViewService, ViewDto],
    update: UpdateViewArgs => SecureRequest[ViewService & ViewRepository, ViewDto],
    delete: DeleteViewArgs => SecureRequest[ViewService, Unit]
)

object ViewsMutations extends SecureSchema[ViewService & ViewRepository] {
  import Schema.Auto.*

  /**
   * Importing Schema.Auto lets gen derive schemas for the field types that have no explicit given.
   */
  given SchemaR[ViewsMutations] = customSchema.gen
}
