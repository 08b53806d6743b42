/*
 * RestHome seeds the database once with organization 1, a user who has a bearer token, an admin
 * group, and a cluster rest-<id> on the local broker with a Confluent-like registry and a Kafka
 * Connect. It registers deletions at JVM exit. Its http, send and api helpers call the running
 * program's /api with that token; send and api force the seeding first, so a test can start with
 * any call. RestJobsSpec runs one test per REST job, in sequence, and checks status codes and JSON
 * bodies. Some tests add clusters with other flavors, temporary topics, or direct calls to the
 * registry and Connect.
 */
package io.alrelin.devtools.api.rest

import io.alrelin.testkit.Program
import io.circe.Json
import io.circe.parser.parse
import org.apache.kafka.clients.admin.{Admin, NewTopic}
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.serialization.{StringDeserializer, StringSerializer}
import zio.test.*
import zio.test.junit.JUnitRunnableSpec

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse, WebSocket}
import java.util.{Properties, UUID}
import scala.jdk.CollectionConverters.*

/** The internal API serves the default organization (1): there, a user with every permission and a cluster `rest-<id>`. */
object RestHome {
  /**
   * The first 8 characters of a UUID, used as the suffix of slugs, emails and names; the cleanup
   * matches rows by this suffix.
   */
  val id      = UUID.randomUUID().toString.take(8)
  val token   = s"user-${UUID.randomUUID()}"
  val home    = UUID.randomUUID()
  val connect = UUID.randomUUID()
  /**
   * A random group id from 2000000 to 2999999, boxed because the SQL helper takes objects.
   */
  private val group = Int.box(2000000 + scala.util.Random.nextInt(1000000))
  /**
   * Lazy so that seeding runs once per JVM; the order matters, because the user comes before the
   * group member row that names it, and the cluster before the registry and Connect rows that
   * refer to home.
   */
  lazy val ready: Unit = {
    Program.port
    // on conflict do nothing lets this insert pass when organization 1 already exists.
    Program.sql("insert into cdk_admin.organizations (id, name) values (1, 'default') on conflict do nothing")
    user(s"rest-$id@example.org", token)
    Program.sql("insert into cdk_admin.groups (id, organization_id, name, is_admin) values (?, 1, ?, true)", group, s"rest-$id")
    Program.sql("insert into cdk_admin.group_members (group_id, user_email) values (?, ?)", group, s"rest-$id@example.org")
    // A null flavor reaches the query as SQL null, and the ::jsonb cast keeps it null.
    cluster(home, s"rest-$id", null)
    Program.sql("insert into cdk_admin.schema_registries (id, cluster_id, kind, url) values (?, ?, 'ConfluentLike', 'http://localhost:8081')", UUID.randomUUID(), home)
    Program.sql("insert into cdk_admin.kafka_connects (id, cluster_id, slug, name, url) values (?, ?, 'c', 'c', 'http://localhost:8083')", connect, home)
    sys.addShutdownHook {
      // The slug pattern %-id covers the home cluster and the cc-, av- and gw- clusters the tests
      // add.
      Program.sql("delete from cdk_admin.clusters where organization_id = 1 and slug like ?", s"%-$id")
      Program.sql("delete from cdk_admin.groups where id = ?", group)
      Program.sql("delete from cdk_admin.users where organization_id = 1 and email like ?", s"%-$id@example.org")
      Program.sql("delete from cdk_metadata.subject_versions where cluster_id = ?", home)
      Program.sql("delete from cdk_metadata.connectors where cluster_id = ?", home)
    }
  }
  def user(email: String, token: String): Unit = {
    // The user row is inserted before its token row, which names the user's email.
    Program.sql("insert into cdk_admin.users (organization_id, email) values (1, ?)", email)
    Program.sql("insert into cdk_admin.user_tokens (token, organization_id, user_email) values (?, 1, ?)", token, email)
  }
  def cluster(uuid: UUID, slug: String, flavor: String): Unit =
    // The slug is also used as the cluster name, and every cluster points at the local broker; the
    // flavor is JSON text or null.
    Program.sql("insert into cdk_admin.clusters (id, organization_id, slug, name, bootstrap_servers, flavor) values (?, 1, ?, ?, 'localhost:9092', ?::jsonb)",
      uuid, slug, slug, flavor)

