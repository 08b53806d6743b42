/*
 * Carries a Glue schema's metadata, which holds only its compatibility setting.
 */
package io.alrelin.devtools.api.core.model.schemaregistry

import io.alrelin.devtools.api.core.model.SchemaRegistryWithId.GlueCompatibility

final case class GlueSchemaMetadata(
    compatibility: GlueCompatibility
)
