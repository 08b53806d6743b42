/*
 * Runs integration tests of the Confluent-like and Glue schema registry services and the Connect
 * auto-restart job. They run one after another on the live clock, against configured registries, a
 * Connect worker and the databases. Schemas use unique names and are deleted afterwards. The
 * restart test drives a single pass of the restart logic by hand after backdating the job.
 */
package io.alrelin.devtools.api.core.service

import io.alrelin.admin.license.LicenseStatus
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.admin.repository.postgres.{PostgresCertificateRepository, PostgresKafkaClusterRepository}
import io.alrelin.admin.service.{KafkaClusterService, KafkaClusterServiceLive}
import io.alrelin.audit.service.{AuditLogService, PostgresAuditLogService}
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectId
import io.alrelin.core.domain.cluster.SchemaRegistryWithId.SchemaRegistryId
import io.alrelin.core.service.platform.PostgresPlatformPermissionService
import io.alrelin.database.schemas.{AdminDataSource, ConsoleDataSource}
import io.alrelin.devtools.api.common.types.amazon.SchemaName
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName
import io.alrelin.devtools.api.core.adapters.KafkaClientFactory
import io.alrelin.devtools.api.core.model.SchemaRegistryWithId.{GlueCompatibility, SchemaFormat}
import io.alrelin.devtools.api.core.model.producer.SubjectNameStrategy
import io.alrelin.devtools.api.db.postgres.PostgresAutoRestartJobRepository
import io.alrelin.devtools.api.db.repository.AutoRestartJobRepository
import io.alrelin.libs.primitives.prelude.types.NonEmptyString
import io.alrelin.serde.AvroSchema
import io.alrelin.testkit.{Admin, Hosts}
import zio.*
import zio.test.*
import zio.test.junit.JUnitRunnableSpec

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.time.Instant

class RegistriesAndConnectSpec extends JUnitRunnableSpec {
  /**
   * Builds a one-field record schema. tpe is spliced in as raw JSON, so a string type carries its
   * own quotes and a union is given as a JSON array.
   */
  private def avro(name: String, field: String = "a", tpe: String = "\"string\"") =
    s"""{"type":"record","name":"$name","fields":[{"name":"$field","type":$tpe}]}"""
  private val registry = SchemaRegistryId.wrap(Admin.registryId)
  private val glue     = SchemaRegistryId.wrap(Admin.glueRegistryId)

  /**
   * Sends a JSON request to the Connect REST API and returns the body text whatever the status. An
   * empty body argument sends no body.
   */
  private def connect(method: String, path: String, body: String = "") = ZIO.attemptBlocking {
    val req = HttpRequest.newBuilder(URI.create(s"http://localhost:8083$path")).header("Content-Type", "application/json")
      .method(method, if (body.isEmpty) HttpRequest.BodyPublishers.noBody() else HttpRequest.BodyPublishers.ofString(body)).build()
    HttpClient.newHttpClient().send(req, HttpResponse.BodyHandlers.ofString()).body()
  }