  /** An HTTP call: status and body. */
  def http(method: String, url: String, body: String = "", token: Option[String] = Some(token)): (Int, String) = {
    // Every request carries a body, empty by default, and a JSON content type, whatever the
    // method.
    val request = HttpRequest.newBuilder(URI.create(url)).method(method, HttpRequest.BodyPublishers.ofString(body)).header("Content-Type", "application/json")
    // With token None no Authorization header is sent, which is how the tests call the registry
    // and Connect directly.
    token.foreach(t => request.header("Authorization", s"Bearer $t"))
    // A new client per call, and send blocks until the whole body has been read as a string.
    val response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString())
    (response.statusCode(), response.body())
  }
  /**
   * Forces ready before the first call, then prefixes the program's port and /api to the path.
   */
  def send(method: String, path: String, body: String = ""): (Int, String) = { ready; http(method, s"http://localhost:${Program.port}/api$path", body) }
  /**
   * A body that isn't JSON, including an empty one, becomes Json.Null, so tests that check only
   * the status still work.
   */
  def api(method: String, path: String, body: String = ""): (Int, Json) = { val (st, b) = send(method, path, body); (st, parse(b).getOrElse(Json.Null)) }
}

/** One test per REST job, through the running program's internal API. */
class RestJobsSpec extends JUnitRunnableSpec {
  import RestHome.*
  private val c = s"/clusters/rest-$id"

  /**
   * Follows the field names in turn and gives Json.Null once one is missing; get(a, "pattern",
   * "name") reads a.pattern.name.
   */
  private def get(j: Json, path: String*): Json = path.foldLeft(j)((j, f) => j.hcursor.downField(f).focus.getOrElse(Json.Null))
  private def strings(j: Json, field: String): List[String] =
    // Collects one string field from each element of a JSON array; a value that is not an array,
    // or an element without the field, adds nothing.
    j.asArray.toList.flatten.flatMap(_.hcursor.get[String](field).toOption)

  /** A second cluster of the default organization on the local broker, with the given flavor. */
  private def flavored(slug: String, flavor: String): String = { ready; cluster(UUID.randomUUID(), slug, flavor); s"/clusters/$slug" }

  /**
   * Creates a topic with one partition, writes one record with key k and value {"v":"<name>"},
   * runs f, then deletes the topic and closes the admin client even when f throws.
   */
  private def withTopic[A](name: String)(f: => A): A = {
    val props = new Properties(); props.put("bootstrap.servers", "localhost:9092")
    val admin = Admin.create(props)
    try {
      admin.createTopics(List(new NewTopic(name, 1, 1.toShort)).asJava).all().get()
      // The same properties are reused for the producer once the serializers are added.
      props.put("key.serializer", classOf[StringSerializer].getName); props.put("value.serializer", classOf[StringSerializer].getName)
      val producer = new KafkaProducer[String, String](props)
      try producer.send(new ProducerRecord(name, "k", s"""{"v":"$name"}""")).get() finally producer.close()
      f
    } finally { admin.deleteTopics(List(name).asJava).all().get(); admin.close() }
  }

