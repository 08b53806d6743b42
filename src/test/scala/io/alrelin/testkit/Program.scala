/*
 * The first read of `port` starts the program in its own JVM on a free port and waits until it
 * accepts connections. It then seeds the console database over JDBC with the organization, user,
 * tokens and clusters the tests log in with. `call`, `graphql` and `subscribe` each read `port`,
 * so whichever is used first triggers startup. `sql` and `exists` open a fresh connection per
 * statement. A shutdown hook destroys the child and deletes the organization row.
 */
package io.alrelin.testkit

import io.circe.Json
import io.circe.parser.parse

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse, WebSocket}
import java.nio.file.Files
import java.sql.DriverManager
import java.util.UUID
import java.util.concurrent.{CompletionStage, LinkedBlockingQueue, TimeUnit}

/**
 * The program started as its main starts it (its own JVM, on a free port, with the hosts of scripts/hosts), and
 * the rows its users need: an organization, a user in an admin group with a token, an admin token, and a cluster
 * `local` on the local broker with its schema registry, Glue registry-less twin `glue` and Kafka Connect `c`.
 */
object Program {
  /**
   * The id falls in 900000 to 999998, which does not overlap the 800000 range drawn in Admin.
   */
  val orgId: Int          = 900000 + scala.util.Random.nextInt(99999)
  val email: String       = "jobs@example.org"
  val userToken: String   = s"user-${UUID.randomUUID()}"
  val adminToken: String  = s"admin-${UUID.randomUUID()}"
  val clusterId: UUID     = UUID.randomUUID()
  val connectId: UUID     = UUID.randomUUID()
  val glueClusterId: UUID = UUID.randomUUID()

  private val http = HttpClient.newHttpClient()

  def sql(statement: String, params: Any*): Unit = run(statement, params)(_.execute())

  /** Whether the query finds a row. */
  def exists(statement: String, params: Any*): Boolean = run(statement, params)(_.executeQuery().next())

  /**
   * The connection is closed even when `f` throws, so `f` must read its results before returning.
   */
  private def run[A](statement: String, params: Seq[Any])(f: java.sql.PreparedStatement => A): A = {
    val c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/console", "console", "console")
    try { val st = c.prepareStatement(statement); params.zipWithIndex.foreach((p, i) => st.setObject(i + 1, p)); f(st) }
    finally c.close()
  }

