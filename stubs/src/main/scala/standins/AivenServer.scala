// Stand-in for the Aiven REST API (service users, Kafka ACLs and schema-registry ACLs of one Kafka service), in memory.
package standins

import io.circe.Json
import io.circe.syntax.*
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

import java.math.BigInteger
import java.security.{KeyPair, KeyPairGenerator, SecureRandom}
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.{Base64, Date}
import scala.collection.mutable

final class AivenServer {
  private val project = sys.env.getOrElse("AIVEN_PROJECT", "dev-project")
  private val service = sys.env.getOrElse("AIVEN_SERVICE", "dev-kafka")
  private val token   = sys.env.getOrElse("AIVEN_API_TOKEN", "aiven-dev-token")
  private val created = Instant.now.toString
  private val random  = new SecureRandom()

  private def keyPair(): KeyPair = { val g = KeyPairGenerator.getInstance("RSA"); g.initialize(2048); g.generateKeyPair() }
  private def pem(kind: String, der: Array[Byte]): String =
    s"-----BEGIN $kind-----\n${Base64.getMimeEncoder(64, "\n".getBytes).encodeToString(der)}\n-----END $kind-----\n"
  /**
   * One CA key pair is made for each server instance, so client certificates issued by an earlier
   * instance do not chain to the current CA, whereas an Aiven project keeps one CA for its
   * services.
   */
  private val caKeys = keyPair()
  private val caName = new X500Name(s"CN=$project project CA")

  /** A client certificate for the user, signed by the project's CA, and its private key. */
  private def certificate(user: String): (String, String, Instant) = {
    val keys     = keyPair()
    val notAfter = Instant.now.plus(825, ChronoUnit.DAYS)
    val holder = new JcaX509v3CertificateBuilder(caName, new BigInteger(64, random), Date.from(Instant.now), Date.from(notAfter), new X500Name(s"CN=$user"), keys.getPublic)
      .build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate))
    (pem("CERTIFICATE", holder.getEncoded), pem("PRIVATE KEY", keys.getPrivate.getEncoded), notAfter)
  }

  private def newUser(name: String, kind: String): Json = {
    val (cert, key, notAfter) = certificate(name)
    val password              = Iterator.continually(random.nextInt(36)).map(Character.forDigit(_, 36)).take(24).mkString
    Json.obj(
      "username" -> name.asJson, "type" -> kind.asJson, "password" -> password.asJson, "access_cert" -> cert.asJson,
      "access_key" -> key.asJson, "access_cert_not_valid_after_time" -> notAfter.toString.asJson
    )
  }

  private def aclEntry(id: String, permission: String, field: String, value: String, user: String): (String, Json) =
    id -> Json.obj("id" -> id.asJson, "permission" -> permission.asJson, field -> value.asJson, "username" -> user.asJson)

  // A new service has its primary user and that user's default ACLs.
  private val users  = mutable.LinkedHashMap("avnadmin" -> newUser("avnadmin", "primary"))
  private val acls   = mutable.LinkedHashMap(aclEntry("default-ab-admin", "admin", "topic", "*", "avnadmin"))
  private val srAcls = mutable.LinkedHashMap(
    aclEntry("default-sr-admin-config", "schema_registry_write", "resource", "Config:", "avnadmin"),
    aclEntry("default-sr-admin-subject", "schema_registry_write", "resource", "Subject:*", "avnadmin")
  )

  private def message(status: Int, msg: String): Full =
    Http.json(status, Json.obj("message" -> msg.asJson, "errors" -> List(Json.obj("message" -> msg.asJson, "status" -> status.asJson)).asJson))

  def handle(r: Req): Resp = synchronized {
    val authorised = r.header("Authorization").exists(h => h.split("\\s+", 2).toList.lastOption.contains(token) && h.matches("(?i)(aivenv1|bearer) .*"))
    r.path match {
      case _ if !authorised => message(401, "Invalid token")
      case "v1" :: "project" :: p :: "service" :: s :: rest =>
        if (p != project) message(404, s"Project does not exist")
        else if (s != service) message(404, s"Service $s does not exist")
        else
          (r.method, rest) match {
            case ("GET", Nil) =>
              // Only a few service fields are sent, whereas the Aiven service object also carries
              // fields such as plan, cloud_name and service_uri, which are never returned here.
              Http.json(200, Json.obj("service" -> Json.obj(
                "service_name" -> service.asJson, "service_type" -> "kafka".asJson, "state" -> "RUNNING".asJson,
                "create_time" -> created.asJson, "users" -> users.values.toList.asJson
              )))
            case ("POST", List("user")) =>
              r.json.hcursor.get[String]("username").toOption.filter(_.matches("[a-zA-Z0-9_][a-zA-Z0-9_.@-]{0,63}")) match {
                case None                       => message(400, "Invalid username")
                case Some(u) if users.contains(u) => message(409, s"User $u already exists")
                case Some(u) =>
                  users(u) = newUser(u, "normal")
                  Http.json(200, Json.obj("message" -> "created".asJson, "user" -> users(u)))
              }
            case ("DELETE", List("user", u)) =>
              if (!users.contains(u)) message(404, s"User $u does not exist")
              else if (u == "avnadmin") message(400, "The primary service user cannot be deleted")
              else { users.remove(u); Http.json(200, Json.obj("message" -> "deleted".asJson)) }
            case (m, "acl" :: id)                                => acl(m, id, acls, "topic", Set("admin", "read", "readwrite", "write"), r)
            case (m, "kafka" :: "schema-registry" :: "acl" :: id) =>
              acl(m, id, srAcls, "resource", Set("schema_registry_read", "schema_registry_write"), r)
            case _ => message(404, "Not found")
          }
      case _ => message(404, "Not found")
    }
  }

  private def acl(method: String, id: List[String], store: mutable.LinkedHashMap[String, Json], field: String, permissions: Set[String], r: Req): Full = {
    def listing(msg: Option[String]) = Http.json(200, Json.obj("acl" -> store.values.toList.asJson, "message" -> Http.str(msg)))
    (method, id) match {
      case ("GET", Nil) => listing(None)
      case ("POST", Nil) =>
        val c = r.json.hcursor
        (c.get[String]("permission").toOption, c.get[String](field).toOption, c.get[String]("username").toOption) match {
          case (Some(p), Some(v), Some(u)) if permissions(p) && v.nonEmpty && u.nonEmpty =>
            val valid = field != "resource" || v.startsWith("Config:") || v.startsWith("Subject:")
            if (!valid) message(400, s"Invalid resource $v")
            else {
              val newId = "acl" + java.lang.Long.toHexString(random.nextLong() & 0xffffffffffL)
              store += aclEntry(newId, p, field, v, u)
              listing(Some("added"))
            }
          case _ => message(400, s"permission (one of ${permissions.mkString(", ")}), $field and username are required")
        }
      case ("DELETE", List(aclId)) =>
        if (store.remove(aclId).isEmpty) message(404, s"ACL entry $aclId not found") else listing(Some("deleted"))
      case _ => message(405, "Method not allowed")
    }
  }
}