  def spec = suite("the REST jobs, through the running program")(
    test("the ACLs put for a principal are read back, and the principal is a service account") {
      val principal = s"User:sa-$id"
      // Gives principal sa-<id> a Read Allow ACL on topic t-<id>; the status of this PUT is the
      // one asserted.
      val (put, _)  = api("PUT", s"$c/acls", s"""{"aclPrincipal":{"principalType":"User","name":"sa-$id"},"acls":[{"pattern":
        {"resourceType":"Topic","name":"t-$id","patternType":"Literal"},"host":"*","operationStates":{"Read":"Allow"}}]}""")
      val (_, acls)     = api("GET", s"$c/acls/$principal")
      val (_, accounts) = api("GET", s"$c/service-accounts")
      // An empty ACL list removes the principal's ACLs before the assertions run.
      api("PUT", s"$c/acls", s"""{"aclPrincipal":{"principalType":"User","name":"sa-$id"},"acls":[]}""")
      assertTrue(put == 200, acls.asArray.exists(_.map(a => get(a, "pattern", "name")) == Vector(Json.fromString(s"t-$id"))),
        accounts.asArray.exists(_.contains(parse(s"""{"principalType":"User","name":"sa-$id"}""").toTry.get)))
    },
    test("a cloud service account is created and listed; an API key of it is created, listed and deleted") {
      val c = flavored(s"cc-$id", """{"type":"Confluent","key":"cloud-dev-key","secret":"cloud-dev-secret","confluentClusterId":"lkc-1","confluentEnvironmentId":"env-1"}""")
      val (_, sa)     = api("POST", s"$c/confluent/service-accounts", s"""{"name":"app-$id","description":"d"}""")
      val (_, all)    = api("GET", s"$c/confluent/service-accounts")
      // The id of the new service account, or "" if the answer has none, which then makes the key
      // calls fail.
      val rid         = get(sa, "id").asString.getOrElse("")
      val (_, key)    = api("POST", s"$c/confluent/service-accounts/$rid/api-keys", """{"name":"k","description":"d"}""")
      val (_, keys)   = api("GET", s"$c/confluent/service-accounts/$rid/api-keys")
      val (del, _)    = api("DELETE", s"$c/confluent/service-accounts/$rid/api-keys/${get(key, "id").asString.getOrElse("")}")
      val (_, after)  = api("GET", s"$c/confluent/service-accounts/$rid/api-keys")
      // After the key is deleted, the key list of the account is expected to be an empty array.
      assertTrue(strings(all, "name").contains(s"app-$id"), keys.asArray.map(_.size).contains(1), del == 200, after == Json.arr())
    },
    test("an Aiven service account is created, listed and deleted; its ACLs are put and listed") {
      val c = flavored(s"av-$id", """{"type":"Aiven","apiToken":"aiven-dev-token","project":"dev-project","serviceName":"dev-kafka"}""")
      val (_, created) = api("POST", s"$c/aiven/service-accounts", s"""{"username":"u$id"}""")
      val (_, listed)  = api("GET", s"$c/aiven/service-accounts")
      val (put, _)     = api("PUT", s"$c/aiven/acls/u$id", s"""{"acls":[{"permission":"read","topic":"t-$id"}],"schemaRegistryAcls":[]}""")
      val (_, acls)    = api("GET", s"$c/aiven/acls/u$id")
      // An ACL change that adds only schema registry ACLs is expected to be refused with status
      // 500.
      val (refused, _) = api("PUT", s"$c/aiven/acls/u$id", s"""{"acls":[],"schemaRegistryAcls":[{"permission":"schema_registry_read","resource":"s-$id"}]}""")
      val (del, _)     = api("DELETE", s"$c/aiven/service-accounts/u$id")
      // Deleting the same account a second time is expected to give 404.
      val (again, _)   = api("DELETE", s"$c/aiven/service-accounts/u$id")
      assertTrue(get(created, "username") == Json.fromString(s"u$id"), listed.asArray.exists(_.contains(Json.fromString(s"u$id"))),
        put == 200, acls.noSpaces.contains(s"t-$id"), refused == 500, del == 200, again == 404)
    },
    test("a gateway interceptor is created, updated, listed and deleted; the gateway's plugins are read") {
      val c = flavored(s"gw-$id", """{"type":"Gateway","url":"http://localhost:8888","user":"admin","password":"admin","virtualCluster":"vc","ignoreUntrustedCertificate":false}""")
      val plugin       = "standins.gateway.ReadOnlyTopicPlugin"
      // send rather than api, because only the raw version text is checked, and only for being
      // non-empty.
      val (_, version) = send("GET", s"$c/gateway/version")
      val (_, plugins) = api("GET", s"$c/plugins")
      val (_, one)     = api("GET", s"$c/plugins/$plugin")
      val (cr, _)      = api("POST", s"$c/interceptors", s"""{"name":"i$id","pluginClass":"$plugin","priority":1,"config":{"topic":"a.*"}}""")
      // Only the priority is changed, to 7, and the list read afterwards must show an interceptor
      // with that priority.
      val (up, _)      = api("PATCH", s"$c/interceptors/i$id", """{"priority":7}""")
      val (_, listed)  = api("GET", s"$c/interceptors")
      val (del, _)     = api("DELETE", s"$c/interceptors/i$id")
      assertTrue(version.nonEmpty, plugins.asArray.exists(_.size == 3), get(one, "pluginId") == Json.fromString(plugin),
        cr == 200, up == 200, listed.asArray.exists(_.exists(i => get(i, "priority") == Json.fromInt(7))), del == 200)
    },
    test("the topic list finds the new topic, its record is consumed, and a consumer view is made and listed") {
      withTopic(s"r6-$id") {
        val (_, list)   = api("POST", s"$c/topics/search",
          s"""{"filter":[{"type":"TopicNameFilter","value":"r6-$id"}],"sort":"ByName","page":1,"itemsPerPage":5}""")
        // Offset 0 of partition 0 is the single record withTopic wrote, and its value holds the
        // topic name.
        val (_, record) = api("GET", s"$c/topics/r6-$id/partitions/0/offsets/0?valueFormat=Json")
        val (_, view)   = api("POST", s"$c/topics/r6-$id/consumer-views", """{"name":"v","parameters":{},"shared":false,"description":"d"}""")
        val (_, views)  = api("GET", s"$c/topics/r6-$id/consumer-views")
        assertTrue(strings(get(list, "data"), "name") == List(s"r6-$id"), record.noSpaces.contains(s"r6-$id"),
          views.asArray.exists(_.map(get(_, "id")) == Vector(get(view, "id"))))
      }
    },
    test("a registered subject is listed, and is the subject of its schema id") {
      val body = Json.obj("schema" -> Json.fromString(s"""{"type":"record","name":"R$id","fields":[{"name":"a","type":"int"}]}""")).noSpaces
      // The schema is registered on the registry directly, without a token; the schema id is -1 if
      // the answer can't be read.
      val schemaId = parse(http("POST", s"http://localhost:8081/subjects/s-$id-value/versions", body, None)._2).toOption.flatMap(_.hcursor.get[Int]("id").toOption).getOrElse(-1)
      // Writes the subject version row for the home cluster, with the registry's schema id, into
      // cdk_metadata, so the row the search and the schema-id lookup expect is present.
      Program.sql("insert into cdk_metadata.subject_versions values (1, ?, 'rest-' || ?, ?, 1, ?, 'AVRO', '{}')",
        home, id, s"s-$id-value", Int.box(schemaId))
      val (_, list)     = api("POST", s"$c/subjects/search",
        s"""{"filter":[{"type":"ByNameOrById","value":"s-$id"}],"sort":"ByName","page":1,"itemsPerPage":5}""")
      val (_, subjects) = api("GET", s"$c/schemas/$schemaId/subjects")
      // A schema id that is not an integer is expected to be rejected with 400.
      val (notInt, _)   = api("GET", s"$c/schemas/x$schemaId/subjects")
      assertTrue(strings(get(list, "data"), "subjectName") == List(s"s-$id-value"), subjects == Json.arr(Json.fromString(s"s-$id-value")),
        notInt == 400)
    },
    test("a consumer group with offsets on a topic is listed, and is rebalanced") {
      withTopic(s"r8-$id") {
        val props = new Properties(); props.put("bootstrap.servers", "localhost:9092"); props.put("group.id", s"g-$id")
        props.put("key.deserializer", classOf[StringDeserializer].getName); props.put("value.deserializer", classOf[StringDeserializer].getName)
        val consumer = new KafkaConsumer[String, String](props)
        // Poll then commitSync, so the group g-<id> has committed offsets on the topic before it
        // is searched.
        consumer.subscribe(List(s"r8-$id").asJava); consumer.poll(java.time.Duration.ofSeconds(5)); consumer.commitSync()
        val (_, list) = api("POST", s"$c/consumer-groups/search",
          s"""{"page":1,"itemsPerPage":5,"filter":[{"type":"OnConsumerGroupName","contains":"g-$id"}],"sort":"ByName"}""")
        // The rebalance is requested while the consumer is still open, and the consumer is closed
        // only afterwards.
        val (rebalance, _) = api("POST", s"$c/consumer-groups/g-$id/rebalance")
        consumer.close()
        assertTrue(strings(get(list, "data"), "name") == List(s"g-$id"), rebalance == 200)
      }
    },
    test("ksqlDB statements make a stream and a query, which are listed, described, explained, queried and dropped") {
      withTopic(s"r9-$id") {
        Program.sql("insert into cdk_admin.ksqldbs (id, cluster_id, slug, name, url) values (?, ?, 'k', 'k', 'http://localhost:8088')", UUID.randomUUID(), home)
        // Stream names are upper case with - replaced by _: an id of 3fa2b1c0 gives S_3FA2B1C0 and
        // D_S_3FA2B1C0.
        val k = s"$c/ksqldbs/k"; val s = s"S_$id".toUpperCase.replace('-', '_'); val d = s"D_$s"
        val (check, _)   = api("POST", "/ksqldbs/check-connection", """{"url":"http://localhost:8088","security":{"KsqlDBNoSecurity":{}},"ignoreUntrustedCertificate":false}""")
        val (create, _)  = api("POST", s"$k/statements", s"""{"ksql":"CREATE STREAM $s (v VARCHAR) WITH (kafka_topic='r9-$id', value_format='JSON');"}""")
        // The derived stream starts a persistent query whose id contains its name, which is how
        // the query is found in the list below.
        api("POST", s"$k/statements", s"""{"ksql":"CREATE STREAM $d AS SELECT * FROM $s EMIT CHANGES;"}""")
        val (_, streams) = api("GET", s"$k/streams")
        val (_, tables)  = api("GET", s"$k/tables")
        val (_, source)  = api("GET", s"$k/sources/$s")
        val (_, queries) = api("GET", s"$k/queries")
        // "none" when no query id contains the derived stream's name, which makes the explain and
        // delete calls fail.
        val query        = queries.asArray.toList.flatten.map(get(_, "id")).flatMap(_.asString).find(_.contains(d)).getOrElse("none")
        val (_, explain) = api("GET", s"$k/queries/$query/explain")
        // send rather than api, because the answer is checked as raw text for the record's value.
        val (_, rows)    = send("POST", s"$k/query", s"""{"ksql":"SELECT * FROM $s EMIT CHANGES LIMIT 1;","properties":{"auto.offset.reset":"earliest"}}""")
        // The first websocket frame carries the token and organization along with the query
        // payload.
        val ws           = websocket(s"/api$k/query/ws", s"""{"token":"$token","organizationId":1,"payload":{"ksql":"SELECT * FROM $s EMIT CHANGES LIMIT 1;","properties":{"auto.offset.reset":"earliest"}}}""")
        val (stop, _)    = api("DELETE", s"$k/queries/$query")
        // The derived stream, whose query reads S, is dropped before S itself.
        val drops        = List(d, s).map(x => api("DELETE", s"$k/streams/$x")._1)
        val (_, infos)   = api("GET", s"$c/ksqldbs")
        val (_, info)    = api("GET", k)
        assertTrue(check == 200, create == 200, strings(streams, "name").toSet == Set(s, d), tables == Json.arr(), get(source, "name") == Json.fromString(s),
          explain.noSpaces.contains(s), rows.contains(s"r9-$id"), ws.exists(_.contains(s"r9-$id")), stop == 200, drops == List(200, 200),
          infos.asArray.exists(_.size == 1), info != Json.Null)
      }
    },
    test("a connector made on Connect is listed, configured, restarted, paused and deleted through the API") {
      // n is the connector name and k its path under the Connect instance with slug c.
      val n = s"fs-$id"; val k = s"$c/kafka-connects/c/connectors/$n"
      val config = s"""{"connector.class":"org.apache.kafka.connect.file.FileStreamSourceConnector","file":"/dev/null","topic":"r10-$id"}"""
      // The connector is made on Connect directly, without a token, and the status is not checked.
      http("PUT", s"http://localhost:8083/connectors/$n/config", config, None)
      Thread.sleep(3000)
      // A metadata row for the connector under the home cluster and the Connect row, for the
      // searches to find; on conflict do nothing allows a row that is already there.
      Program.sql("insert into cdk_metadata.connectors (organization_id, cluster_id, connect_id, connect_slug, name, class, type, state) values (1, ?, ?, 'c', ?, ?, 'source', 'RUNNING') on conflict do nothing",
        home, connect, n, "org.apache.kafka.connect.file.FileStreamSourceConnector")
      val search         = s"""{"page":1,"itemsPerPage":5,"sort":"ByName","filter":[{"type":"OnInstanceName","contains":"$n"}]}"""
      val (_, all)       = api("POST", s"$c/connectors/search", search)
      val (_, ofConnect) = api("POST", s"$c/kafka-connects/c/connectors/search", search)
      val (_, classes)   = api("GET", s"$c/connector-classes")
      val (_, plugins)   = api("GET", s"$c/kafka-connects/c/connector-plugins")
      val (auto, _)      = api("PUT", s"$k/auto-restart", """{"enabled":true,"intervalMinutes":5}""")
      val (_, count)     = api("GET", "/connectors/auto-restart-jobs/count")
      val (_, tasks)     = api("GET", s"$k/tasks")
      val (restart, _)   = api("POST", s"$k/tasks/0/restart")
      val (pause, _)     = api("POST", s"$k/actions/Pause")
      val (_, topics)    = api("GET", s"$k/topics")
      val (_, connects)  = api("GET", s"$c/kafka-connects")
      val (_, read)      = api("GET", s"$k/config")
      // Keeps both status and body; only the body is asserted, for being an array.
      val valid          = api("PUT", s"$k/config/validate", config)
      val (delete, _)    = api("DELETE", k)
      assertTrue(strings(get(all, "data"), "instanceName") == List(n), strings(get(ofConnect, "data"), "instanceName") == List(n),
        classes.asArray.exists(_.contains(Json.fromString("org.apache.kafka.connect.file.FileStreamSourceConnector"))),
        plugins.asArray.exists(_.size == 2), auto == 200, count.asNumber.flatMap(_.toInt).exists(_ >= 1), tasks.asArray.exists(_.size == 1),
        restart == 200, pause == 200, topics.isArray, connects.noSpaces.contains(n), get(read, "topic") == Json.fromString(s"r10-$id"),
        valid._2.isArray, delete == 200, send("GET", s"$c/kafka-connects/c/connectors/none-$id/tasks")._1 == 404)
    },
    test("the plugins folder holds no deserializer, so none is listed") {
      // Expects status 200 with an empty array, since the folder holds no deserializer.
      assertTrue(api("GET", "/plugins/deserializers") == (200, Json.arr()))
    }
  ) @@ TestAspect.sequential

  /** The text frames answered to one frame sent on a websocket of the program, within 15 s. */
  private def websocket(path: String, frame: String): List[String] = {
    // Text frames are queued by the listener thread and read here with a timeout.
    val frames   = new java.util.concurrent.LinkedBlockingQueue[String]()
    val listener = new WebSocket.Listener {
      // Each frame is stored and one more frame is requested; returning null tells the client
      // there is no pending work to wait for. A message split into parts is stored as several
      // entries.
      override def onText(ws: WebSocket, data: CharSequence, last: Boolean) = { frames.put(data.toString); ws.request(1); null }
    }
    val ws = HttpClient.newHttpClient().newWebSocketBuilder()
      .buildAsync(URI.create(s"ws://localhost:${Program.port}$path"), listener).join()
    ws.sendText(frame, true).join()
    // Waits up to 15 s for the first frame; none gives an empty list.
    val first = Option(frames.poll(15, java.util.concurrent.TimeUnit.SECONDS)).toList
    // One more second lets further frames arrive before the socket is aborted, and those frames
    // are added after the first.
    Thread.sleep(1000); ws.abort()
    first ++ frames.asScala
  }
}
