/*
 * Defines one GraphQL query, generatedData, which forwards the cluster, format and optional
 * options, together with the authenticated user's organization and email, to
 * GeneratedDataDtoFactory.create.
 */
package io.alrelin.devtools.api.gql

import caliban.RootResolver
import io.alrelin.devtools.api.{Server, Utils}
import io.alrelin.devtools.api.services.GeneratedDataDtoFactory
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.devtools.api.gql.clusters.GenOptions
import io.alrelin.devtools.api.core.model.producer.ProducerFormat
import caliban.schema.Schema
import caliban.schema.ArgBuilder
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.{*, given}

object GeneratedDataResolver {

  /**
   * options is an Option, so clients may omit it; ArgBuilder decodes these fields from the query
   * input.
   */
  final case class GeneratedDataArgs(
    clusterId: ClusterId,
    format: ProducerFormat,
    options: Option[GenOptions.SchemaRegistryGenOptions]
  ) derives Schema.SemiAuto, ArgBuilder

  final case class Queries(
                            generatedData: GeneratedDataArgs => Server.SecureRequest[GeneratedDataDtoFactory, GeneratedDataDto]
  )

  private val queries: Queries = Queries(
    generatedData =
      args => Utils.SecureRequest.serviceWith[GeneratedDataDtoFactory](user => _.create(args.clusterId, user.organizationId, user.userEmail, args.format, args.options))
  )

  /**
   * Only queries are exposed; the mutation and subscription slots are Unit.
   */
  val resolver: RootResolver[Queries, Unit, Unit] = RootResolver(
    queries
  )
}
