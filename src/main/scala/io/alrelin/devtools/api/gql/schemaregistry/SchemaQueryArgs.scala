/*
 * Arguments that select one schema version of a subject in a registry.
 */
package io.alrelin.devtools.api.gql.schemaregistry

import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.core.domain.cluster.SchemaRegistryWithId.SchemaRegistryId
import io.alrelin.devtools.api.common.types.schemaregistry.{SchemaVersion, SubjectName}

/**
 * All three fields are required and together identify the schema that is fetched.
 */
final case class SchemaQueryArgs(
    schemaRegistryId: SchemaRegistryId,
    subjectName: SubjectName,
    schemaVersion: SchemaVersion
) derives Schema.Auto,
      ArgBuilder.GenAuto
