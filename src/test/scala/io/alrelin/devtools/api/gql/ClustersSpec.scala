/*
 * Runs the clusters part of the GraphQL API end to end against a broker at localhost:9092, and
 * checks each answer against what the Kafka Admin client reports. The shared fixtures are lazy.
 * `setup` makes the topic, its records and a committed offset the first time `gql` runs.
 * `defaultOrg` inserts the view user, group and cluster rows only when the views test forces it.
 * `gql`, `list`, `str` and `topicOf` turn the `data` of each answer into circe cursors and plain
 * values, and any GraphQL error fails the test. The suite is sequential because the read test
 * expects `group` at offset 2, and the write test later resets it to 0; `cleanup` runs once after
 * all tests.
 */
package io.alrelin.devtools.api.gql

import io.alrelin.testkit.{Hosts, Program}
import io.circe.{ACursor, Json}
import org.apache.kafka.clients.admin.{Admin, NewTopic, OffsetSpec}
import org.apache.kafka.clients.consumer.OffsetAndMetadata
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.acl.*
import org.apache.kafka.common.resource.{PatternType, ResourcePattern, ResourcePatternFilter, ResourceType}
import org.apache.kafka.common.serialization.StringSerializer
import zio.*
import zio.test.*
import zio.test.junit.JUnitRunnableSpec

import scala.jdk.CollectionConverters.*

class ClustersSpec extends JUnitRunnableSpec {
  /**
   * `c` is the cluster every query targets; `topic` and `group` are the fixture names that `setup`
   * fills and `cleanup` removes.
   */
  private val c      = Program.clusterId
  private val topic  = Hosts.unique("gql-topic")
  private val group  = Hosts.unique("gql-group")
  /**
   * Built on first use and closed at the end of `cleanup`.
   */
  private lazy val admin = Admin.create(Map[String, AnyRef]("bootstrap.servers" -> "localhost:9092").asJava)

  /**
   * Opens a fresh producer per call and sends each value with key "k" to one partition. It blocks
   * on each send's future, so the records are written before it returns. `finally` closes the
   * producer even when a send fails.
   */
  private def produce(t: String, partition: Int, values: String*): Unit = {
    val p = new KafkaProducer[String, String](Map[String, AnyRef]("bootstrap.servers" -> "localhost:9092").asJava,
      new StringSerializer, new StringSerializer)
    try values.foreach(v => p.send(new ProducerRecord(t, partition, "k", v)).get()) finally p.close()
  }

  /** `topic` with 2 partitions, 3 JSON records in partition 0, `group` committed at offset 2 of partition 0. */
  private lazy val setup: Unit = {
    // Two partitions, replication factor 1; `.all().get()` blocks until the topic exists, so the
    // produce below cannot race its creation.
    admin.createTopics(List(new NewTopic(topic, 2, 1.toShort)).asJava).all().get()
    // The three records land at offsets 0, 1 and 2 of partition 0. Because the third `b` is null,
    // the JSON path test sees only `.a` as Number and `.b` as String.
    produce(topic, 0, """{"a":1,"b":"x"}""", """{"a":2,"b":"y"}""", """{"a":3,"b":null}""")
    // Commits offset 2 with no members, so the group is Empty with lag 1 on partition 0 (end
    // offset 3 minus 2). Partition 1 gets no commit.
    admin.alterConsumerGroupOffsets(group, Map(new TopicPartition(topic, 0) -> new OffsetAndMetadata(2)).asJava).all().get()
  }

  /** Views are kept for the default organization (ViewServiceLive): a user, admin group and cluster there. */
  private val (viewsEmail, viewsToken, viewsCluster, viewsGroup) =
    (s"${Hosts.unique("views")}@example.org", Hosts.unique("token"), java.util.UUID.randomUUID(), Int.box(3000000 + scala.util.Random.nextInt(1000000)))
  /**
   * Adds organization 1 only if absent (`on conflict do nothing`). It then adds a user with a
   * token, an admin group holding that user, and a cluster in organization 1 on the same broker;
   * as a lazy val it runs once however often it is forced.
   */
  private lazy val defaultOrg: Unit = {
    Program.sql("insert into cdk_admin.organizations (id, name) values (1, 'Sample') on conflict do nothing")
    Program.sql("insert into cdk_admin.users (organization_id, email) values (1, ?)", viewsEmail)
    Program.sql("insert into cdk_admin.user_tokens (token, organization_id, user_email) values (?, 1, ?)", viewsToken, viewsEmail)
    Program.sql("insert into cdk_admin.groups (id, organization_id, name, is_admin) values (?, 1, ?, true)", viewsGroup, viewsEmail)
    Program.sql("insert into cdk_admin.group_members (group_id, user_email) values (?, ?)", viewsGroup, viewsEmail)
    Program.sql("insert into cdk_admin.clusters (id, organization_id, slug, name, bootstrap_servers) values (?, 1, ?, 'views', 'localhost:9092')",
      viewsCluster, Hosts.unique("views"))
  }

