/*
 * Arguments that identify one subject within a schema registry.
 */
package io.alrelin.devtools.api.gql.schemaregistry

import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.core.domain.cluster.SchemaRegistryWithId.SchemaRegistryId
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName

/**
 * Used by the subject query field, which returns null when no subject matches.
 */
final case class SubjectQueryArgs(
    schemaRegistryId: SchemaRegistryId,
    subjectName: SubjectName
) derives Schema.Auto,
      ArgBuilder.GenAuto
