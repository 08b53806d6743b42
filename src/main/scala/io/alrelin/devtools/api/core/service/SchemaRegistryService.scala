/*
 * Declares the schema-registry service contract: a reachability check taking a registry, its CA
 * certificates and an option choosing how the check runs, plus a lookup of a registry by id scoped
 * to an organization and a user email. The options are a sealed choice between a cached-client
 * call and a one-shot call with a timeout.
 */
package io.alrelin.devtools.api.core.service
import io.alrelin.core.domain.cluster.SchemaRegistryWithId.SchemaRegistryId
import io.alrelin.core.domain.cluster.SchemaRegistry
import io.alrelin.core.domain.clusters.values.KafkaServerCaPem
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.devtools.api.core.service.SchemaRegistryService.IsReachableOptions
import zio.{Duration, Task}

trait SchemaRegistryService {
  def isReachable(
      schemaRegistry: SchemaRegistry,
      certificates: List[KafkaServerCaPem],
      options: IsReachableOptions
  ): Task[Unit]

  def getSchemaRegistry(id: SchemaRegistryId, organizationId: OrganizationId, userEmail: Email): Task[SchemaRegistry]

}

object SchemaRegistryService {
  sealed trait IsReachableOptions
  object IsReachableOptions {
    case object CachedClientCall extends IsReachableOptions
    final case class OneShotCall(timeout: Duration) extends IsReachableOptions

    /**
     * The default option is the cached-client call, which carries no timeout.
     */
    def empty: IsReachableOptions = CachedClientCall
    def oneShotCall(timeout: Duration): IsReachableOptions = OneShotCall(timeout)
  }
}