  /** The `data` of a GraphQL answer; fails with the answer when it has errors. */
  private def gql(query: String, token: String = Program.userToken): ACursor = {
    // Forcing the lazy `setup` here means every test that queries through `gql` sees the fixture
    // topic and group.
    setup
    val answer = Program.graphql(query, Some(token))
    // An `errors` field fails the test with the whole answer as the message, even when partial
    // `data` is present.
    if (answer.hcursor.downField("errors").succeeded) sys.error(answer.noSpaces)
    answer.hcursor.downField("data")
  }
  /**
   * A missing or non-array field yields Nil, so assertions compare against an empty list instead
   * of throwing on decode.
   */
  private def list(c: ACursor): List[Json] = c.as[List[Json]].getOrElse(Nil)
  /**
   * A missing or non-string field yields "", which never equals a real name or value.
   */
  private def str(j: Json, f: String)      = j.hcursor.get[String](f).getOrElse("")
  /**
   * `cluster` is `Any` so both `c` and the views UUID fit; the name and cluster are put into the
   * query text as they are.
   */
  private def topicOf(name: String, fields: String, cluster: Any = c, token: String = Program.userToken): ACursor =
    gql(s"""{ cluster(clusterId: "$cluster") { topic(value: "$name") { $fields } } }""", token).downField("cluster").downField("topic")
  /**
   * Maps partition number to committed offset for one group; partitions with no commit are absent
   * from the map.
   */
  private def offsets(g: String) =
    admin.listConsumerGroupOffsets(g).partitionsToOffsetAndMetadata().get().asScala.map((tp, o) => tp.partition -> o.offset).toMap

