/*
 * GraphQL input arguments for checking a schema against a subject in a chosen schema registry.
 * Caliban derives both the schema description and the argument decoder.
 */
package io.alrelin.devtools.api.gql.schemaregistry

import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.core.domain.cluster.SchemaRegistryWithId.SchemaRegistryId
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.given
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName
import io.alrelin.devtools.api.core.model.SchemaRegistryWithId.SchemaFormat
import io.alrelin.libs.primitives.prelude.types.NonEmptyString

/**
 * The schema text arrives as a NonEmptyString, with its format beside it. Its Caliban instances
 * come from the CommonCalibanSchema givens imported above.
 */
final case class CheckSchemaCompatibilityArgs(
    schemaRegistryId: SchemaRegistryId,
    subjectName: SubjectName,
    format: SchemaFormat,
    schema: NonEmptyString
) derives Schema.Auto,
      ArgBuilder.GenAuto
