/*
 * Integration tests that drive the running program's GraphQL API against a Confluent-like schema
 * registry, a Glue registry and a Kafka Connect instance. Each resource is built once by a lazy
 * value named with a random run suffix, so the read and write tests of a resource share it.
 * Because the suite is sequential, each read test sees the data before the matching write test
 * changes or deletes it. Queries go through gql, which stops on any GraphQL error and returns a
 * cursor into the answer's data; cl, gl and kc wrap it for the nested registry and Connect fields.
 */
package io.alrelin.devtools.api.gql

import io.alrelin.testkit.Program
import io.circe.{ACursor, Json}
import zio.test.*
import zio.test.junit.JUnitRunnableSpec

class SchemaRegistryAndConnectSpec extends JUnitRunnableSpec {
  /**
   * Eight random lowercase alphanumerics, put into every subject, schema and connector name so
   * that names made by one run differ from those of another.
   */
  private val run: String = scala.util.Random.alphanumeric.take(8).mkString.toLowerCase

  // the data (or one field of it) of an answer that must have no errors
  private def gql(query: String, field: String = ""): ACursor = {
    val answer = Program.graphql(query)
    // Predef.assert throws an AssertionError with the whole answer as its message, so a query that
    // returns errors ends the test at this step, before any assertTrue runs.
    Predef.assert(answer.hcursor.downField("errors").focus.isEmpty, answer.noSpaces)
    // The path is "data." plus the field, with the trailing dot removed: an empty field gives
    // "data", and "cluster" gives "data.cluster".
    answer.hcursor.at(s"data.$field".stripSuffix("."))
  }
  /**
   * Walks a dotted path one field at a time, so "a.b" becomes downField("a").downField("b"); a
   * missing step leaves a failed cursor, and later get calls return Left instead of throwing.
   */
  extension (c: ACursor) private def at(path: String) = path.split('.').foldLeft(c)(_.downField(_))
  private def j(s: String)              = Json.fromString(s)
  /**
   * Turns text into a GraphQL string literal by JSON-encoding it, with quotes and escapes, which
   * is how JSON schemas and configs are passed as string arguments.
   */
  private def str(s: String)            = j(s).noSpaces
  private def avro(fields: String)      = str(s"""{"type":"record","name":"R$run","fields":[$fields]}""")
  private val a                         = """{"name":"a","type":"string"}"""
  /**
   * Version 2 adds an int field b with default 0, so the subject holds two versions that differ by
   * one optional field.
   */
  private val ab                        = a + """,{"name":"b","type":"int","default":0}"""
  /**
   * True only when the text is present, contains the first token and lacks the second, as in the
   * check that version 1 has field a but not b.
   */
  private def has(s: Option[String], in: String, out: String) = s.exists(s => s.contains(in) && !s.contains(out))
  /**
   * Tries up to 100 times and sleeps 500 ms after each failed try, which gives about 50 s at most;
   * exists stops at the first success and returns false if none comes.
   */
  private def eventually(p: => Boolean) = (1 to 100).exists(_ => p || { Thread.sleep(500); false })
  /**
   * Reads the cluster's schema registry id and returns the argument text schemaRegistryId: "<id>"
   * for splicing into queries; toOption.get throws if the id is missing.
   */
  private def registry(cluster: java.util.UUID) = "schemaRegistryId: " + str(gql(
    s"""{ cluster(clusterId: "$cluster") { definition { schemaRegistry { id } } } }""", "cluster")
    .at("definition.schemaRegistry").get[String]("id").toOption.get)

  // Confluent-like: a subject with versions 1 (field a) and 2 (a, and b with a default: backward compatible).
  private val subject   = s"sr-$run-value"
  /**
   * Lazy so that the subject is created only once, by whichever Confluent-like test runs first;
   * version 1 (field a) is registered before version 2 (a and b), so they get those version
   * numbers.
   */
  private lazy val sr   = {
    val r = registry(Program.clusterId)
    for (fields <- List(a, ab)) cl(s"""mutation { CL { createSchema($r, format: Avro, subjectName: "$subject", isKey: false,
      schema: ${avro(fields)}) { __typename } } }""")
    r
  }
  /**
   * Replaces every occurrence of the letters CL in the query, so those letters must not appear
   * elsewhere in the text; the answer cursor is moved to the confluentLikeSchemaRegistry field.
   */
  private def cl(query: String) = gql(query.replace("CL", "confluentLikeSchemaRegistry"), "confluentLikeSchemaRegistry")
  private def compat(r: String) =
    // Registry-wide compatibility as an Either: Left when the field is missing or not a string.
    cl(s"{ CL { schemaRegistry($r) { metadata { compatibility } } } }").at("schemaRegistry.metadata").get[String]("compatibility")