  def spec = suite("clusters over GraphQL")(
    test("clusters: list, counts, reachability, default topic configs") {
      // A single query gets the cluster list, counts, reachability of the real broker and the
      // topic config defaults.
      val d = gql(s"""{ clusters { definition { id } } cluster(clusterId: "$c") { topicCount partitionCount minimalTopics { name } }
                   isClusterReachable(bootstrapServers: "localhost:9092", timeout: 10) topicConfigDefaultValues(clusterId: "$c") { key defaultValue } }""")
      val cl          = d.downField("cluster")
      // Port 1 with a 2-second timeout. It calls `Program.graphql` directly because `gql` would
      // throw on the expected error.
      val unreachable = Program.graphql("""{ isClusterReachable(bootstrapServers: "localhost:1", timeout: 2) }""")
      // The partition check holds because `topic` alone adds two partitions: with N topics there
      // are at least N+1 partitions.
      assertTrue(
        list(d.downField("clusters")).map(_.hcursor.downField("definition").get[String]("id").getOrElse("")).contains(c.toString),
        list(cl.downField("minimalTopics")).map(str(_, "name")).contains(topic),
        cl.get[Int]("partitionCount").exists(n => n >= cl.get[Int]("topicCount").getOrElse(0) + 1),
        unreachable.hcursor.downField("errors").succeeded,
        list(d.downField("topicConfigDefaultValues")).exists(j => str(j, "key") == "cleanup.policy" && str(j, "defaultValue") == "delete")
      )
    },
    test("topic read: partitions, config, stats, size, consumers, tags, subjects; JSON paths") {
      // From `setup`, the expected counts are 3 records in partition 0 and none in 1. One group
      // with no members gives one inactive consumer group.
      val t = topicOf(topic, """partitionCount partitions { id recordsCount } config { key value } recordStats { currentCount } size
                                consumerGroupsNames consumersStats { inactive } tags { name } subjects { __typename }""")
      // Reads paths from partition 0 only, where all three JSON records live.
      val paths = gql(s"""{ topicJsonPath(clusterId: "$c", topic: "$topic", partitions: [0]) { value { jsonPath type } } }""")
        .downField("topicJsonPath").downField("value")
      assertTrue(
        list(t.downField("partitions")).map(p => p.hcursor.get[Long]("recordsCount").getOrElse(-1L)) == List(3L, 0L),
        t.downField("recordStats").get[Long]("currentCount").contains(3L),
        t.get[Long]("size").exists(_ > 0),
        list(t.downField("config")).exists(j => str(j, "key") == "cleanup.policy"),
        t.get[List[String]]("consumerGroupsNames").contains(List(group)),
        t.downField("consumersStats").get[Int]("inactive").contains(1),
        list(t.downField("tags")).isEmpty,
        t.downField("subjects").get[String]("__typename").isRight,
        list(paths).map(j => str(j, "jsonPath") -> str(j, "type")).toSet == Set(".a" -> "Number", ".b" -> "String")
      )
    },
    test("topic write: create, configs, partitions, tag, empty, delete") {
      val t   = Hosts.unique("gql-write")
      // Wraps a field in `mutation { topic { … } }`; the answers are not checked, but `gql` still
      // fails on any error.
      val m   = (f: String) => gql(s"mutation { topic { $f } }")
      // Created compacted with a `retention.ms` override, so the later steps each have a config to
      // change and one to drop.
      m(s"""create(clusterId: "$c", topicName: "$t", partitionCount: 1, replicationFactor: 1, cleanupPolicy: Compact,
            configs: [{ key: "retention.ms", value: "60000" }]) { name }""")
      // Read before the policy changes below, so it reflects the `Compact` given at creation.
      val compacted = topicOf(t, "isCompacted").get[Boolean]("isCompacted")
      m(s"""updateConfig(clusterId: "$c", topicName: "$t", key: "cleanup.policy", value: "delete")""")
      m(s"""deleteConfig(clusterId: "$c", topicName: "$t", key: "retention.ms")""")
      m(s"""increasePartitions(clusterId: "$c", topicName: "$t", totalPartitionsCount: 2)""")
      // `toOption.get` throws if the tag mutation gave no id, ending the test there.
      val tagId = gql(s"""mutation { tag { create(name: "${Hosts.unique("tag")}", color: "#112233") { id } } }""")
        .downField("tag").downField("create").get[String]("id").toOption.get
      m(s"""tag(clusterId: "$c", topicName: "$t", tagIds: ["$tagId"]) { id }""")
      // Two records into partition 0 and one into partition 1, so emptying one partition is
      // visible as counts 0 and 1.
      produce(t, 0, "a", "b"); produce(t, 1, "c")
      // Empties only partition 0, giving `List(0L, 1L)`; emptying the whole topic later gives
      // `List(0L, 0L)`.
      m(s"""emptyPartitions(clusterId: "$c", topicPartitions: [{ topic: "$t", partition: 0 }])""")
      val afterPartition = topicOf(t, "partitions { recordsCount } tags { id } config { key value isOverridden }")
      gql(s"""mutation { topics { empty(clusterId: "$c", topicNames: ["$t"]) } }""")
      val afterTopics = topicOf(t, "partitions { recordsCount }")
      // The topic is deleted before the assertions, and its absence is checked through the Admin
      // client rather than GraphQL.
      m(s"""delete(clusterId: "$c", topicNames: ["$t"])""")
      gql(s"""mutation { tag { delete(value: "$tagId") } }""")
      // Keeps only overridden configs: `cleanup.policy` should now read "delete", and
      // `retention.ms` should be gone since its override was deleted.
      val overridden = list(afterPartition.downField("config")).filter(_.hcursor.get[Boolean]("isOverridden").contains(true))
        .map(j => str(j, "key") -> str(j, "value")).toMap
      val counts = (a: ACursor) => list(a.downField("partitions")).map(_.hcursor.get[Long]("recordsCount").getOrElse(-1L))
      assertTrue(
        counts(afterPartition) == List(0L, 1L), counts(afterTopics) == List(0L, 0L),
        compacted.contains(true), overridden.get("cleanup.policy").contains("delete"), !overridden.contains("retention.ms"),
        list(afterPartition.downField("tags")).map(str(_, "id")) == List(tagId),
        !admin.listTopics().names().get().contains(t)
      )
    },
    test("consumer views: create, update (keeping the view's sharing and description), delete, and a topic's views") {
      defaultOrg
      // Sends every view mutation with `viewsToken`, the user made by `defaultOrg`, since views
      // live in organization 1.
      val v  = (f: String) => gql(s"mutation { topic { views { $f } } }", viewsToken).downField("topic").downField("views")
      // The doubled backslashes leave `\"` in the GraphQL text, so `parameters` arrives as the
      // JSON string `{"limit":5}`.
      val id = v(s"""create(name: "v1", clusterId: "$viewsCluster", topicName: "$topic", kind: Consumer, parameters: "{\\"limit\\":5}") { id }""")
        .downField("create").get[String]("id").toOption.get
      // Sets sharing and description straight in the database, outside the API, so the update
      // below must keep fields it was not given.
      Program.sql("update cdk_admin.views set shared = true, description = 'team' where id = ?::uuid", id)
      val updated = v(s"""update(id: "$id", name: "v2", parameters: "{}") { name parameters shared description }""").downField("update")
      // A function, not a value, so the list can be read again after the delete and seen empty.
      val views   = () => list(topicOf(topic, "views(kind: Consumer) { name }", viewsCluster, viewsToken).downField("views")).map(str(_, "name"))
      val listed  = views()
      v(s"""delete(id: "$id")""")
      assertTrue(updated.get[String]("name").contains("v2"), updated.get[String]("parameters").contains("{}"), listed == List("v2"), views().isEmpty,
        updated.get[Boolean]("shared").contains(true), updated.get[String]("description").contains("team"))
    },
    test("brokers with configs and log dirs") {
      val b = gql(s"""{ brokers(clusterId: "$c") { brokerEntities { nodeId config { key } logs { topic partition size } } } }""")
        .downField("brokers").downField("brokerEntities")
      // Keeps only log entries of the fixture topic across all brokers; expecting partitions
      // exactly 0 and 1 means each partition's log is listed once.
      val logs = list(b).flatMap(j => list(j.hcursor.downField("logs"))).filter(str(_, "topic") == topic)
      assertTrue(
        list(b).nonEmpty,
        list(b).forall(j => list(j.hcursor.downField("config")).exists(str(_, "key") == "log.dirs")),
        logs.map(_.hcursor.get[Int]("partition").getOrElse(-1)).sorted == List(0, 1),
        logs.exists(j => j.hcursor.get[Int]("partition").contains(0) && j.hcursor.get[Long]("size").exists(_ > 0))
      )
    },
    test("consumer groups read: stats, names, a group's offsets and lag, paged list (sorted across pages, lag from the index)") {
      val sorted = List(group, s"$group-b", s"$group-c")
      // Commits offset 0 on partition 1 for the `-b` and `-c` groups, which creates them with
      // names the `group` filter matches.
      sorted.tail.foreach(g => admin.alterConsumerGroupOffsets(g, Map(new TopicPartition(topic, 1) -> new OffsetAndMetadata(0)).asJava).all().get())
      // the memberless `group` as the indexer has it
      (1 to 120).exists(_ => Program.exists("select 1 from cdk_metadata.consumer_groups where cluster_id = ? and name = ?", c, group) || { Thread.sleep(1000); false })
      // Builds four aliased fields, from Ascending1 to Descending2. With three groups and two per
      // page, page 1 holds two names and page 2 one.
      val pages = for (order <- List("Ascending", "Descending"); page <- List(1, 2)) yield s"""$order$page: listConsumerGroups(
              pageRequest: { page: $page, perPage: 2 }, filter: "$group", sortOrder: $order) { data { name overallLag } }"""
      val g = gql(s"""{ consumerGroups(clusterId: "$c") { stats { empty } allNames
              consumerGroup(consumerGroupName: "$group") { state overallLag offsetPerPartition { partition lastCommittedOffset lag } }
              ${pages.mkString(" ")} } }""").downField("consumerGroups")
      val one = g.downField("consumerGroup")
      // Joins pages 1 and 2 of one order, so the sorted check covers ordering across the page
      // boundary.
      val listed = (order: String) => List(1, 2).flatMap(page => list(g.downField(s"$order$page").downField("data")))
      // Expected lag 1 comes from `setup`: end offset 3 minus committed 2 on partition 0, and the
      // paged list must report the same lag.
      assertTrue(
        g.downField("stats").get[Int]("empty").exists(_ >= 1),
        g.get[List[String]]("allNames").exists(_.contains(group)),
        one.get[String]("state").contains("Empty"), one.get[Long]("overallLag").contains(1L),
        list(one.downField("offsetPerPartition")).map(j => j.hcursor.get[Long]("lastCommittedOffset").toOption -> j.hcursor.get[Long]("lag").toOption)
          == List(Some(2L) -> Some(1L)),
        listed("Ascending").map(str(_, "name")) == sorted, listed("Descending").map(str(_, "name")) == sorted.reverse,
        listed("Ascending").find(str(_, "name") == group).flatMap(_.hcursor.get[Long]("overallLag").toOption) == one.get[Long]("overallLag").toOption
      )
    },
    test("consumer groups write: reset, create, duplicate, delete") {
      val (g2, g3) = (Hosts.unique("gql-new"), Hosts.unique("gql-dup"))
      val m = (f: String) => gql(s"mutation { consumerGroups { $f } }").downField("consumerGroups")
      // Resets the whole topic to earliest, so partition 1 gains a commit too and the map becomes
      // `0 -> 0, 1 -> 0`.
      m(s"""resetOffsets(clusterId: "$c", consumerGroup: "$group", topicPartitionSelection: { type: SingleTopic, topic: "$topic" },
           resetSpecification: { type: ToEarliest })""")
      val reset   = offsets(group)
      // `ToLatest` commits the end offsets, 3 for partition 0 and 0 for partition 1.
      val created = m(s"""createConsumerGroup(clusterId: "$c", consumerGroupName: "$g2", topics: ["$topic"], offsetCreationSpecification: ToLatest) { name }""")
      val dup     = m(s"""duplicateConsumerGroup(clusterId: "$c", consumerGroupToDuplicate: "$g2", newName: "$g3") { name }""")
      // Read before the groups are deleted; a duplicate must carry the same offsets as its source.
      val (o2, o3) = (offsets(g2), offsets(g3))
      m(s"""deleteConsumerGroups(clusterId: "$c", consumerGroups: ["$g2", "$g3"])""")
      val left = admin.listConsumerGroups().all().get().asScala.map(_.groupId).toSet
      assertTrue(
        reset == Map(0 -> 0L, 1 -> 0L),
        created.downField("createConsumerGroup").get[String]("name").contains(g2), o2 == Map(0 -> 3L, 1 -> 0L),
        dup.downField("duplicateConsumerGroup").get[String]("name").contains(g3), o3 == o2,
        !left.contains(g2), !left.contains(g3)
      )
    },
    test("ACLs read: count, all, for a topic") {
      val principal = s"User:${Hosts.unique("reader")}"
      val binding   = new AclBinding(new ResourcePattern(ResourceType.TOPIC, topic, PatternType.LITERAL),
        new AccessControlEntry(principal, "*", AclOperation.READ, AclPermissionType.ALLOW))
      // Created through the Admin client so the GraphQL read sees it regardless of the API's own
      // ACL writes.
      admin.createAcls(List(binding).asJava).all().get()
      val a = gql(s"""{ acl(clusterId: "$c") { count { aclCount topicCount } all { entry { principal { name } } }
                   forTopic(topicName: "$topic") { pattern { name } entry { principal { principalType name } operation permissionType } } } }""")
        .downField("acl")
      // Removed right after the query, before the assertions, so a failing assertion leaves no ACL
      // behind.
      admin.deleteAcls(List(binding.toFilter).asJava).all().get()
      val name = principal.stripPrefix("User:")
      assertTrue(
        a.downField("count").get[Int]("aclCount").exists(_ >= 1),
        list(a.downField("all")).exists(_.hcursor.downField("entry").downField("principal").get[String]("name").contains(name)),
        list(a.downField("forTopic")).map(_.hcursor.downField("entry").focus.get.noSpaces) ==
          List(s"""{"principal":{"principalType":"User","name":"$name"},"operation":"Read","permissionType":"Allow"}""")
      )
    },
    test("ACLs write: consumers, producers, Kafka Streams app, single ACL; delete") {
      val principal = s"User:${Hosts.unique("writer")}"
      val common    = s"""clusterId: "$c", principal: "$principal", host: "*""""
      val fields    = "pattern { resourceType name patternType } entry { principal { principalType name } host operation permissionType }"
      // The answer's field name is the mutation text up to its first '(', e.g.
      // `createAclForConsumers`.
      val m = (f: String) => list(gql(s"mutation { acl { $f } }").downField("acl").downField(f.takeWhile(_ != '(')))
      val created = List(
        m(s"""createAclForConsumers($common, topicPatternType: Literal, topics: ["$topic"], consumerGroupPatternType: Literal, consumerGroups: ["$group"]) { $fields }"""),
        m(s"""createAclForProducers($common, topicPatternType: Literal, topics: ["$topic"], transactionalIdPatternType: Literal, isIdempotent: false) { $fields }"""),
        m(s"""createAclForKafkaStream($common, fromTopics: ["$topic"], intoTopics: [], applicationId: "$group") { $fields }"""),
        m(s"""createAcl($common, resourceType: Cluster, resourceName: "kafka-cluster", patternType: Literal, operation: Alter, permissionType: Deny) { $fields }""")
      )
      // Matches any resource for this principal, on any host (null), operation or permission, so
      // it counts every ACL the four mutations made.
      val filter = new AclBindingFilter(ResourcePatternFilter.ANY,
        new AccessControlEntryFilter(principal, null, AclOperation.ANY, AclPermissionType.ANY))
      // Compared with the distinct set of returned bindings, so an ACL returned by more than one
      // mutation counts once.
      val inKafka = admin.describeAcls(filter).values().get().size
      // Turns each returned JSON object into a GraphQL input literal. Keys lose their quotes, and
      // so do the listed enum values after a colon, e.g. `{"resourceType":"Topic"}` becomes
      // `{resourceType:Topic}`. Other strings stay quoted.
      m(s"""deleteAcls(clusterId: "$c", acls: [${created.flatten.map(_.noSpaces.replaceAll("\"(\\w+)\":", "$1:")
        .replaceAll(":\"(Topic|Group|Cluster|Literal|Prefixed|Read|Write|Describe|Create|All|Alter|Allow|Deny)\"", ":$1")).mkString(",")}])""")
      assertTrue(
        created.map(_.size) == List(3, 3, 3, 1),
        inKafka == created.flatten.toSet.size,
        admin.describeAcls(filter).values().get().isEmpty
      )
    },
    test("consumer-group, ACL and connector writes without the permission are FORBIDDEN") {
      // A user whose only permission is `KafkaClustersConnect` on Cluster, so each write below
      // lacks its own permission.
      val (email, token) = (s"${Hosts.unique("reader")}@example.org", Hosts.unique("token"))
      Program.sql("insert into cdk_admin.users (organization_id, email) values (?, ?)", Int.box(Program.orgId), email)
      Program.sql("insert into cdk_admin.user_tokens (token, organization_id, user_email) values (?, ?, ?)", token, Int.box(Program.orgId), email)
      Program.sql("insert into cdk_admin.permissions (organization_id, user_email, resource_type, permission) values (?, ?, 'Cluster', 'KafkaClustersConnect')",
        Int.box(Program.orgId), email)
      // Takes `extensions.errorCode` of the first error of each mutation; a mutation that
      // succeeded yields a failed decode, not "FORBIDDEN".
      val codes = List(
        s"""consumerGroups { deleteConsumerGroups(clusterId: "$c", consumerGroups: ["$group"]) }""",
        s"""acl { createAcl(clusterId: "$c", principal: "User:x", host: "*", resourceType: Topic, resourceName: "$topic", patternType: Literal,
            operation: Read, permissionType: Allow) { entry { host } } }""",
        s"""kafkaConnect { pauseConnector(kafkaConnectId: "${Program.connectId}", connectorName: "any") }"""
      ).map(m => Program.graphql(s"mutation { $m }", Some(token)).hcursor.downField("errors").downN(0).downField("extensions").get[String]("errorCode"))
      // `group` still existing shows the refused delete changed nothing.
      assertTrue(codes.forall(_.contains("FORBIDDEN")), admin.listConsumerGroups().all().get().asScala.exists(_.groupId == group))
    }
  ) @@ TestAspect.sequential @@ TestAspect.afterAll(ZIO.attemptBlocking(cleanup()).ignore)

  /**
   * Runs once through `afterAll`, with errors ignored. It removes the views rows, then the fixture
   * topic and the three groups, and closes the admin client last since the deletes before it use
   * it.
   */
  private def cleanup(): Unit = {
    Program.sql("delete from cdk_admin.users where organization_id = 1 and email = ?", viewsEmail)
    Program.sql("delete from cdk_admin.clusters where id = ?", viewsCluster)
    Program.sql("delete from cdk_admin.groups where id = ?", viewsGroup)
    admin.deleteTopics(List(topic).asJava).all().get(); admin.deleteConsumerGroups(List(group, s"$group-b", s"$group-c").asJava).all().get(); admin.close()
  }
}
