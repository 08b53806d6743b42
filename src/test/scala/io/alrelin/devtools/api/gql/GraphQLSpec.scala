/*
 * Calls the GraphQL endpoint over HTTP through `Program.graphql` and checks the error codes it
 * returns and its general fields: version, documentation, tags, data generation and schema
 * registry reachability. `data` gives the answer's data cursor, and `code` gives the `errorCode`
 * of the first error, or "" when there is none. `registry` sends raw HTTP requests to a schema
 * registry at localhost:8081 to add and remove the subject the generatedData test reads. Tests
 * that add an organization or a subject remove it in a `finally` block right after the call that
 * needs it.
 */
package io.alrelin.devtools.api.gql

import io.alrelin.testkit.Program
import io.circe.{ACursor, Json}
import io.circe.parser.parse
import org.apache.kafka.common.config.TopicConfig
import zio.test.*
import zio.test.junit.JUnitRunnableSpec

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.util.UUID

class GraphQLSpec extends JUnitRunnableSpec {
  private def data(j: Json): ACursor  = j.hcursor.downField("data")
  /**
   * Reads only the first error; a missing path at any step gives "".
   */
  private def code(j: Json): String   = j.hcursor.downField("errors").downN(0).downField("extensions").get[String]("errorCode").getOrElse("")
  /**
   * Uses a new client per call and returns the body whatever the status.
   */
  private def registry(method: String, path: String, body: String = ""): String =
    HttpClient.newHttpClient().send(
      HttpRequest.newBuilder(URI.create(s"http://localhost:8081$path")).header("Content-Type", "application/vnd.schemaregistry.v1+json")
        .method(method, HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body()

  def spec = suite("GraphQL over HTTP: error codes and the general jobs")(
    test("appVersion answers without a token; a secured field refuses a missing or rejected token with UNAUTHORIZED") {
      val version = Program.graphql("{ appVersion }", None)
      assertTrue(
        data(version).get[String]("appVersion").toOption.contains(io.alrelin.console.BuildInfo.version),
        code(Program.graphql("{ tags { id } }", None)) == "UNAUTHORIZED",
        code(Program.graphql("{ tags { id } }", Some("no-such-token"))) == "UNAUTHORIZED"
      )
    },
    test("a cluster of another organization and a missing tag are NOT_FOUND") {
      Program.port
      // Offsetting the id by 100000 keeps the new organization apart from the test's own.
      val (otherOrg, otherCluster) = (Program.orgId + 100000, UUID.randomUUID())
      Program.sql("insert into cdk_admin.organizations (id, name) values (?, 'other')", Int.box(otherOrg))
      Program.sql("insert into cdk_admin.clusters (id, organization_id, slug, name, bootstrap_servers) values (?, ?, 'o', 'o', 'localhost:9092')",
        otherCluster, Int.box(otherOrg))
      // `finally` removes the other organization even when the call throws.
      val cluster = try Program.graphql(s"""{ consumerGroups(clusterId: "$otherCluster") { __typename } }""")
        finally Program.sql("delete from cdk_admin.organizations where id = ?", Int.box(otherOrg))
      // A random tag id exists nowhere, so the tag mutation must answer NOT_FOUND.
      val tag = Program.graphql(
        s"""mutation { topic { tag(clusterId: "${Program.clusterId}", topicName: "t", tagIds: ["${UUID.randomUUID()}"]) { id } } }""")
      assertTrue(code(cluster) == "NOT_FOUND", code(tag) == "NOT_FOUND")
    },
    test("a reachability arg naming two registries is BAD_REQUEST; a refined arg out of range is an EXECUTION_ERROR with its reason") {
      // Giving both `confluent` and `glue` options in one argument is the BAD_REQUEST case.
      val both  = Program.graphql("""{ isSchemaRegistryReachable(confluent: {url: "http://localhost:8081"}, glue: {amazonRegion: "us-east-1"}) }""")
      // A timeout of -3 is out of range; the message must quote the rejected value.
      val range = Program.graphql("""{ isSchemaRegistryReachable(confluent: {url: "http://localhost:8081"}, timeout: -3) }""")
      assertTrue(
        code(both) == "BAD_REQUEST",
        code(range) == "EXECUTION_ERROR",
        range.hcursor.downField("errors").downN(0).get[String]("message").exists(_.contains("-3"))
      )
    },
    test("documentation gives Kafka's doc of each topic config and the doc of each config source") {
      val doc = data(Program.graphql("{ documentation { topicConfigsDoc { key value } topicConfigSourcesDoc { key value } } }")).downField("documentation")
      // Decodes the list of `{key, value}` objects into a map from key to value.
      def pairs(field: String) = doc.get[List[Map[String, String]]](field).getOrElse(Nil).map(m => m("key") -> m("value")).toMap
      assertTrue(
        pairs("topicConfigsDoc").get(TopicConfig.CLEANUP_POLICY_CONFIG).contains(TopicConfig.CLEANUP_POLICY_DOC),
        pairs("topicConfigSourcesDoc").keySet == io.alrelin.devtools.api.core.model.SourceConfig.values.map(_.entryName).toSet
      )
    },
    test("tags: create, update, get and list, then delete (a second delete answers false)") {
      // Folds `downField` over the path, starting from `data`.
      def tag(j: Json, path: String*) = path.foldLeft(data(j))(_ downField _)
      val id      = tag(Program.graphql("""mutation { tag { create(name: "a", color: "#ff0000") { id } } }"""), "tag", "create").get[String]("id").getOrElse("")
      val updated = tag(Program.graphql(s"""mutation { tag { update(id: "$id", name: "b", color: "#00ff00") { name color } } }"""), "tag", "update")
      val read    = Program.graphql(s"""{ tag(tagId: "$id") { name } tags { id } }""")
      // Deletes twice: the first answer is true, the second false, since the tag is already gone.
      val deleted = (1 to 2).map(_ => tag(Program.graphql(s"""mutation { tag { delete(value: "$id") } }"""), "tag").get[Boolean]("delete").toOption)
      assertTrue(
        updated.get[String]("name").toOption.contains("b"), updated.get[String]("color").toOption.contains("#00ff00"),
        tag(read, "tag").get[String]("name").toOption.contains("b"),
        tag(read).get[List[Map[String, String]]]("tags").toOption.exists(_.exists(_.get("id").contains(id))),
        deleted == Seq(Some(true), Some(false)),
        tag(Program.graphql(s"""{ tag(tagId: "$id") { name } }"""), "tag").focus.contains(Json.Null)
      )
    },
    test("generatedData: a string of the generator's bounds, an Avro record of the subject's schema, BAD_REQUEST without registry options") {
      val subject = s"gql-${UUID.randomUUID()}-value"
      // Registers a record schema with a single int field `n` under the subject.
      registry("POST", s"/subjects/$subject/versions", """{"schema":"{\"type\":\"record\",\"name\":\"R\",\"fields\":[{\"name\":\"n\",\"type\":\"int\"}]}"}""")
      // Inline fragments select `string` or `avro`, depending on which generated type comes back.
      def gen(format: String, options: String = "") = Program.graphql(
        s"""{ generatedData(clusterId: "${Program.clusterId}", format: $format$options) { ... on GeneratedString { string } ... on GeneratedAvro { avro } } }""")
      val string = data(gen("String")).downField("generatedData").get[String]("string").getOrElse("")
      // The returned Avro text is parsed as JSON. `finally` soft-deletes the subject and then
      // deletes it permanently.
      val avro   = try data(gen("AvroWithSchemaRegistry", s""", options: {confluentLike: {strategy: TopicName, subject: "$subject"}}"""))
          .downField("generatedData").get[String]("avro").toOption.flatMap(parse(_).toOption)
        finally { registry("DELETE", s"/subjects/$subject"); registry("DELETE", s"/subjects/$subject?permanent=true") }
      assertTrue(
        string.length >= 20, string.length <= 50, string.forall(_.isLetterOrDigit),
        avro.flatMap(_.hcursor.get[Int]("n").toOption).isDefined, avro.flatMap(_.asObject).map(_.keys.toList).contains(List("n")),
        code(gen("AvroWithSchemaRegistry")) == "BAD_REQUEST"
      )
    },
    test("registry reachability: true/false by URL, V2 fails when unreachable, by id for the cluster's registry and NOT_FOUND for another") {
      // The id of the schema registry linked to the test cluster, used for the by-id check.
      val registryId = data(Program.graphql(s"""{ cluster(clusterId: "${Program.clusterId}") { definition { schemaRegistry { id } } } }"""))
        .downField("cluster").downField("definition").downField("schemaRegistry").get[String]("id").getOrElse("")
      def reachable(field: String, url: String) = Program.graphql(s"""{ $field(confluent: {url: "$url"}, timeout: 2) }""")
      def byId(id: Any) = Program.graphql(s"""{ isSchemaRegistryReachableById(schemaRegistryId: "$id") }""")
      // Port 1 gives false from the plain field but an error from V2, and a random registry id is
      // NOT_FOUND.
      assertTrue(
        data(reachable("isSchemaRegistryReachable", "http://localhost:8081")).get[Boolean]("isSchemaRegistryReachable").toOption.contains(true),
        data(reachable("isSchemaRegistryReachable", "http://localhost:1")).get[Boolean]("isSchemaRegistryReachable").toOption.contains(false),
        data(reachable("isSchemaRegistryReachableV2", "http://localhost:8081")).downField("isSchemaRegistryReachableV2").focus.exists(_.isObject),
        code(reachable("isSchemaRegistryReachableV2", "http://localhost:1")).nonEmpty,
        data(byId(registryId)).downField("isSchemaRegistryReachableById").focus.exists(_.isObject),
        code(byId(UUID.randomUUID())) == "NOT_FOUND"
      )
    }
  )
}