  // Glue: a schema with versions 1 (a) and 2 (a, b).
  private val glueName = s"gl-$run"
  /**
   * Creates version 1 with Backward compatibility, then registers version 2 under the same name,
   * so the read test expects the versions [1, 2].
   */
  private lazy val glue = {
    val r = registry(Program.glueClusterId)
    gl(s"""mutation { GL { createSchema($r, format: Avro, schemaName: "$glueName", schema: ${avro(a)}, compatibility: Backward) {
      ... on CreatedGlueSchema { schemaName } } } }""")
    gl(s"""mutation { GL { registerSchemaVersion($r, schemaName: "$glueName", schema: ${avro(ab)}) } }""")
    r
  }
  private def gl(query: String) = gql(query.replace("GL", "glueSchemaRegistry"), "glueSchemaRegistry")

  // Kafka Connect: a FileStreamSource connector.
  private val connector = s"fs-$run"
  /**
   * Argument text shared by every query on the connector.
   */
  private val C         = s"""kafkaConnectId: "${Program.connectId}", connectorName: "$connector""""
  /**
   * Builds the connector configuration as a JSON object and passes it as a string literal; with
   * topic = false the topic key is left out, which the validation query relies on to get an error
   * on topic.
   */
  private def config(topic: Boolean) = str(Json.fromFields((List("connector.class" -> "FileStreamSource",
    "file" -> s"/tmp/$connector.txt", "tasks.max" -> "1") ++ Option.when(topic)("topic" -> s"t-$run")).map((k, v) => k -> j(v))).noSpaces)
  /**
   * Lazy so that the connector is added only once, by whichever Connect test runs first; the value
   * is the cursor on the addOrUpdateConnector result, which the write test reads for name, type
   * and config.
   */
  private lazy val added = gql(s"""mutation { kafkaConnect { addOrUpdateConnector($C, connectorConfiguration: ${config(true)}) {
    name type config { key value } } } }""", "kafkaConnect").downField("addOrUpdateConnector")
  private def one(fields: String)       = gql(s"{ connector($C) { $fields } }", "connector")
  /**
   * An empty string when the status can't be read, so eventually keeps polling instead of failing.
   */
  private def status                    = one("status").get[String]("status").getOrElse("")
  // each "field, more args" in its own top-level mutation field: those run one after the other
  private def kc(fields: String*) = gql(fields.zipWithIndex.map { (f, i) => val (field, args) = f.span(_ != ',')
    s"m$i: kafkaConnect { $field($C$args) }" }.mkString("mutation { ", " ", " }"))
  private def named(list: ACursor, field: String) =
    // True when the list under field has an entry whose name is this run's connector.
    list.get[List[Json]](field).exists(_.exists(_.hcursor.get[String]("name").contains(connector)))

