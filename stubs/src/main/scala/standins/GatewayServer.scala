// Stand-in for the gateway's admin REST API (health, interceptors of each virtual cluster, plugin catalogue), in memory.
package standins

import io.circe.{Json, JsonObject}
import io.circe.syntax.*

import java.nio.charset.StandardCharsets.UTF_8
import java.time.Instant
import java.util.Base64
import scala.collection.mutable

/**
 * Interceptors are kept per virtual cluster, in memory, for the life of this instance, and every
 * request is handled inside synchronized.
 */
final class GatewayServer {
  private val credentials = s"${sys.env.getOrElse("GATEWAY_ADMIN_USER", "admin")}:${sys.env.getOrElse("GATEWAY_ADMIN_PASSWORD", "admin")}"
  private val started     = Instant.now.toString

  private def plugin(id: String, title: String, parent: String, readme: String): (String, Json) =
    id -> Json.obj(
      "pluginId" -> id.asJson, "title" -> title.asJson, "description" -> readme.linesIterator.next().asJson,
      "version" -> "1.0.0".asJson, "parent" -> parent.asJson, "tags" -> List(parent).asJson, "readme" -> readme.asJson
    )

  /** This gateway's own product catalogue: the interceptor plugins it ships. */
  private val plugins = Map(
    plugin("standins.gateway.TopicPolicyPlugin", "Topic creation policy", "Safeguard",
      "Rejects topic creations whose partitions or replication factor fall outside the configured bounds.\n\nConfig: `numPartition` and `replicationFactor`, each `{\"min\": n, \"max\": n}`."),
    plugin("standins.gateway.ReadOnlyTopicPlugin", "Read-only topics", "Safeguard",
      "Rejects produce requests to the topics matching the configured pattern.\n\nConfig: `topic`, a regular expression."),
    plugin("standins.gateway.FieldMaskingPlugin", "Field masking", "Data security",
      "Masks the configured record fields for the consumers it applies to.\n\nConfig: `policies`, a list of `{\"name\", \"fields\": [..], \"rule\": {\"type\": \"MASK_ALL\"}}`.")
  )

  private val interceptors = mutable.Map.empty[String, mutable.LinkedHashMap[String, Json]]

  private def message(status: Int, msg: String): Full = Http.json(status, Json.obj("message" -> msg.asJson))

  def handle(r: Req): Resp = synchronized {
    val authorised = r.header("Authorization").exists { h =>
      h.startsWith("Basic ") && scala.util.Try(new String(Base64.getDecoder.decode(h.drop(6).trim), UTF_8)).toOption.contains(credentials)
    }
    (r.method, r.path) match {
      // Health is matched before the credential check, so it answers without an Authorization
      // header. Only its time field, the start time, varies.
      case ("GET", List("health")) =>
        val buildInfo = Json.obj("version" -> "1.0.0".asJson, "time" -> started.asJson, "commit" -> "stand-in".asJson)
        Http.json(200, Json.obj(
          "status"  -> "UP".asJson,
          "checks"  -> List(Json.obj("id" -> "buildInfo".asJson, "status" -> "UP".asJson, "data" -> buildInfo)).asJson,
          "outcome" -> "UP".asJson
        ))
      case _ if !authorised => message(401, "Unauthorized")
      case ("GET", List("admin", "plugins", "v1", "extended")) => Http.json(200, Json.obj("plugins" -> plugins.values.toList.asJson))
      case ("GET", List("admin", "interceptors", "v1", "vcluster", vc, "interceptors")) =>
        Http.json(200, Json.obj("interceptors" -> interceptors.get(vc).fold(List.empty[Json])(_.values.toList).asJson))
      case (method, List("admin", "interceptors", "v1", "vcluster", vc, "interceptor", name)) =>
        val existing = interceptors.getOrElseUpdate(vc, mutable.LinkedHashMap.empty)
        method match {
          case "POST" if existing.contains(name) => message(409, s"Interceptor $name already exists")
          case "POST"                            => save(existing, name, Json.obj(), r.json, complete = true)
          case "PUT" | "DELETE" if !existing.contains(name) => message(404, s"Interceptor $name not found")
          case "PUT"                             => save(existing, name, existing(name), r.json, complete = false)
          case "DELETE"                          => existing.remove(name); Full(204, "", "application/json")
          case _                                 => message(405, "Method not allowed")
        }
      case _ => message(404, "Not found")
    }
  }

  /** Creation needs every field; an update replaces the fields it carries. */
  private def save(into: mutable.LinkedHashMap[String, Json], name: String, old: Json, body: Json, complete: Boolean): Resp = {
    val fields = body.asObject.fold(List.empty[(String, Json)])(_.toList.filter(kv => Set("pluginClass", "priority", "config")(kv._1)))
    val merged = Json.fromJsonObject(fields.foldLeft(old.asObject.getOrElse(JsonObject.empty)) { case (o, (k, v)) => o.add(k, v) }.add("name", name.asJson))
    val c      = merged.hcursor
    c.get[String]("pluginClass").toOption match {
      case None                                                  => message(400, "pluginClass is required")
      case Some(p) if !plugins.contains(p)                       => message(400, s"Plugin class $p not found")
      // A missing or non-integer priority is rejected the same way as zero or a negative number.
      case _ if c.get[Int]("priority").toOption.forall(_ < 1)    => message(400, "priority must be a positive integer")
      case _ if !c.downField("config").focus.forall(_.isObject)  => message(400, "config must be an object")
      case _ =>
        into(name) = merged.mapObject(o => if (o.contains("config")) o else o.add("config", Json.obj()))
        Http.json(if (complete) 201 else 200, into(name))
    }
  }
}