  lazy val port: Int = {
    // Binding port 0 gets a free port from the OS. The socket is closed at once so that the child
    // can bind the port.
    val port    = { val s = new java.net.ServerSocket(0); try s.getLocalPort finally s.close() }
    val builder = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "io.alrelin.devtools.api.Main")
    builder.environment().put("PORT", port.toString)
    builder.environment().put("PLUGINS_DIR", Files.createTempDirectory("plugins").toString)
    val process = builder.redirectErrorStream(true).redirectOutput(Files.createTempFile("program", ".log").toFile).start()
    // The hook is registered before the wait, so the child is destroyed at JVM exit even when
    // startup fails.
    sys.addShutdownHook { process.destroy(); sql("delete from cdk_admin.organizations where id = ?", Int.box(orgId)) }
    // Polls every 500 ms for up to 180 s. A child that has died fails at once instead of waiting
    // for the deadline.
    val deadline = System.currentTimeMillis() + 180000
    while (scala.util.Try(new java.net.Socket("localhost", port).close()).isFailure) {
      if (!process.isAlive || System.currentTimeMillis() > deadline) sys.error("the program did not start")
      Thread.sleep(500)
    }
    // The group id reuses the organization id.
    val group = Int.box(orgId)
    // The lazy val runs this seeding once per JVM. The organization row comes before every row
    // that carries its id.
    sql("insert into cdk_admin.organizations (id, name) values (?, 'jobs')", Int.box(orgId))
    sql("insert into cdk_admin.users (organization_id, email) values (?, ?)", Int.box(orgId), email)
    sql("insert into cdk_admin.user_tokens (token, organization_id, user_email) values (?, ?, ?)", userToken, Int.box(orgId), email)
    sql("insert into cdk_admin.admin_tokens (token, organization_id, name) values (?, ?, 'jobs')", adminToken, Int.box(orgId))
    sql("insert into cdk_admin.groups (id, organization_id, name, is_admin) values (?, ?, 'admins', true)", group, Int.box(orgId))
    sql("insert into cdk_admin.group_members (group_id, user_email) values (?, ?)", group, email)
    for ((id, slug) <- List(clusterId -> "local", glueClusterId -> "glue"))
      sql("insert into cdk_admin.clusters (id, organization_id, slug, name, bootstrap_servers) values (?, ?, ?, ?, 'localhost:9092')",
        id, Int.box(orgId), slug, slug)
    sql("insert into cdk_admin.schema_registries (id, cluster_id, kind, url) values (?, ?, 'ConfluentLike', 'http://localhost:8081')",
      UUID.randomUUID(), clusterId)
    sql("""insert into cdk_admin.schema_registries (id, cluster_id, kind, region, registry_name, amazon_security)
           values (?, ?, 'Glue', 'us-east-1', 'default-registry', '{"type":"Credentials","accessKeyId":"test","secretKey":"test"}'::jsonb)""",
      UUID.randomUUID(), glueClusterId)
    sql("insert into cdk_admin.kafka_connects (id, cluster_id, slug, name, url) values (?, ?, 'c', 'c', 'http://localhost:8083')",
      connectId, clusterId)
    port
  }

  /** An HTTP call to the program: status and JSON body (Json.Null when the body is not JSON). */
  def call(method: String, path: String, token: Option[String], body: Option[Json] = None): (Int, Json) = {
    // Content-Type is set even with no body. With no token, no Authorization header is sent.
    val request = HttpRequest.newBuilder(URI.create(s"http://localhost:$port$path"))
      .method(method, body.fold(HttpRequest.BodyPublishers.noBody())(b => HttpRequest.BodyPublishers.ofString(b.noSpaces)))
      .header("Content-Type", "application/json")
    // HttpRequest.Builder is mutable, so `header` adds to `request` in place.
    token.foreach(t => request.header("Authorization", s"Bearer $t"))
    // A body that is not JSON, including an empty one, becomes Json.Null, so callers rely on the
    // status.
    val response = http.send(request.build(), HttpResponse.BodyHandlers.ofString())
    (response.statusCode(), parse(response.body()).getOrElse(Json.Null))
  }

  /** A GraphQL query or mutation over HTTP with the user's token (or another): the whole response. */
  def graphql(query: String, token: Option[String] = Some(userToken)): Json =
    // Returns only the body; the HTTP status is dropped.
    call("POST", "/api/graphql", token, Some(Json.obj("query" -> Json.fromString(query))))._2

  /** A GraphQL subscription over the websocket (graphql-transport-ws): every `next` payload, then the end message. */
  def subscribe(query: String, token: String = userToken, timeoutSeconds: Int = 60): (List[Json], Json) = {
    val messages = new LinkedBlockingQueue[Json]()
    // Appends fragments until `last`, then parses the whole message; text that is not JSON is
    // dropped. request(1) asks for the next message, and a null return lets the WebSocket reuse
    // the data at once.
    val listener = new WebSocket.Listener {
      private val text = new StringBuilder
      override def onText(ws: WebSocket, data: CharSequence, last: Boolean): CompletionStage[?] = {
        text.append(data)
        if (last) { parse(text.toString).foreach(messages.put); text.clear() }
        ws.request(1); null
      }
    }
    // join blocks until the handshake with the graphql-transport-ws subprotocol completes.
    val ws = http.newWebSocketBuilder().subprotocols("graphql-transport-ws")
      .buildAsync(URI.create(s"ws://localhost:$port/ws/graphql"), listener).join()
    def send(j: Json) = ws.sendText(j.noSpaces, true).join()
    // connection_init carries the bearer token in its payload. The subscribe message uses the
    // fixed id 1, so there is one subscription per socket.
    send(Json.obj("type" -> Json.fromString("connection_init"), "payload" -> Json.obj("Authorization" -> Json.fromString(s"Bearer $token"))))
    send(Json.obj("id" -> Json.fromString("1"), "type" -> Json.fromString("subscribe"),
      "payload" -> Json.obj("query" -> Json.fromString(query))))
    val nexts    = List.newBuilder[Json]
    val deadline = System.currentTimeMillis() + timeoutSeconds * 1000L
    var end: Json = Json.Null
    // Polls one second at a time until a complete or error message arrives or the deadline passes.
    // On timeout `end` stays Json.Null, and other message types such as the ack are skipped.
    while (end.isNull && System.currentTimeMillis() < deadline) {
      Option(messages.poll(1, TimeUnit.SECONDS)).foreach { m =>
        m.hcursor.get[String]("type").getOrElse("") match {
          case "next"                          => nexts += m.hcursor.downField("payload").focus.getOrElse(Json.Null)
          case "complete" | "error"            => end = m
          case _                               => ()
        }
      }
    }
    // abort closes the socket without a close handshake.
    ws.abort()
    (nexts.result(), end)
  }
}
