/*
 * Carries the two GraphQL arguments for changing a schema registry's compatibility setting, with
 * Caliban deriving the argument decoder and schema from the case class fields.
 */
package io.alrelin.devtools.api.gql.schemaregistry

import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.core.domain.cluster.SchemaRegistryWithId.SchemaRegistryId
import io.alrelin.devtools.api.core.model.SchemaRegistryWithId.Compatibility

final case class UpdateCompatibilityArgs(schemaRegistryId: SchemaRegistryId, compatibility: Compatibility)

object UpdateCompatibilityArgs {
  /**
   * Both instances are lazy vals, so each is derived on first access.
   */
  implicit lazy val argBuilder: ArgBuilder[UpdateCompatibilityArgs] = ArgBuilder.gen[UpdateCompatibilityArgs]
  implicit lazy val schema: Schema[Any, UpdateCompatibilityArgs]    = Schema.gen[Any, UpdateCompatibilityArgs]
}
