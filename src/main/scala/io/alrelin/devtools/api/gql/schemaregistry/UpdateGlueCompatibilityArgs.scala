/*
 * Holds the arguments for a GraphQL operation that changes a Glue schema's compatibility setting,
 * and an error for rejecting those arguments.
 */
package io.alrelin.devtools.api.gql.schemaregistry

import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.core.domain.cluster.SchemaRegistryWithId.SchemaRegistryId
import io.alrelin.devtools.api.common.types.amazon.SchemaName
import io.alrelin.devtools.api.common.types.schemaregistry.SchemaVersion
import io.alrelin.devtools.api.core.model.{DevtoolsError, PublicErrorMessage, SchemaRegistryWithId}

/**
 * Caliban derivation needs Schema and ArgBuilder instances for every field type in scope, or this
 * fails to compile.
 */
final case class UpdateGlueCompatibilityArgs(
    schemaRegistryId: SchemaRegistryId,
    schemaName: SchemaName,
    checkpoint: Option[SchemaVersion],
    latest: Boolean,
    compatibility: SchemaRegistryWithId.GlueCompatibility
) derives Schema.SemiAuto, ArgBuilder

object UpdateGlueCompatibilityArgs {
  /**
   * The public message pairs a fixed summary with the caller-supplied detail text.
   */
  final case class InvalidUpdateGlueCompatibilityArgs(message: String)
      extends DevtoolsError(PublicErrorMessage("Invalid arguments for updating Glue compatibility", message))
}