  /**
   * withLiveClock makes the 30 s timeout and the Clock reads use real time, which the Connect
   * polling needs. The tests run sequentially on one set of shared layers.
   */
  def spec = (suite("Schema registries and Kafka Connect")(
    test("a Confluent-like schema is created by strategy or by subject name; an incompatible one is answered as such") {
      val t = TopicName.wrap(Hosts.unique("reg-spec"))
      for {
        s         <- ZIO.service[ConfluentLikeSchemaRegistryService]
        // The Avro text is parsed first, so a parse error fails before any registry call. The
        // subject is either given directly or derived by strategy from the topic.
        create     = (sub: Either[SubjectName, SubjectNameStrategy], topic: Option[TopicName], schema: String) =>
                       ZIO.fromEither(AvroSchema.parseSchema(schema)).flatMap(s.createSchema(registry, Admin.user)(sub, topic, false, _))
        // Under the topic-name strategy the subject becomes the topic plus -value. Without a
        // topic, the same strategy fails with MissingTopicName.
        byTopic   <- create(Right(SubjectNameStrategy.TopicName), Some(t), avro("R"))
        noTopic   <- create(Right(SubjectNameStrategy.TopicName), None, avro("R")).exit
        bySubject <- create(Left(SubjectName.wrap(s"$t-named")), None, avro("R"))
        // This is the same subject with field a replaced by an int field b. The incompatibility
        // comes back as a Left result, not as a failed effect.
        bad       <- create(Left(SubjectName.wrap(s"$t-named")), None, avro("R", "b", "\"int\""))
        // Soft deletion failures are ignored, so cleanup cannot change the result.
        _         <- ZIO.foreachDiscard(List(s"$t-value", s"$t-named"))(n => s.softDeleteSubjects(registry, Admin.user)(zio.prelude.NonEmptySet.single(SubjectName.wrap(n))).ignore)
      } yield assertTrue(
        byTopic.toOption.map(_.subject).contains(SubjectName.wrap(s"$t-value")),
        noTopic == Exit.fail(SchemaRegistryServiceErrors.MissingTopicName),
        bySubject.toOption.map(_.subject).contains(SubjectName.wrap(s"$t-named")),
        bad.isLeft
      )
    },
    test("a Glue schema is created, gets a second version, and cannot be created twice") {
      val name = SchemaName.wrap(Hosts.unique("glue-spec"))
      for {
        s        <- ZIO.service[GlueSchemaRegistryService]
        _        <- s.createSchema(glue, Admin.user)(name, NonEmptyString.wrap(avro("G")), SchemaFormat.Avro, GlueCompatibility.Backward)
        // The second version turns the field into a union with null. The assertion expects it to
        // be stored, giving two versions under Backward compatibility.
        _        <- s.registerSchemaVersion(glue, Admin.user)(name, NonEmptyString.wrap(avro("G", "a", "[\"null\",\"string\"]")))
        reg      <- s.getGlueSchemaRegistry(glue, Admin.user)
        versions <- s.getAllVersions(reg)(name)
        // The duplicate create is recognised by the failure's class simple name,
        // SchemaAlreadyExists.
        twice    <- s.createSchema(glue, Admin.user)(name, NonEmptyString.wrap(avro("G")), SchemaFormat.Avro, GlueCompatibility.Backward).exit
        _        <- s.deleteSchema(glue, Admin.user)(name).ignore
      } yield assertTrue(versions.size == 2, twice.causeOption.flatMap(_.failureOption).exists(_.getClass.getSimpleName == "SchemaAlreadyExists"))
    },
    test("with no licence key a job is still taken (no limit), and one pass restarts its failed connector") {
      val name = ConnectorName.wrap(Hosts.unique("restart-spec"))
      val conf = s"""{"name":"$name","config":{"connector.class":"org.apache.kafka.connect.file.FileStreamSinkConnector","topics":"$name","file":"/nonexistent-dir/out.txt"}}"""
      val id   = KafkaConnectId.wrap(Admin.connectId)
      (for {
        _       <- connect("POST", "/connectors", conf)
        // Status is polled until its text contains FAILED, for up to 30 s. A timeout becomes a
        // failure through someOrFailException.
        _       <- connect("GET", s"/connectors/$name/status").repeatUntil(_.contains("FAILED")).timeout(30.seconds).someOrFailException
        svc     <- ZIO.service[KafkaConnectAutoRestartService]
        _       <- svc.activateOrUpdateAutoRestart(id, Admin.user, name, 1.minute)
        past     = java.sql.Timestamp.from(Instant.now().minusSeconds(120))
        // This backdates last_run for every job of the organisation by two minutes, placing it
        // beyond the job's one-minute interval.
        _       <- Admin.exec("update cdk_console.auto_restart_jobs set last_run = ? where organization_id = ?", past, Int.box(Admin.orgId))
        repo    <- ZIO.service[AutoRestartJobRepository]
        kcs     <- ZIO.service[KafkaClusterService]
        env     <- ZIO.environment[AuditLogService & KafkaClientFactory & CertificateRepository]
        // autoRestarts is called directly with its dependencies, so exactly one pass runs without
        // waiting for any schedule.
        _       <- KafkaConnectAutoRestartServiceLive.autoRestarts(kcs, env.get[AuditLogService], env.get[KafkaClientFactory], repo, env.get[CertificateRepository])
        // A last restart after the epoch shows the pass restarted the connector. ensuring deletes
        // the connector whether the test passes or fails.
        job     <- repo.get(id, Admin.org, name)
      } yield assertTrue(job.exists(_.lastRestart.isAfter(Instant.EPOCH)))).ensuring(connect("DELETE", s"/connectors/$name").ignore)
    }
  ) @@ TestAspect.beforeAll(Admin.setup) @@ TestAspect.afterAll(Admin.cleanup) @@ TestAspect.sequential @@ TestAspect.withLiveClock).provideShared(
    Hosts.factory, AdminDataSource.layer.orDie, ConsoleDataSource.layer.orDie, PostgresKafkaClusterRepository.layer, PostgresCertificateRepository.layer,
    PostgresAuditLogService.layer, PostgresPlatformPermissionService.layer, KafkaClusterServiceLive.layer, PostgresAutoRestartJobRepository.layer,
    LicenseStatus.layer, ConfluentLikeSchemaRegistryServiceLive.layer, GlueSchemaRegistryServiceLive.layer, KafkaConnectAutoRestartServiceLive.layer
  )
}
