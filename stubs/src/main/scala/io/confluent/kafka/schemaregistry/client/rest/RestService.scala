// Stand-in for the Confluent schema-registry library's RestService: the registry's public REST API over HttpURLConnection + Jackson.
package io.confluent.kafka.schemaregistry.client.rest

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.fasterxml.jackson.databind.node.ObjectNode
import io.confluent.kafka.schemaregistry.client.rest.entities.{Schema, SchemaReference}
import io.confluent.kafka.schemaregistry.client.rest.exceptions.RestClientException

import java.io.{FileInputStream, IOException, InputStream}
import java.net.{HttpURLConnection, URI, URLEncoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.security.KeyStore
import java.util.Base64
import javax.net.ssl.{HttpsURLConnection, KeyManagerFactory, SSLContext, SSLSocketFactory, TrustManagerFactory}
import scala.jdk.CollectionConverters.*
import scala.util.Using

class RestService(baseUrl: String) {
  private val mapper = new ObjectMapper()
  private val urls: List[URI] = baseUrl.split(",").toList.map(_.trim).filter(_.nonEmpty).map(u => URI.create(u.stripSuffix("/")))

  @volatile private var connectTimeoutMs                 = 60000
  @volatile private var readTimeoutMs                    = 60000
  @volatile private var sslSocketFactory: SSLSocketFactory = null
  @volatile private var headers: Map[String, String]     = Map.empty

  def setHttpConnectTimeoutMs(timeoutMs: Int): Unit            = connectTimeoutMs = timeoutMs
  def setHttpReadTimeoutMs(timeoutMs: Int): Unit               = readTimeoutMs = timeoutMs
  def setSslSocketFactory(sslSocketFactory: SSLSocketFactory): Unit = this.sslSocketFactory = sslSocketFactory

  // GET /schemas: every schema version, optionally filtered by subject prefix.
  def getSchemas(subjectPrefix: String, lookupDeletedSchema: Boolean, latestOnly: Boolean): java.util.List[Schema] =
    elements(
      request("GET", "/schemas", Option(subjectPrefix).map("subjectPrefix" -> _).toList ++ flag("deleted", lookupDeletedSchema) ++ flag("latestOnly", latestOnly))
    ).map(toSchema(_, null)).asJava

  // Client settings: basic or bearer authentication, extra headers, and schema.registry.ssl.* key/trust stores.
  private[client] def configure(originals: java.util.Map[String, ?], httpHeaders: java.util.Map[String, String]): Unit = {
    val conf = Option(originals).map(_.asScala.collect { case (k, v) if v != null => k -> v.toString }.toMap).getOrElse(Map.empty)
    def get(key: String) = conf.get(key).orElse(conf.get("schema.registry." + key))
    // Only the USER_INFO and URL sources give basic credentials here. Any other source, such as
    // the library's SASL_INHERIT, falls to None and sends no basic Authorization header.
    val basic = get("basic.auth.credentials.source").map(_.toUpperCase) match {
      case Some("USER_INFO") => get("basic.auth.user.info")
      case Some("URL")       => urls.headOption.flatMap(u => Option(u.getRawUserInfo))
      case _                 => None
    }
    // STATIC_TOKEN is the only bearer source read here. Sources the library also supports, such as
    // OAUTHBEARER, yield no token, so no Bearer header is sent.
    val bearer = get("bearer.auth.credentials.source").map(_.toUpperCase) match {
      case Some("STATIC_TOKEN") => get("bearer.auth.token")
      case _                    => None
    }
    val auth = basic.map(b => "Basic " + Base64.getEncoder.encodeToString(b.getBytes(UTF_8))).orElse(bearer.map("Bearer " + _))
    headers = Option(httpHeaders).map(_.asScala.toMap).getOrElse(Map.empty) ++ auth.map("Authorization" -> _)
    if (conf.contains("schema.registry.ssl.truststore.location") || conf.contains("schema.registry.ssl.keystore.location"))
      setSslSocketFactory(sslContext(conf).getSocketFactory)
  }

  private def sslContext(conf: Map[String, String]): SSLContext = {
    def store(prefix: String): Option[(KeyStore, Array[Char])] =
      conf.get(s"schema.registry.ssl.$prefix.location").map { location =>
        val password = conf.get(s"schema.registry.ssl.$prefix.password").map(_.toCharArray).orNull
        val ks       = KeyStore.getInstance(conf.getOrElse(s"schema.registry.ssl.$prefix.type", "JKS"))
        Using.resource(new FileInputStream(location))(in => ks.load(in, password))
        ks -> password
      }
    val keyManagers = store("keystore").map { case (ks, password) =>
      val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
      kmf.init(ks, conf.get("schema.registry.ssl.key.password").map(_.toCharArray).getOrElse(password))
      kmf.getKeyManagers
    }
    val trustManagers = store("truststore").map { case (ks, _) =>
      val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
      tmf.init(ks)
      tmf.getTrustManagers
    }
    val ctx = SSLContext.getInstance(conf.getOrElse("schema.registry.ssl.protocol", "TLS"))
    ctx.init(keyManagers.orNull, trustManagers.orNull, null)
    ctx
  }

  // ---- endpoints used by CachedSchemaRegistryClient ----

  private[client] def registerSchema(subject: String, schema: String, schemaType: String, references: java.util.List[SchemaReference], normalize: Boolean, version: Int, id: Int): Int = {
    val body = schemaBody(schema, schemaType, references)
    if (version > 0) body.put("version", version)
    if (id > 0) body.put("id", id)
    request("POST", s"/subjects/${enc(subject)}/versions", flag("normalize", normalize), Some(body)).path("id").asInt()
  }

  // POST /subjects/{subject}: the registered version (with its id) matching the schema
  private[client] def lookUpSubjectVersion(subject: String, schema: String, schemaType: String, references: java.util.List[SchemaReference], normalize: Boolean): Schema =
    toSchema(request("POST", s"/subjects/${enc(subject)}", flag("normalize", normalize), Some(schemaBody(schema, schemaType, references))), subject)

  /**
   * These endpoint methods are private[client], so only code in the client package can call them.
   * The library's RestService exposes its endpoint methods publicly.
   */
  private[client] def getId(id: Int, subject: String): Schema =
    toSchema(request("GET", s"/schemas/ids/$id", Option(subject).map("subject" -> _).toList), subject)

  private[client] def getAllSubjectsById(id: Int): java.util.List[String] =
    elements(request("GET", s"/schemas/ids/$id/subjects")).map(_.asText()).asJava

  private[client] def getVersion(subject: String, version: String, lookupDeleted: Boolean): Schema =
    toSchema(request("GET", s"/subjects/${enc(subject)}/versions/$version", flag("deleted", lookupDeleted)), subject)

  private[client] def getAllVersions(subject: String): java.util.List[Integer] =
    elements(request("GET", s"/subjects/${enc(subject)}/versions")).map(v => Integer.valueOf(v.asInt())).asJava

  private[client] def getAllSubjects(lookupDeleted: Boolean): java.util.List[String] =
    elements(request("GET", "/subjects", flag("deleted", lookupDeleted))).map(_.asText()).asJava

  // (is_compatible, messages) against the latest version
  private[client] def testCompatibility(subject: String, schema: String, schemaType: String, references: java.util.List[SchemaReference], verbose: Boolean): (Boolean, List[String]) = {
    val answer = request(
      "POST",
      s"/compatibility/subjects/${enc(subject)}/versions/latest",
      flag("verbose", verbose),
      Some(schemaBody(schema, schemaType, references))
    )
    answer.path("is_compatible").asBoolean(false) -> elements(answer.path("messages")).map(_.asText())
  }

  private[client] def updateConfig(subject: String, compatibility: String): String = {
    val body = mapper.createObjectNode().put("compatibility", compatibility)
    request("PUT", configPath(subject), Nil, Some(body)).path("compatibility").asText(null)
  }

  private[client] def getConfig(subject: String): String =
    request("GET", configPath(subject)).path("compatibilityLevel").asText(null)

  private[client] def deleteConfig(subject: String): Unit = request("DELETE", configPath(subject))

  private[client] def setMode(mode: String, subject: String): String =
    request("PUT", modePath(subject), Nil, Some(mapper.createObjectNode().put("mode", mode))).path("mode").asText(null)

  private[client] def getMode(subject: String): String = request("GET", modePath(subject)).path("mode").asText(null)

  private[client] def deleteSubject(subject: String, permanent: Boolean): java.util.List[Integer] =
    elements(request("DELETE", s"/subjects/${enc(subject)}", flag("permanent", permanent))).map(v => Integer.valueOf(v.asInt())).asJava

  private[client] def deleteSchemaVersion(subject: String, version: String, permanent: Boolean): Integer =
    Integer.valueOf(request("DELETE", s"/subjects/${enc(subject)}/versions/$version", flag("permanent", permanent)).asInt())

  // ---- plumbing ----

  private def configPath(subject: String) = if (subject == null) "/config" else s"/config/${enc(subject)}"
  private def modePath(subject: String)   = if (subject == null) "/mode" else s"/mode/${enc(subject)}"
  private def flag(name: String, on: Boolean) = if (on) List(name -> "true") else Nil
  private def enc(s: String)                  = URLEncoder.encode(s, UTF_8).replace("+", "%20")
  private def elements(node: JsonNode): List[JsonNode] = if (node.isArray) node.elements().asScala.toList else Nil

  private def schemaBody(schema: String, schemaType: String, references: java.util.List[SchemaReference]): ObjectNode = {
    val body = mapper.createObjectNode().put("schema", schema)
    if (schemaType != null && schemaType != "AVRO") body.put("schemaType", schemaType)
    if (references != null && !references.isEmpty) {
      val refs = body.putArray("references")
      references.forEach(r => refs.addObject().put("name", r.getName).put("subject", r.getSubject).put("version", r.getVersion.intValue()))
    }
    body
  }

  private def toSchema(node: JsonNode, subject: String): Schema = {
    def int(field: String): Integer = if (node.hasNonNull(field)) Integer.valueOf(node.get(field).asInt()) else null
    val references = elements(node.path("references")).map { r =>
      SchemaReference(r.path("name").asText(), r.path("subject").asText(), Integer.valueOf(r.path("version").asInt()))
    }
    Schema(
      subject = if (node.hasNonNull("subject")) node.get("subject").asText() else subject,
      version = int("version"),
      id = int("id"),
      schemaType = if (node.hasNonNull("schemaType")) node.get("schemaType").asText() else "AVRO",
      references = references.asJava,
      schema = node.path("schema").asText(null)
    )
  }

  private def request(method: String, path: String, query: List[(String, String)] = Nil, body: Option[JsonNode] = None): JsonNode = {
    val queryString = if (query.isEmpty) "" else query.map { case (k, v) => s"$k=${enc(v)}" }.mkString("?", "&", "")
    var lastError: IOException = new IOException(s"No schema registry URL in '$baseUrl'")
    // Each request tries the URLs in their listed order, starting again from the first every time.
    // The library's RestService instead records a failed URL and starts later requests at the next
    // one.
    urls.iterator
      .map { base =>
        val target = new URI(base.getScheme, null, base.getHost, base.getPort, null, null, null).toString +
          Option(base.getRawPath).getOrElse("") + path + queryString
        try Some(send(method, target, body))
        catch { case e: IOException => lastError = e; None }
      }
      .collectFirst { case Some(answer) => answer }
      .getOrElse(throw lastError)
  }

  private def send(method: String, target: String, body: Option[JsonNode]): JsonNode = {
    val connection = URI.create(target).toURL.openConnection().asInstanceOf[HttpURLConnection]
    try {
      connection match {
        case https: HttpsURLConnection if sslSocketFactory != null => https.setSSLSocketFactory(sslSocketFactory)
        case _                                                     => ()
      }
      connection.setRequestMethod(method)
      connection.setConnectTimeout(connectTimeoutMs)
      connection.setReadTimeout(readTimeoutMs)
      connection.setUseCaches(false)
      connection.setRequestProperty("Accept", "application/vnd.schemaregistry.v1+json, application/vnd.schemaregistry+json, application/json")
      headers.foreach { case (k, v) => connection.setRequestProperty(k, v) }
      body.foreach { b =>
        connection.setDoOutput(true)
        connection.setRequestProperty("Content-Type", "application/vnd.schemaregistry.v1+json")
        Using.resource(connection.getOutputStream)(_.write(mapper.writeValueAsBytes(b)))
      }
      val status = connection.getResponseCode
      if (status / 100 == 2) {
        val text = readAll(connection.getInputStream)
        if (text.isBlank) mapper.nullNode() else mapper.readTree(text)
      } else {
        val text  = Option(connection.getErrorStream).map(readAll).getOrElse("")
        // When the error body is not a JSON object, this stub uses the HTTP status as the error
        // code. The library's RestService reports its JSON-parse error code, 50005, in that case.
        val error = scala.util.Try(mapper.readTree(text)).toOption.filter(_.isObject)
        throw new RestClientException(
          error.flatMap(e => Option(e.get("message"))).map(_.asText()).getOrElse(if (text.isBlank) connection.getResponseMessage else text),
          status,
          error.flatMap(e => Option(e.get("error_code"))).map(_.asInt()).getOrElse(status)
        )
      }
    } finally connection.disconnect()
  }

  private def readAll(in: InputStream): String = Using.resource(in)(s => new String(s.readAllBytes(), UTF_8))
}
