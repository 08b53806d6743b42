/*
 * Declares the GraphQL query surface for Confluent-like schema registries. Each field is a
 * function from a derived argument type to a SecureRequest, and Caliban exposes it as a query
 * field with those arguments. Each field names only the services it needs. The companion derives
 * the schema under an environment that is the intersection of all of them.
 */
package io.alrelin.devtools.api.gql.schemaregistry

import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.devtools.api.Server.SecureRequest
import io.alrelin.devtools.api.common.CachePage
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName
import io.alrelin.devtools.api.core.adapters.ConfluentSchemaRegistryClient
import io.alrelin.devtools.api.core.service.ConfluentLikeSchemaRegistryListService
import io.alrelin.devtools.api.core.service.ConfluentLikeSchemaRegistryListService.SubjectLine
import io.alrelin.devtools.api.core.service.ConfluentLikeSchemaRegistryService
import io.alrelin.devtools.api.gql.SecureSchema
import io.alrelin.devtools.api.gql.subjects.{ConfluentSchemaDto, SubjectDto}

/**
 * Option results become nullable GraphQL fields. listSubjects is keyed by a cluster id and returns
 * a CachePage, while the other fields take a schema registry id.
 */
final case class ConfluentLikeSchemaRegistryQueries(
    schemaRegistry: SchemaRegistryIdArgs => SecureRequest[ConfluentLikeSchemaRegistryService, ConfluentLikeSchemaRegistryDto],
    subjectsName: SchemaRegistryIdArgs => SecureRequest[
      ConfluentLikeSchemaRegistryService & KafkaClusterService & CertificateRepository,
      Vector[SubjectName]
    ],
    listSubjects: ListSubjectArgs => SecureRequest[
      ConfluentLikeSchemaRegistryListService & KafkaClusterService,
      CachePage[SubjectLine]
    ],
    subject: SubjectQueryArgs => SecureRequest[
      ConfluentLikeSchemaRegistryService & KafkaClusterService & CertificateRepository,
      Option[SubjectDto]
    ],
    schema: SchemaQueryArgs => SecureRequest[ConfluentLikeSchemaRegistryService & KafkaClusterService, Option[
      ConfluentSchemaDto
    ]],
    checkSchemaCompatibility: CheckSchemaCompatibilityArgs => SecureRequest[
      ConfluentLikeSchemaRegistryService & KafkaClusterService,
      ConfluentSchemaRegistryClient.SchemaCheckCompatibilityResult
    ]
)

/**
 * The SecureSchema type parameter must include every service required by any field above, or the
 * generated schema will not typecheck.
 */
object ConfluentLikeSchemaRegistryQueries
    extends SecureSchema[
      ConfluentLikeSchemaRegistryListService & ConfluentLikeSchemaRegistryService & KafkaClusterService &
        CertificateRepository
    ] {
  /**
   * Derives the query schema through the customSchema inherited from SecureSchema, not through
   * plain Caliban auto-derivation.
   */
  given SchemaR[ConfluentLikeSchemaRegistryQueries] = customSchema.gen
}
