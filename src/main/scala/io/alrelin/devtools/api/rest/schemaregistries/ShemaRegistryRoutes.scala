/*
 * Defines internal API endpoints for browsing the schema registry subjects of a cluster. Each
 * handler pattern-matches the path and request input, takes the email from the caller value that
 * internalApi passes in, and fixes the organization to the default one. It then delegates to
 * ShemaRegistrySharedRoutesLogic, and endpoints gathers both routes for registration.
 */
package io.alrelin.devtools.api.rest.schemaregistries

import io.alrelin.admin.api.common.SegmentInterceptorService
import io.alrelin.admin.api.common.adapters.AuthenticationChecker
import io.alrelin.admin.service.{ CertificateService, KafkaClusterService }
import io.alrelin.api.confluentSchemaRegistries
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.devtools.api.core.service.ConfluentLikeSchemaRegistryService
import io.alrelin.metadata.db.repository.SchemaMetadataRepository
import io.alrelin.admin.api.common.EndpointImplicitHelpers.*
import sttp.tapir.ztapir.ZServerEndpoint

object ShemaRegistryRoutes {
  /**
   * The ZIO environment that both endpoints are typed against.
   */
  type Env = AuthenticationChecker
    & PlatformPermissionService
    & SchemaMetadataRepository
    & KafkaClusterService
    & ConfluentLikeSchemaRegistryService
    & CertificateService
    & SegmentInterceptorService

  val listSubjects: ZServerEndpoint[Env, Any] =
    confluentSchemaRegistries.listSubjects
      .internalApi { apiCaller => { case (clusterSlug, subjectsRequest) =>
        // Request fields are renamed on the way through: filter, descSort and itemsPerPage become
        // filters, desc and pageSize. The organization is always OrganizationId.defaultOrg and is
        // never read from the request.
        ShemaRegistrySharedRoutesLogic.listSubjects(
          userEmail = apiCaller.userEmail,
          organizationId = OrganizationId.defaultOrg,
          clusterSlug = clusterSlug,
          filters = subjectsRequest.filter,
          sort = subjectsRequest.sort,
          desc = subjectsRequest.descSort,
          page = subjectsRequest.page,
          pageSize = subjectsRequest.itemsPerPage
        )
      }}

  val getSubjectsFromSchemaId: ZServerEndpoint[Env, Any] =
    confluentSchemaRegistries.getSubjectsFromSchemaId
      .internalApi { apiCaller => { case (clusterSlug, schemaId) =>
        ShemaRegistrySharedRoutesLogic.getSubjectsFromSchemaId(
          userEmail = apiCaller.userEmail,
          organizationId = OrganizationId.defaultOrg,
          clusterSlug = clusterSlug,
          schemaId = schemaId
        )
      }}

  val endpoints = List(
    listSubjects,
    getSubjectsFromSchemaId
  )
}
