/*
 * Chooses, for one topic, the GraphQL description of its key and value schemas according to the
 * kind of schema registry attached. A Confluent-like registry yields subject lookups, while a Glue
 * registry yields schema lookups. Each field holds an effect typed with only the services its
 * lookup needs, not a fetched result.
 */
package io.alrelin.devtools.api.gql.topics

import caliban.schema.Schema.auto.*
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.core.domain
import io.alrelin.core.domain.cluster.SchemaRegistry
import io.alrelin.devtools.api.Server.ApiRIO
import io.alrelin.devtools.api.common.types
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.core.service.{ConfluentLikeSchemaRegistryService, GlueSchemaRegistryService}
import io.alrelin.devtools.api.gql.subjects.{GlueSchemaDto, SubjectDto}
import io.alrelin.devtools.api.gql.ApiSchema

sealed trait TopicSubjectsOrSchemasDto

object TopicSubjectsOrSchemasDto extends ApiSchema[ConfluentLikeSchemaRegistryService & GlueSchemaRegistryService & CertificateRepository]:
  final case class TopicSubjectsDto(
      keySubject: ApiRIO[ConfluentLikeSchemaRegistryService & CertificateRepository, Option[SubjectDto]],
      valueSubject: ApiRIO[ConfluentLikeSchemaRegistryService & CertificateRepository, Option[SubjectDto]]
  ) extends TopicSubjectsOrSchemasDto

  final case class TopicSchemasDto(
      keySubject: ApiRIO[GlueSchemaRegistryService, Option[GlueSchemaDto]],
      valueSubject: ApiRIO[GlueSchemaRegistryService, Option[GlueSchemaDto]]
  ) extends TopicSubjectsOrSchemasDto

  def fromCore(
      schemaRegistry: SchemaRegistry,
      topicName: TopicName,
      organizationId: domain.organization.OrganizationId
  ): TopicSubjectsOrSchemasDto =
    // The match covers both registry variants handled here, and each branch builds its own
    // subtype.
    schemaRegistry match
      case value: SchemaRegistry.ConfluentLike =>
        // Subject names follow the topic-name suffix convention, so topic orders maps to
        // orders-key and orders-value.
        TopicSubjectsDto(
          keySubject = SubjectDto.fromCore(
            value,
            types.schemaregistry.SubjectName.unsafe(s"$topicName-key"),
            organizationId
          ),
          valueSubject = SubjectDto.fromCore(
            value,
            types.schemaregistry.SubjectName.unsafe(s"$topicName-value"),
            organizationId
          )
        )
      // The Glue lookups take no organization id, unlike the subject lookups above.
      case value: SchemaRegistry.Glue =>
        TopicSchemasDto(
          keySubject = GlueSchemaDto.fromCore(value, types.amazon.SchemaName.unsafe(s"$topicName-key")),
          valueSubject = GlueSchemaDto.fromCore(value, types.amazon.SchemaName.unsafe(s"$topicName-value"))
        )

  /**
   * The schema is derived against the combined environment of both registry services and the
   * certificate repository.
   */
  given SchemaR[TopicSubjectsOrSchemasDto] = customSchema.Auto.derived[TopicSubjectsOrSchemasDto]
end TopicSubjectsOrSchemasDto
