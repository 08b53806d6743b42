/*
 * Wraps a SchemaVersion as the version of a Glue schema.
 */
package io.alrelin.devtools.api.core.model.schemaregistry

import io.alrelin.devtools.api.common.types.schemaregistry.SchemaVersion

final case class GlueSchemaVersion(version: SchemaVersion)
