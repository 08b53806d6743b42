/*
 * Declares the two Aiven ACL endpoints of a cluster, both keyed by a username pattern in the path.
 * GET returns the topic and schema-registry ACLs, and PUT sends new ones and returns nothing.
 */
package io.alrelin.api.public

import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.api.public.dtos.accounts.AivenListAclResponse
import io.alrelin.api.public.dtos.acls.AivenAclsCreateRequest
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.devtools.api.common.types.aiven.AivenSAUsernamePattern
import sttp.tapir.*
import sttp.tapir.json.circe.*

/** ACLs of the service accounts of an Aiven cluster. */
object acls {
  /**
   * Both endpoints therefore take (ClusterSlug, AivenSAUsernamePattern) as their first inputs.
   */
  private val aivenAcls = endpoint
    .errorOut(ErrorInfo.output)
    .in("clusters" / path[ClusterSlug]("clusterSlug") / "aiven" / "acls" / path[AivenSAUsernamePattern]("usernamePattern"))

  val listAivenAcls: PublicEndpoint[(ClusterSlug, AivenSAUsernamePattern), ErrorInfo, AivenListAclResponse, Any] =
    aivenAcls.get.out(jsonBody[AivenListAclResponse])

  val putAivenAcl: PublicEndpoint[(ClusterSlug, AivenSAUsernamePattern, AivenAclsCreateRequest), ErrorInfo, Unit, Any] =
    aivenAcls.put.in(jsonBody[AivenAclsCreateRequest])
}
