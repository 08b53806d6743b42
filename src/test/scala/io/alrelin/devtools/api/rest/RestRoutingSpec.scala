/*
 * Checks the REST routing rules end to end against the running program over HTTP: token checks on
 * internal and public routes, cluster permissions, error statuses, and the filtered, sorted and
 * paged topic search. The helpers `http`, `api`, `user`, `ready` and `home` come from RestHome,
 * and each test builds its URLs on `base`. The tests run sequentially because they share one
 * program, database and broker. The last test creates real topics and index rows, then deletes
 * both.
 */
package io.alrelin.devtools.api.rest

import io.alrelin.devtools.api.rest.RestHome.*
import io.alrelin.testkit.Program
import io.circe.parser.parse
import org.apache.kafka.clients.admin.{Admin, NewTopic}
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.serialization.StringSerializer
import zio.test.*
import zio.test.junit.JUnitRunnableSpec

import java.util.{Properties, UUID}
import scala.jdk.CollectionConverters.*

/** The rules every REST endpoint rests on: tokens, cluster permissions, error statuses, paging of the indexed lists. */
class RestRoutingSpec extends JUnitRunnableSpec {
  /**
   * A def rather than a val, so each use evaluates `ready` before reading Program.port.
   * Program.port is a lazy val, and reading it starts and seeds the program before any URL is
   * built.
   */
  private def base = { ready; s"http://localhost:${Program.port}" }
  /**
   * A path relative to `/api`: the tests either prefix it with `$base/api` or pass it to `api`.
   */
  private val accounts = s"/clusters/rest-$id/service-accounts"

  def spec = suite("the REST routing rules")(
    test("an internal endpoint refuses a missing or unknown token; a public one refuses a user token") {
      // The admin token gets 200 with this same body, so the 403 for the user token comes from the
      // kind of token and not from the body.
      val public = s"""{"sort":"ByName","page":1,"itemsPerPage":5}"""
      assertTrue(
        http("GET", s"$base/api$accounts", token = None)._1 == 401,
        http("GET", s"$base/api$accounts", token = Some(s"unknown-$id"))._1 == 401,
        http("POST", s"$base/public/clusters/local/topics/search", public, Some(Program.userToken))._1 == 403,
        http("POST", s"$base/public/clusters/local/topics/search", public, Some(Program.adminToken))._1 == 200
      )
    },
    test("a user sees no cluster without a permission on it, and is forbidden an action it lacks the permission of") {
      // A fresh user with no permission. The first call expects 404 because the cluster is hidden
      // from this user. After the Describe permission is inserted, the same call expects 403.
      val token = s"user-${UUID.randomUUID()}"
      user(s"none-$id@example.org", token)
      val hidden = http("GET", s"$base/api$accounts", token = Some(token))._1
      Program.sql("insert into cdk_admin.permissions (organization_id, user_email, resource_type, cluster_id, permission) values (1, ?, 'Cluster', ?, 'KafkaTopicsDescribe')",
        s"none-$id@example.org", home.toString)
      assertTrue(hidden == 404, http("GET", s"$base/api$accounts", token = Some(token))._1 == 403)
    },
    test("errors map to statuses: an unknown cluster is 404, an Aiven call on another cluster 400") {
      // A slug that names no cluster gives 404. The Aiven route on this cluster gives 400.
      assertTrue(api("GET", s"/clusters/none-$id/service-accounts")._1 == 404, api("GET", s"/clusters/rest-$id/aiven/service-accounts")._1 == 400)
    },
    test("the indexed topic list is filtered by name, sorted by an indexed column and paged") {
      val names = List("a", "b", "c").map(n => s"p-$id-$n")
      val props = new Properties(); props.put("bootstrap.servers", "localhost:9092")
      val admin = Admin.create(props)
      try {
        // One partition and replication factor 1 on the local broker. `.get()` blocks until the
        // topics exist.
        admin.createTopics(names.map(new NewTopic(_, 1, 1.toShort)).asJava).all().get()
        // the records are really there too, so the indexer stand-in, should it run now, writes the same counts
        val producer = new KafkaProducer[String, String](props, new StringSerializer, new StringSerializer)
        names.zip(List(5, 1, 3)).foreach((n, count) => (1 to count).foreach(_ => producer.send(new ProducerRecord(n, "v"))))
        producer.close()
        // The search reads cdk_metadata.topics, so the counts are written there directly with the
        // same numbers the producer sent.
        names.zip(List(5, 1, 3)).foreach((n, count) =>
          Program.sql("insert into cdk_metadata.topics (organization_id, cluster_id, topic, replication_factor, partition_count, message_count) values (1, ?, ?, 1, 1, ?)",
            home, n, Long.box(count)))
        // Sorting by count descending gives a (5), c (3), b (1). At two items per page, page 2
        // holds only b, which is what the assertion checks.
        val (_, page) = api("POST", s"/clusters/rest-$id/topics/search",
          s"""{"filter":[{"type":"TopicNameFilter","value":"p-$id"}],"sort":"ByMessageCount","descSort":true,"page":2,"itemsPerPage":2}""")
        // The rows are deleted before asserting, so a failed assertion leaves none behind. The
        // topics go in the finally block.
        Program.sql("delete from cdk_metadata.topics where cluster_id = ?", home)
        assertTrue(page.hcursor.downField("data").downArray.get[String]("name").toOption.contains(s"p-$id-b"),
          page.hcursor.get[Int]("page").toOption.contains(2))
      } finally { admin.deleteTopics(names.asJava).all().get(); admin.close() }
    }
  ) @@ TestAspect.sequential
}
