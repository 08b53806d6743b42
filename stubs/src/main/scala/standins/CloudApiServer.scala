// Stand-in for the cloud vendor's account/IAM REST API (service accounts v1 and iam/v2, API keys iam/v2), in memory.
package standins

import io.circe.Json
import io.circe.syntax.*

import java.nio.charset.StandardCharsets.UTF_8
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import scala.collection.mutable

/**
 * Accounts and keys live only in the maps of this instance, so they are lost with it, unlike the
 * cloud service, which keeps them. Every request runs inside synchronized, so concurrent calls see
 * one state.
 */
final class CloudApiServer {
  private final case class Account(resourceId: String, internalId: Int, name: String, description: String, created: String)
  private final case class ApiKey(id: String, name: String, description: String, owner: String, resource: String, environment: String, secret: String, created: String)

  /**
   * Only one Basic key:secret pair is accepted, read once from the environment with fixed
   * fallbacks, where the cloud service checks issued keys.
   */
  private val credentials = s"${sys.env.getOrElse("CLOUD_API_KEY", "cloud-dev-key")}:${sys.env.getOrElse("CLOUD_API_SECRET", "cloud-dev-secret")}"
  private val random      = new SecureRandom()
  private val accounts    = mutable.LinkedHashMap.empty[String, Account]
  private val keys        = mutable.LinkedHashMap.empty[String, ApiKey]

  private def token(alphabet: String, n: Int): String = Iterator.continually(alphabet(random.nextInt(alphabet.length))).take(n).mkString
  private val Upper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

  private def error(status: Int, detail: String): Full =
    Http.json(status, Json.obj("errors" -> List(Json.obj("status" -> status.toString.asJson, "detail" -> detail.asJson)).asJson))

  def handle(r: Req): Resp = synchronized {
    val authorised = r.header("Authorization").exists { h =>
      h.startsWith("Basic ") && scala.util.Try(new String(Base64.getDecoder.decode(h.drop(6).trim), UTF_8)).toOption.contains(credentials)
    }
    (r.method, r.path) match {
      case _ if !authorised => error(401, "Unauthorized")
      case ("GET", List("service_accounts")) =>
        Http.json(200, Json.obj("users" -> accounts.values.toList.map { a =>
          Json.obj("id" -> a.internalId.asJson, "resource_id" -> a.resourceId.asJson, "service_name" -> a.name.asJson, "service_description" -> a.description.asJson)
        }.asJson))
      case ("POST", List("iam", "v2", "service-accounts")) =>
        val c = r.json.hcursor
        c.get[String]("display_name").toOption.filter(_.nonEmpty) match {
          case None                                              => error(400, "display_name is required")
          case Some(name) if accounts.values.exists(_.name == name) => error(409, s"Service name is already in use: $name")
          case Some(name) =>
            // Internal ids are 100000 plus the count of accounts held plus one, so the first is
            // 100001. No account is ever removed here, so ids stay distinct.
            val a = Account("sa-" + token("abcdefghijklmnopqrstuvwxyz0123456789", 6), 100000 + accounts.size + 1, name, c.get[String]("description").getOrElse(""), Instant.now.toString)
            accounts(a.resourceId) = a
            Http.json(201, Json.obj(
              "api_version" -> "iam/v2".asJson, "kind" -> "ServiceAccount".asJson, "id" -> a.resourceId.asJson,
              "metadata" -> Json.obj("self" -> s"/iam/v2/service-accounts/${a.resourceId}".asJson, "created_at" -> a.created.asJson, "updated_at" -> a.created.asJson),
              "display_name" -> a.name.asJson, "description" -> a.description.asJson
            ))
        }
      case ("GET", List("iam", "v2", "api-keys")) =>
        val matching = keys.values.toList.filter(k =>
          r.query.get("spec.owner").forall(_ == k.owner) && r.query.get("spec.resource").forall(_ == k.resource)
        )
        val size = r.query.get("page_size").flatMap(_.toIntOption).filter(_ > 0).getOrElse(10)
        // page_token is a plain row offset here. For example, page_size=10&page_token=20 returns
        // matches 20 to 29, and the next link carries only page_size and page_token.
        val from = r.query.get("page_token").flatMap(_.toIntOption).getOrElse(0)
        val next = Option.when(from + size < matching.size)(s"/iam/v2/api-keys?page_size=$size&page_token=${from + size}")
        Http.json(200, Json.obj(
          "api_version" -> "iam/v2".asJson, "kind" -> "ApiKeyList".asJson,
          "metadata" -> Json.obj("first" -> s"/iam/v2/api-keys?page_size=$size".asJson, "next" -> Http.str(next)),
          "data" -> matching.slice(from, from + size).map(render).asJson
        ))
      case ("POST", List("iam", "v2", "api-keys")) =>
        val spec = r.json.hcursor.downField("spec")
        (spec.downField("owner").get[String]("id").toOption, spec.downField("resource").get[String]("id").toOption) match {
          case (Some(owner), Some(resource)) if accounts.contains(owner) && resource.nonEmpty =>
            val k = ApiKey(
              token(Upper, 16), spec.get[String]("display_name").getOrElse(""), spec.get[String]("description").getOrElse(""), owner, resource,
              spec.downField("resource").get[String]("environment").getOrElse(""), token(Upper + "abcdefghijklmnopqrstuvwxyz+/", 64), Instant.now.toString
            )
            keys(k.id) = k
            Http.json(202, render(k))
          case (Some(owner), Some(_)) => error(400, s"Owner $owner is not a service account")
          case _                      => error(400, "spec.owner.id and spec.resource.id are required")
        }
      case ("DELETE", List("iam", "v2", "api-keys", id)) =>
        if (keys.remove(id).isEmpty) error(404, s"API key $id not found") else Full(204, "", "application/json")
      case _ => error(404, "Not found")
    }
  }

  /** The secret is sent back with each key: the project's list call reads it too. */
  private def render(k: ApiKey): Json = Json.obj(
    "api_version" -> "iam/v2".asJson, "kind" -> "ApiKey".asJson, "id" -> k.id.asJson,
    "metadata" -> Json.obj("self" -> s"/iam/v2/api-keys/${k.id}".asJson, "created_at" -> k.created.asJson, "updated_at" -> k.created.asJson),
    "spec" -> Json.obj(
      "display_name" -> k.name.asJson, "description" -> k.description.asJson, "secret" -> k.secret.asJson,
      "owner" -> Json.obj("id" -> k.owner.asJson, "kind" -> "ServiceAccount".asJson),
      "resource" -> Json.obj("id" -> k.resource.asJson, "environment" -> k.environment.asJson, "kind" -> "Cluster".asJson)
    )
  )
}
