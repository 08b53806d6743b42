/*
 * Holds a schema-registry entry: a Natural id, a subject name and the schema text as a non-empty
 * string.
 */
package io.alrelin.devtools.api.core.model.schemaregistry

import io.alrelin.devtools.api.common.types.primitives.Natural
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName
import io.alrelin.libs.primitives.prelude.types.NonEmptyString

final case class CreatedConfluentSchema(id: Natural, subject: SubjectName, schema: NonEmptyString)
