/*
 * Declares a service contract that returns one page of schema registry subject lines for an
 * organization's cluster, each line holding a subject's format, schema text, count and version,
 * together with a NotFound console error for a cluster that cannot be found.
 */
package io.alrelin.devtools.api.core.service

import caliban.schema.Schema
import io.alrelin.common.utils.PageRequest
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.devtools.api.common.CachePage
import io.alrelin.devtools.api.common.types.primitives.Natural
import io.alrelin.devtools.api.common.types.schemaregistry.SchemaVersion
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName
import io.alrelin.devtools.api.core.model.SchemaRegistryWithId.SchemaFormat
import io.alrelin.errors.ConsoleError
import io.alrelin.errors.ConsoleErrorKind.NotFound
import zio.Task

object ConfluentLikeSchemaRegistryListService {

  final case class SubjectLine(
      name: SubjectName,
      format: SchemaFormat,
      schema: String,
      count: Natural,
      version: SchemaVersion
  )

  object SubjectLine {
    /**
     * Caliban derives the GraphQL schema from the case class fields, and the lazy val builds this
     * implicit only on first use.
     */
    implicit lazy val schema: Schema[Any, SubjectLine] = Schema.gen[Any, SubjectLine]
  }

  /**
   * The details text embeds the cluster id through its string form.
   */
  case class ClusterNotFound(clusterId: ClusterId)
      extends ConsoleError(
        kind = NotFound,
        title = "Cluster not found",
        details = s"Cluster ${clusterId} not found"
      )
}

trait ConfluentLikeSchemaRegistryListService {
  /**
   * Callers may leave out contains, which then takes its default, and the Task yields a single
   * CachePage for the requested page.
   */
  def list(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      userEmail: Email,
      pageRequest: PageRequest,
      contains: String = ""
  ): Task[CachePage[ConfluentLikeSchemaRegistryListService.SubjectLine]]
}