  def spec = suite("schema registries and Kafka Connect over GraphQL")(
    test("Confluent-like registry, read") {
      val r    = sr
      // the list comes from the index once the indexer has seen the cluster: wait until it has seen the subject
      def lines = cl(s"""{ CL { listSubjects(clusterId: "${Program.clusterId}", pageRequest: {page: 1, perPage: 10},
        contains: "$run") { data { name count version } } } }""").at("listSubjects.data")
      // The result of eventually is ignored; if the subject never shows up, the assertions on line
      // below fail instead.
      eventually(lines.downArray.succeeded)
      // One query reads the metadata, names, versions and schema 1, and checks two candidates: ok
      // has only field a and is expected to be Compatible, and ko has only a long field c and is
      // expected to be NotCompatible.
      val read = cl(s"""{ CL { schemaRegistry($r) { metadata { subjects } } subjectsName($r)
        subject($r, subjectName: "$subject") { versions } schema($r, subjectName: "$subject", schemaVersion: 1) { ... on ValidSchema { schema } }
        ok: checkSchemaCompatibility($r, subjectName: "$subject", format: Avro, schema: ${avro(a)}) { __typename }
        ko: checkSchemaCompatibility($r, subjectName: "$subject", format: Avro, schema: ${avro("""{"name":"c","type":"long"}""")}) { __typename } } }""")
      val line = lines.downArray
      assertTrue(
        read.at("schemaRegistry.metadata").get[Int]("subjects").exists(_ >= 1),
        read.get[List[String]]("subjectsName").exists(_.contains(subject)),
        line.get[String]("name").contains(subject), line.get[Int]("count").contains(2), line.get[Int]("version").contains(2),
        read.downField("subject").get[List[Int]]("versions").contains(List(1, 2)),
        has(read.downField("schema").get[String]("schema").toOption, "\"a\"", "\"b\""),
        read.downField("ok").get[String]("__typename").contains("Compatible"),
        read.downField("ko").get[String]("__typename").contains("NotCompatible")
      )
    },
    test("Confluent-like registry, write") {
      val r       = sr
      val key     = s"sr-$run-topic-key"
      // With the TopicName strategy and isKey, the subject is expected to be the topic name plus
      // "-key", which is the value of key.
      val created = cl(s"""mutation { CL { createSchema($r, format: Avro, strategy: TopicName, topic: "sr-$run-topic", isKey: true,
        schema: ${avro(a)}) { ... on CreatedConfluentLikeSchema { subject } } } }""")
      // The current global level is saved, with Backward when it can't be read, so that it can be
      // set back in the next mutation.
      val global  = compat(r).getOrElse("Backward")
      cl(s"mutation { CL { updateCompatibility($r, compatibility: FullTransitive) } }")
      val changed = compat(r)
      // Three mutation fields that run in order: the global level is restored, the subject's own
      // level is set to None, and version 1 is soft-deleted, so that the permanent delete below
      // can remove it.
      cl(s"""mutation { CL { updateCompatibility($r, compatibility: $global)
        updateSubjectsCompatibility($r, subjects: ["$subject"], compatibility: None)
        softDeleteVersions($r, versions: [{subjectName: "$subject", version: 1}]) } }""")
      cl(s"""mutation { CL { permanentDeleteVersions($r, versions: [{subjectName: "$subject", version: 1}]) } }""")
      // After the permanent delete, only version 2 is expected, along with the subject-level
      // compatibility None.
      val after = cl(s"""{ CL { subject($r, subjectName: "$subject") { versions compatibility { ... on Subject { compatibility } } } } }""")
      cl(s"""mutation { CL { softDeleteSubjects($r, subjects: ["$subject", "$key"]) } }""")
      // Read between the soft and permanent deletes: soft-deleted subjects are expected to be gone
      // from the name list already.
      val soft = cl(s"{ CL { subjectsName($r) } }").get[List[String]]("subjectsName")
      cl(s"""mutation { CL { permanentDeleteSubjects($r, subjects: ["$subject", "$key"]) } }""")
      assertTrue(
        created.downField("createSchema").get[String]("subject").contains(key), changed.contains("FullTransitive"),
        after.downField("subject").get[List[Int]]("versions").contains(List(2)),
        after.at("subject.compatibility").get[String]("compatibility").contains("None"),
        soft.exists(names => !names.contains(subject) && !names.contains(key))
      )
    },
    test("Glue registry, read") {
      val r    = glue
      val read = gl(s"""{ GL { schemaRegistry($r) { metadata { schemaCount } } schemaNamesWithFormat($r) { schemaName format }
        schema($r, schemaName: "$glueName") { versions compatibility }
        schemaDefinition($r, schemaName: "$glueName", schemaVersion: 1) { ... on ValidSchemaDefinition { schema } } } }""")
      assertTrue(
        read.at("schemaRegistry.metadata").get[Int]("schemaCount").exists(_ >= 1),
        read.get[List[Json]]("schemaNamesWithFormat").exists(_.contains(Json.obj("schemaName" -> j(glueName), "format" -> j("Avro")))),
        read.downField("schema").get[List[Int]]("versions").contains(List(1, 2)),
        read.downField("schema").get[String]("compatibility").contains("Backward"),
        has(read.downField("schemaDefinition").get[String]("schema").toOption, "\"a\"", "\"b\"")
      )
    },
    test("Glue registry, write") {
      val r = glue
      // Sets compatibility Full on the latest version before version 1 is deleted; the later read
      // expects Full and the versions [2].
      gl(s"""mutation { GL { updateCompatibility($r, schemaName: "$glueName", latest: true, compatibility: Full) } }""")
      gl(s"""mutation { GL { deleteSchemaVersion($r, schemaName: "$glueName", schemaVersion: 1) } }""")
      val after = gl(s"""{ GL { schema($r, schemaName: "$glueName") { versions compatibility } } }""").downField("schema")
      // Sent through Program.graphql rather than gl, because this call must fail: it passes both
      // checkpoint and latest, and the assertion expects an errors field.
      val both  = Program.graphql(s"""mutation { glueSchemaRegistry { updateCompatibility($r, schemaName: "$glueName",
        checkpoint: 2, latest: true, compatibility: Full) } }""")
      gl(s"""mutation { GL { deleteSchema($r, schemaName: "$glueName") } }""")
      val names = gl(s"{ GL { schemaNames($r) } }").get[List[String]]("schemaNames")
      assertTrue(
        after.get[String]("compatibility").contains("Full"), after.get[List[Int]]("versions").contains(List(2)),
        both.hcursor.downField("errors").focus.nonEmpty, names.exists(!_.contains(glueName))
      )
    },
    test("Kafka Connect, read") {
      // Evaluating added creates the connector if the write test has not done so already.
      added
      eventually(status == "Running")
      val id   = Program.connectId
      val read = gql(s"""{ kafkaConnect(kafkaConnectId: "$id") { metadata { name connectorsRunning } }
        connectors(kafkaConnectId: "$id") { name } connector($C) { type status tasks { taskId status } }
        allConnectors(clusterId: "${Program.clusterId}") { ... on ConnectorsFetched { id connectors { name } } }
        validateConnectorConfiguration(kafkaConnectId: "$id", connectorConfiguration: ${config(false)}) { name errors } }""")
      val meta = read.at("kafkaConnect.metadata")
      val one  = read.downField("connector")
      val all  = read.downField("allConnectors").downArray
      assertTrue(
        meta.get[String]("name").contains("c"), meta.get[Int]("connectorsRunning").exists(_ >= 1), named(read, "connectors"),
        one.get[String]("type").contains("Source"), one.get[String]("status").contains("Running"),
        one.downField("tasks").downArray.get[Int]("taskId").contains(0),
        all.get[String]("id").contains(id.toString), named(all, "connectors"),
        read.get[List[Json]]("validateConnectorConfiguration").exists(_.exists(e =>
          e.hcursor.get[String]("name").contains("topic") && e.hcursor.get[List[String]]("errors").exists(_.nonEmpty)))
      )
    },
    test("Kafka Connect, write") {
      // The config comes back as a list of objects with key and value fields, and is checked for
      // the topic entry.
      val config = added.get[List[Json]]("config").getOrElse(Nil)
      eventually(status == "Running")
      kc("pauseConnector")
      val paused = eventually(status == "Paused")
      kc("resumeConnector")
      val resumed = eventually(status == "Running")
      // Four mutations in one request, run in order; the last one turns on auto-restart with a
      // 60000 interval.
      kc("restartConnector", "restartConnectorTask, taskId: 0", "resetTopicsConnector", "activateAutoRestart, interval: 60000")
      val on = one("autoRestart").downField("autoRestart").focus
      kc("stopAutoRestart")
      // After stopAutoRestart the field is expected to be null or missing, and off.forall accepts
      // both.
      val off = one("autoRestart").downField("autoRestart").focus
      kc("deleteConnector")
      // Waits until the connector list no longer names the connector, because the deletion may not
      // be visible at once.
      val deleted = eventually(!named(gql(s"""{ connectors(kafkaConnectId: "${Program.connectId}") { name } }"""), "connectors"))
      assertTrue(
        added.get[String]("name").contains(connector), added.get[String]("type").contains("Source"),
        config.contains(Json.obj("key" -> j("topic"), "value" -> j(s"t-$run"))),
        paused, resumed, on.contains(Json.fromLong(60000)), off.forall(_.isNull), deleted
      )
    }
  ) @@ TestAspect.sequential
}
