/*
 * Picks a checkpoint schema version: either whichever version is latest, or one fixed
 * SchemaVersion.
 */
package io.alrelin.devtools.api.core.model.schemaregistry

import io.alrelin.devtools.api.common.types.schemaregistry.SchemaVersion

/**
 * Sealed, so matches over Latest and Version are checked for exhaustiveness.
 */
sealed trait GlueCompatibilityCheckpoint
object GlueCompatibilityCheckpoint {
  case object Latest                                     extends GlueCompatibilityCheckpoint
  final case class Version(schemaVersion: SchemaVersion) extends GlueCompatibilityCheckpoint
}
