/*
 * Wraps a single SchemaName, the only field this schema result carries.
 */
package io.alrelin.devtools.api.core.model.schemaregistry

import io.alrelin.devtools.api.common.types.amazon.SchemaName

final case class CreatedGlueSchema(schemaName: SchemaName)
