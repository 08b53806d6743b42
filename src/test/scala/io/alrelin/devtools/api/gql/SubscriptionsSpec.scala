/*
 * Tests the program's GraphQL subscriptions over its websocket, using Program.subscribe, against a
 * new topic with two partitions on the local broker. A lazy value creates the topic, writes six
 * JSON records to partition 0, and touches Program.port; each test forces it first.
 * Program.subscribe returns the data messages and the final message, which tests check for
 * "complete". The suite is sequential, and only the produce test writes, to partition 1, so
 * partition 0 keeps the six records that the consume and top-keys tests count on.
 */
package io.alrelin.devtools.api.gql

import io.alrelin.testkit.Program
import io.circe.Json
import org.apache.kafka.clients.admin.{Admin, NewTopic}
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.common.serialization.{StringDeserializer, StringSerializer}
import zio.test.*
import zio.test.junit.JUnitRunnableSpec

import java.time.Duration as JDuration
import java.util.{List as JList, Map as JMap}
import scala.jdk.CollectionConverters.*

class SubscriptionsSpec extends JUnitRunnableSpec {
  private val topic = s"subs-${java.util.UUID.randomUUID()}"
  private val admin = Admin.create(JMap.of("bootstrap.servers", "localhost:9092"))
  private val c     = Program.clusterId

  // partition 0: k1 n1, k2 n5, k3 n9 carol, k4 n7 dave, k5 n8 eve, k3 n1 carol
  private lazy val filled: Unit = {
    // Two partitions with replication factor 1: partition 0 is filled here and partition 1 is left
    // for the produce test.
    admin.createTopics(JList.of(new NewTopic(topic, 2, 1.toShort))).all().get()
    val producer = new KafkaProducer[String, String](JMap.of[String, Object]("bootstrap.servers", "localhost:9092"),
      new StringSerializer, new StringSerializer)
    // The records get offsets 0 to 5 in this order; k3 appears twice, so it leads the top keys
    // with a count of 2, and there are 5 distinct keys.
    List("k1" -> (1, "al"), "k2" -> (5, "bo"), "k3" -> (9, "carol"), "k4" -> (7, "dave"), "k5" -> (8, "eve"), "k3" -> (1, "carol"))
      .foreach { case (k, (n, name)) =>
        // Each send is awaited with get before the next one starts, so the offsets follow the list
        // order.
        producer.send(new ProducerRecord(topic, 0, k, s"""{"n":$n,"name":"$name","card":"1234567890"}""")).get()
      }
    producer.close()
    // The topic is deleted when the JVM exits, not at the end of the test.
    sys.addShutdownHook(admin.deleteTopics(JList.of(topic)).all().get())
    Program.port
  }

  private def data(payload: Json, field: String): Json =
    // The data field of a subscription payload, or Json.Null when it is missing.
    payload.hcursor.downField("data").downField(field).focus.getOrElse(Json.Null)

  private val common =
    // Arguments shared by the consume and topKeys subscriptions: only partition 0, string keys,
    // JSON values, UTC times.
    s"""clusterId: "$c", topic: "$topic", partitions: [0], keyFormat: StringValue, valueFormat: {format: Json}, zoneId: "UTC""""

