/*
 * Groups the schema-registry mutations into one record of functions and derives a schema for that
 * record. Each field maps its own argument type to a SecureRequest that needs
 * ConfluentLikeSchemaRegistryService and KafkaClusterService. Only schema creation yields a value;
 * the six compatibility and delete operations yield Unit.
 */
package io.alrelin.devtools.api.gql.schemaregistry

import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.devtools.api.Server.SecureRequest
import io.alrelin.devtools.api.core.service.{ConfluentLikeSchemaRegistryService, SchemaRegistryService}
import io.alrelin.devtools.api.gql.SecureSchema

/**
 * Fields hold functions, not results, so no service call happens until a field is applied to its
 * arguments.
 */
final case class ConfluentLikeSchemaRegistryMutations(
    createSchema: CreateConfluentLikeSchemaArgs => SecureRequest[
      ConfluentLikeSchemaRegistryService with KafkaClusterService,
      CreateConfluentLikeSchemaAnswer
    ],
    updateCompatibility: UpdateCompatibilityArgs => SecureRequest[
      ConfluentLikeSchemaRegistryService with KafkaClusterService,
      Unit
    ],
    updateSubjectsCompatibility: UpdateSubjectsCompatibilityArgs => SecureRequest[
      ConfluentLikeSchemaRegistryService with KafkaClusterService,
      Unit
    ],
    softDeleteSubjects: SoftDeleteSubjectsArgs => SecureRequest[
      ConfluentLikeSchemaRegistryService with KafkaClusterService,
      Unit
    ],
    permanentDeleteSubjects: PermanentDeleteSubjectsArgs => SecureRequest[
      ConfluentLikeSchemaRegistryService with KafkaClusterService,
      Unit
    ],
    softDeleteVersions: SoftDeleteVersionsArgs => SecureRequest[
      ConfluentLikeSchemaRegistryService with KafkaClusterService,
      Unit
    ],
    permanentDeleteVersions: PermanentDeleteVersionsArgs => SecureRequest[
      ConfluentLikeSchemaRegistryService with KafkaClusterService,
      Unit
    ]
)

/**
 * R adds SchemaRegistryService to the two services every field needs, so each field's requirement
 * is contained in R.
 */
object ConfluentLikeSchemaRegistryMutations
    extends SecureSchema[ConfluentLikeSchemaRegistryService with SchemaRegistryService with KafkaClusterService] {
  /**
   * Being lazy, the derivation runs only on first use; being implicit, it is picked up wherever a
   * SchemaR for this record is required.
   */
  implicit lazy val schema: SchemaR[ConfluentLikeSchemaRegistryMutations] = gen[R, ConfluentLikeSchemaRegistryMutations]
}
