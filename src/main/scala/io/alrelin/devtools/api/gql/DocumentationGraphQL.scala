/*
 * Builds the GraphQL API from the documentation resolver, and the API needs the platform
 * permission and session services in its environment.
 */
package io.alrelin.devtools.api.gql

import caliban.{GraphQL, graphQL}
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.devtools.api.SessionService

object DocumentationGraphQL extends GraphQlSchema[Any] {

  val api: GraphQL[PlatformPermissionService & SessionService] = graphQL(
    DocumentationResolver.resolver
  )
}
