/*
 * Integration tests that build each client of KafkaClientFactory against live hosts: admin,
 * producer and consumer, schema registry, Kafka Connect, ksqlDB and gateway. The factory comes
 * from Hosts.factory and is shared across the suite. Tests run one at a time on the live clock, so
 * timeouts and polls take real time. Topics and subjects get unique names from Hosts.unique and
 * are deleted at the end of their test.
 */
package io.alrelin.devtools.api.core.adapters

import io.alrelin.consoleplus.model.KafkaFlavor
import io.alrelin.core.domain.cluster.{KsqlDB, KsqlDBSecurity}
import io.alrelin.devtools.api.common.model.KsqlDBConnectionParams
import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName
import io.alrelin.devtools.api.core.adapters.KafkaConnectClient.Error.{InvalidRequest, ResourceNotFound}
import io.alrelin.devtools.api.core.config.{DevtoolsKafkaConsumerConfig, KafkaProducerConfig}
import io.alrelin.devtools.api.core.model.producer.{Ack, ProducerCompressionType}
import io.alrelin.serde.AvroSchema
import io.alrelin.testkit.Hosts
import zio.*
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.TopicPartition
import zio.kafka.consumer.Consumer
import zio.kafka.producer.Producer
import zio.kafka.serde.Serializer
import zio.test.*
import zio.test.junit.JUnitRunnableSpec

class KafkaClientFactorySpec extends JUnitRunnableSpec {
  /**
   * Wraps an Avro record schema R with the given fields JSON in the form the registry client
   * takes.
   */
  private def avro(fields: String) = AvroSchema(new io.confluent.kafka.schemaregistry.avro.AvroSchema(
    s"""{"type":"record","name":"R","fields":[$fields]}"""))

  def spec = suite("KafkaClientFactory against the hosts")(
    test("the admin client reaches the broker and probing its API versions reports Kafka 3.9") {
      for {
        f     <- ZIO.service[KafkaClientFactory]
        // Lists the broker nodes, then probes the API versions of the first node for its Kafka
        // version.
        res <- ZIO.serviceWithZIO[KafkaAdminClient](a =>
                 a.describeClusterNodes.flatMap(ns => a.brokerKafkaVersion(ns.head.id).map(ns -> _))
               ).provide(f.makeAdminClient(Hosts.broker, Some(10.seconds)))
      } yield assertTrue(res._1.nonEmpty, res._2.exists(_.startsWith("3.9")))
    },
    test("a record produced by the factory's producer is read back by its consumer") {
      val topic = Hosts.unique("factory")
      for {
        // The producer and consumer makers are called on KafkaClientFactoryLive, hence the cast.
        f <- ZIO.service[KafkaClientFactory].map(_.asInstanceOf[KafkaClientFactoryLive])
        _ <- ZIO.serviceWithZIO[Producer](_.produceChunk(Chunk(new ProducerRecord(topic, "k", "v")), Serializer.string, Serializer.string))
               .provide(f.makeZioKafkaProducer(Hosts.broker, ProducerCompressionType.Gzip, true, Ack.All, KafkaProducerConfig.default))
        // Polls in 2-second rounds until a poll returns records, for up to 30 seconds. r is None
        // on timeout, otherwise the count from that poll.
        r <- ZIO.serviceWithZIO[Consumer] { c =>
               val tp = new TopicPartition(topic, 0)
               // Assigning partition 0 and seeking to the start reads without a group
               // subscription, so the record is found wherever offsets stand.
               ZIO.attemptBlocking { c.consumer.assign(java.util.List.of(tp)); c.consumer.seekToBeginning(java.util.List.of(tp)) } *>
                 ZIO.attemptBlocking(c.consumer.poll(java.time.Duration.ofSeconds(2)).count).repeatUntil(_ > 0).timeout(30.seconds)
             }.provide(f.makeZioKafkaConsumer(Hosts.broker, DevtoolsKafkaConsumerConfig.default))
        _ <- ZIO.serviceWithZIO[KafkaAdminClient](_.deleteTopics(zio.prelude.NonEmptySet(io.alrelin.devtools.api.common.types.cluster.TopicName.wrap(topic))))
               .provide(f.makeAdminClient(Hosts.broker, None))
      } yield assertTrue(r.contains(1))
    },
    test("registry: a new schema is registered as version 1, an incompatible schema is refused, a missing subject is None") {
      val subject = SubjectName.wrap(Hosts.unique("subject"))
      (for {
        c  <- ZIO.service[ConfluentSchemaRegistryClient]
        id <- c.createSchema(subject, avro("""{"name":"a","type":"string"}"""))
        v1 <- c.getVersion(subject, avro("""{"name":"a","type":"string"}"""))
        // Changing field a from string to int is refused by the compatibility check of the
        // registry, giving Left.
        no <- c.createSchema(subject, avro("""{"name":"a","type":"int"}"""))
        // A subject that was never created gives an empty result, not a failure.
        missing <- c.getAllVersions(SubjectName.wrap(Hosts.unique("missing")))
        _  <- c.permanentDeleteSubjects(zio.prelude.NonEmptySet(subject))
      } yield assertTrue(id.isRight, v1.contains(1), no.isLeft, missing.isEmpty))
        .provideSome[KafkaClientFactory](ZLayer.service[KafkaClientFactory].flatMap(f => f.get.makeConfluentSchemaRegistryClient(Hosts.registry, 10.seconds)))
    },
    test("Connect: a missing connector is ResourceNotFound, an unreachable worker fails as the client maps its ConnectionException") {
      for {
        f       <- ZIO.service[KafkaClientFactory]
        // exit keeps the failure as a value so its type can be checked.
        missing <- ZIO.serviceWithZIO[KafkaConnectClient](_.getConnectorStatus(ConnectorName.wrap(Hosts.unique("none"))))
                     .provide(f.makeKafkaConnectClient(Hosts.connect())).exit
        // Port 1 on localhost has no worker, so the client fails with InvalidRequest wrapping the
        // connection exception.
        down    <- ZIO.serviceWithZIO[KafkaConnectClient](_.isReachable)
                     .provide(f.makeKafkaConnectClient(Hosts.connect("http://localhost:1"))).exit
      } yield assertTrue(
        missing.causeOption.flatMap(_.failureOption).exists(_.isInstanceOf[ResourceNotFound]),
        down.causeOption.flatMap(_.failureOption).exists { case e: InvalidRequest => e.getCause.isInstanceOf[org.sourcelab.kafka.connect.apiclient.rest.exceptions.ConnectionException]; case _ => false }
      )
    },
    test("ksqlDB and gateway clients answer from their servers") {
      for {
        f    <- ZIO.service[KafkaClientFactory]
        // ksqlDB runs without security at port 8088 and the gateway at port 8888, and each must
        // return a non-empty answer.
        info <- ZIO.serviceWithZIO[KsqlDBClient](_.serverInfo())
                  .provide(f.makeKsqlDBClient(KsqlDBConnectionParams(KsqlDB.KsqlDBUrl.wrap("http://localhost:8088"), KsqlDBSecurity.KsqlDBNoSecurity, false), Nil))
        gw   <- ZIO.serviceWithZIO[GatewayRestClientService](_.getGatewayInfo)
                  .provide(f.makeGatewayRestClient(KafkaFlavor.Gateway("http://localhost:8888", "admin", "conduktor", "passthrough", false), Nil))
      } yield assertTrue(info.version.nonEmpty, gw.nonEmpty)
    }
  ).provideShared(Hosts.factory) @@ TestAspect.withLiveClock @@ TestAspect.sequential
}
