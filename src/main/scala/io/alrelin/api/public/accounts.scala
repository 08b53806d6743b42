/*
 * Declares the tapir endpoints for a cluster's service accounts, its Confluent service accounts
 * and their API keys, its Aiven service accounts, and its ACLs by principal. Each endpoint extends
 * the clusters/{clusterSlug} prefix, so the cluster slug is always the first input, followed by
 * path captures in path order and then the JSON body. Codecs come from ModelCodecs.
 */
package io.alrelin.api.public

import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.api.public.ModelCodecs.given
import io.alrelin.api.public.dtos.accounts.{AivenServiceAccountCreateRequest, AivenServiceAccountCreateResponse}
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.devtools.api.common.types.aiven.AivenSAUsername
import io.alrelin.devtools.api.core.model.acl.{AclBinding, AclPrincipal, AllAclForPrincipal}
import io.alrelin.devtools.api.core.model.confluent.*
import sttp.tapir.*
import sttp.tapir.json.circe.*

/** Service accounts, API keys and ACLs of a cluster. */
object accounts {
  private val cluster      = endpoint.errorOut(ErrorInfo.output).in("clusters" / path[ClusterSlug]("clusterSlug"))
  private val confluentSAs = cluster.in("confluent" / "service-accounts")
  /**
   * Adds a serviceAccountId capture after the Confluent prefix, so API key endpoints take
   * (ClusterSlug, ResourceId, ...) in that order, as in
   * clusters/{slug}/confluent/service-accounts/{id}/api-keys.
   */
  private val apiKeys      = confluentSAs.in(path[ResourceId]("serviceAccountId") / "api-keys")
  private val aivenSAs     = cluster.in("aiven" / "service-accounts")

  val listServiceAccounts: PublicEndpoint[ClusterSlug, ErrorInfo, Set[AclPrincipal], Any] =
    cluster.get.in("service-accounts").out(jsonBody[Set[AclPrincipal]])

  val listConfluentServiceAccounts: PublicEndpoint[ClusterSlug, ErrorInfo, Set[ServiceAccount], Any] =
    confluentSAs.get.out(jsonBody[Set[ServiceAccount]])

  val createConfluentServiceAccounts: PublicEndpoint[(ClusterSlug, CreateServiceAccount), ErrorInfo, ServiceAccount, Any] =
    confluentSAs.post.in(jsonBody[CreateServiceAccount]).out(jsonBody[ServiceAccount])

  val listConfluentApiKeys: PublicEndpoint[(ClusterSlug, ResourceId), ErrorInfo, Set[ApiKey], Any] =
    apiKeys.get.out(jsonBody[Set[ApiKey]])

  val createConfluentApiKeys: PublicEndpoint[(ClusterSlug, ResourceId, CreateApiKey), ErrorInfo, ApiKey, Any] =
    apiKeys.post.in(jsonBody[CreateApiKey]).out(jsonBody[ApiKey])

  val deleteConfluentApiKeys: PublicEndpoint[(ClusterSlug, ResourceId, ApiKeyId), ErrorInfo, Unit, Any] =
    // There is no body in or out; success is the empty Unit output.
    apiKeys.delete.in(path[ApiKeyId]("apiKeyId"))

  val listAivenServiceAccounts: PublicEndpoint[ClusterSlug, ErrorInfo, Set[AivenSAUsername], Any] =
    aivenSAs.get.out(jsonBody[Set[AivenSAUsername]])

  val deleteAivenServiceAccounts: PublicEndpoint[(ClusterSlug, AivenSAUsername), ErrorInfo, Unit, Any] =
    aivenSAs.delete.in(path[AivenSAUsername]("username"))

  val createAivenServicAccount
      : PublicEndpoint[(ClusterSlug, AivenServiceAccountCreateRequest), ErrorInfo, AivenServiceAccountCreateResponse, Any] =
    aivenSAs.post.in(jsonBody[AivenServiceAccountCreateRequest]).out(jsonBody[AivenServiceAccountCreateResponse])

  val putAcl: PublicEndpoint[(ClusterSlug, AllAclForPrincipal), ErrorInfo, Unit, Any] =
    // Sends the principal's whole ACL set as the body of a PUT to clusters/{slug}/acls.
    cluster.put.in("acls").in(jsonBody[AllAclForPrincipal])

  val getAcls: PublicEndpoint[(ClusterSlug, AclPrincipal), ErrorInfo, Set[AclBinding], Any] =
    // The principal is decoded from the path by the TextPlain codec in ModelCodecs, in Type:name
    // form.
    cluster.get.in("acls" / path[AclPrincipal]("principal")).out(jsonBody[Set[AclBinding]])
}