  def spec = suite("subscriptions over /ws/graphql")(
    test("consume: from an offset, 3 records read (offset 4 would match), structured and JS filters, with the policy's masking") {
      filled
      // Adds a policy for this topic that masks the card field with ShowFirst and a count of 2, so
      // the ten-digit card 1234567890 should come back as 12 followed by eight asterisks.
      Program.sql(
        """insert into cdk_admin.policies (organization_id, name, compliance, kind, impact, masking_rule, masking_count, fields, scope)
           values (?, 'cards', 'PCI_DSS', 'FINANCIAL', 'HIGH', 'ShowFirst', 2, '{card}', ?::jsonb)""",
        Int.box(Program.orgId), s"""{"include":[{"Topic":{"name":"$topic"}}],"exclude":[]}""")
      // Traced: reading starts at offset 1 and stops after 3 records, so offsets 1, 2 and 3 are
      // read. Offset 1 has n 5, which is not above 6; offset 2 has n 9 and carol, which passes
      // both filters; offset 3 has n 7 but is dave, so the script rejects it. Only offset 2 is
      // emitted, while offset 4 (eve, n 8) is past the limit.
      val (nexts, end) = Program.subscribe(
        s"""subscription { consume($common, consumeFrom: {from: FromOffset, offset: 1}, limit: {limit: Records, size: 3},
           filter: {structured: {subFilters: [], target: Value, operator: NumericGreaterThan, numericValueA: 6, jsonPath: ".n"},
                    jsScripts: [{name: "notDave", script: "return record.value.name !== 'dave'"}]})
           { __typename ... on RecordDto { offset key { data } value { data } } } }""")
      // Only RecordDto payloads are kept; payloads of any other type are dropped before the
      // offsets are compared.
      val records = nexts.map(data(_, "consume")).filter(_.hcursor.get[String]("__typename").contains("RecordDto"))
      val value   = records.headOption.flatMap(_.hcursor.downField("value").get[String]("data").toOption).getOrElse("")
      assertTrue(
        end.hcursor.get[String]("type").contains("complete"),
        records.map(_.hcursor.get[Long]("offset").toOption) == List(Some(2L)),
        value.contains("\"carol\""),
        value.contains("12********"),
        !value.contains("1234567890")
      )
    },
    test("top keys: counts of the keys read until the latest offset") {
      filled
      // Reads all six records of partition 0, from earliest to the latest offset.
      val (nexts, _) = Program.subscribe(
        s"""subscription { topKeys($common, consumeFrom: {from: Earliest}, limit: {limit: UntilLatestOffset})
           { topKeys { key stats { count } } errorCount } }""")
      // Only the last payload is checked, and its list is expected to have 5 keys, led by k3 with
      // a count of 2.
      val top = nexts.lastOption.map(data(_, "topKeys")).flatMap(_.hcursor.downField("topKeys").as[List[Json]].toOption).getOrElse(Nil)
      assertTrue(
        top.size == 5,
        top.head.hcursor.get[String]("key").contains("k3"),
        top.head.hcursor.downField("stats").get[Long]("count").contains(2L)
      )
    },
    test("produce: a given key, generated values and a header to the chosen partition") {
      filled
      // A fixed key pk, random six-character alphanumeric values, header h=v, sent to partition 1;
      // the assertions expect two records, both in partition 1.
      val (nexts, end) = Program.subscribe(
        s"""subscription { produce(clusterId: "$c", topic: "$topic", keyFormat: String, keyOptions: {generated: false, value: "pk"},
           valueFormat: String, valueOptions: {generated: true, stringGenOptions: {charset: Alphanumeric, minLength: 6, maxLength: 6}},
           chunkSize: 2, headers: [{key: "h", value: "v"}], partitionId: 1) { partition offset } }""")
      val consumer = new KafkaConsumer[String, String](JMap.of[String, Object]("bootstrap.servers", "localhost:9092"),
        new StringDeserializer, new StringDeserializer)
      val tp = new TopicPartition(topic, 1)
      // Partition 1 is read from its start; no other test writes there, so the records found are
      // expected to be the two just produced.
      consumer.assign(JList.of(tp)); consumer.seekToBeginning(JList.of(tp))
      // One poll of up to 10 seconds, which must return both records.
      val read = consumer.poll(JDuration.ofSeconds(10)).asScala.toList
      consumer.close()
      assertTrue(
        end.hcursor.get[String]("type").contains("complete"),
        nexts.flatMap(data(_, "produce").asArray.toList.flatten).flatMap(_.hcursor.get[Int]("partition").toOption) == List(1, 1),
        read.map(_.key) == List("pk", "pk"),
        read.forall(r => r.value.matches("[A-Za-z0-9]{6}") && new String(r.headers.lastHeader("h").value) == "v")
      )
    },
    test("topic list: the named topics that exist, polled") {
      filled
      // The topicList subscription is polled, so the final message is ignored; the timeout limits
      // how long the collection waits, and only the first emission is checked.
      val (nexts, _) = Program.subscribe(
        s"""subscription { topicList(clusterId: "$c", topicNames: ["$topic"]) { name partitionCount } }""",
        timeoutSeconds = 8)
      val first = nexts.headOption.map(data(_, "topicList")).flatMap(_.as[List[Json]].toOption).getOrElse(Nil)
      assertTrue(
        first.map(_.hcursor.get[String]("name").toOption) == List(Some(topic)),
        first.head.hcursor.get[Int]("partitionCount").contains(2)
      )
    }
  ) @@ TestAspect.sequential
}
