/*
 * Immutable record of a saved view: an owner's named, kind-tagged JSON parameters for one cluster,
 * with a sharing flag, a description and its last update time.
 */
package io.alrelin.devtools.api.core.model

import io.circe.JsonObject
import io.alrelin.devtools.api.common.types.view.{ViewName, ViewId, ViewKind}
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.values.Email
import io.alrelin.devtools.api.common.types.user.DevtoolsUserId

import java.time.Instant

final case class View(
    id: ViewId,
    ownerId: DevtoolsUserId,
    name: ViewName,
    clusterId: ClusterId,
    kind: ViewKind,
    parameters: JsonObject,
    updatedAt: Instant,
    shared: Boolean,
    description: String,
    ownerEmail: Email
)
