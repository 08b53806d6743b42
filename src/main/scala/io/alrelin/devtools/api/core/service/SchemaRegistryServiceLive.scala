/*
 * Implements the schema-registry service by delegating to a Confluent-like service, a Glue service
 * and a cluster service. Reachability checks pick the delegate from the registry's variant and
 * convert the shared options into that delegate's own option type. Lookups go through the cluster
 * service and turn an absent registry into a not-found failure. A ZIO layer builds the service
 * from those three dependencies.
 */
package io.alrelin.devtools.api.core.service

import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.core.domain.cluster.SchemaRegistryWithId.SchemaRegistryId
import io.alrelin.core.domain.cluster.{SchemaRegistry, SchemaRegistryWithId}
import io.alrelin.core.domain.clusters.values.KafkaServerCaPem
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.devtools.api.common.model.ConfluentSchemaRegistryConnectionParams
import io.alrelin.devtools.api.core.service.SchemaRegistryService.IsReachableOptions
import io.alrelin.devtools.api.core.service.SchemaRegistryServiceErrors.SchemaRegistryNotFound
import zio.{Task, URLayer, ZIO, ZLayer}

final class SchemaRegistryServiceLive(
    confluentService: ConfluentLikeSchemaRegistryService,
    glueService: GlueSchemaRegistryService,
    kafkaClusterService: KafkaClusterService
) extends SchemaRegistryService {

  /**
   * Keeps only the registry from the id-and-registry pair; a None result fails the task with
   * SchemaRegistryNotFound carrying the requested id.
   */
  private def byId(
      id: SchemaRegistryWithId.SchemaRegistryId,
      organizationId: OrganizationId,
      userEmail: Email
  ): Task[SchemaRegistry] = {
    kafkaClusterService.registryById(id, organizationId, userEmail).flatMap {
      case Some(SchemaRegistryWithId(_, registry)) => ZIO.succeed(registry)
      case None                                    => ZIO.fail(SchemaRegistryNotFound(id))
    }
  }

  override def isReachable(
      schemaRegistry: SchemaRegistry,
      certificates: List[KafkaServerCaPem],
      options: IsReachableOptions
  ): Task[Unit] =
    // Only Confluent-like registries use the CA certificates, packed with the registry into
    // connection params; the Glue check receives none.
    schemaRegistry match {
      case s: SchemaRegistry.ConfluentLike =>
        confluentService.isReachable(
          ConfluentSchemaRegistryConnectionParams(s, certificates),
          ConfluentLikeSchemaRegistryService.IsReachableOptions.from(options)
        )
      case s: SchemaRegistry.Glue => glueService.isReachable(s, GlueSchemaRegistryService.IsReachableOptions.from(options))
    }

  override def getSchemaRegistry(
      id: SchemaRegistryId,
      organizationId: OrganizationId,
      userEmail: Email
  ): Task[SchemaRegistry] = byId(id, organizationId, userEmail)
}

object SchemaRegistryServiceLive {
  /**
   * The three services are passed to the constructor in order, and building the layer itself
   * cannot fail.
   */
  val layer: URLayer[ConfluentLikeSchemaRegistryService with GlueSchemaRegistryService with KafkaClusterService, SchemaRegistryService] =
    ZLayer.fromFunction(new SchemaRegistryServiceLive(_, _, _))
}
