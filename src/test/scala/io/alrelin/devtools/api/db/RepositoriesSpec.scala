/*
 * Runs integration tests of the PostgreSQL-backed repositories and services: token checks, views,
 * auto-restart jobs, tags, permission filtering, masking policies and licence status. Before the
 * suite it runs schema.sql and adds a random-id organisation with one user. After the suite it
 * deletes that organisation, its restart jobs and its tags. Tests run sequentially on shared
 * layers.
 */
package io.alrelin.devtools.api.db

import eu.timepit.refined.types.string.NonEmptyString
import io.alrelin.admin.api.common.adapters.{AuthenticationChecker, PostgresAuthenticationChecker}
import io.alrelin.admin.license.{LicenseInvalid, LicenseStatus}
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectId
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.database.schemas.{AdminDataSource, ConsoleDataSource}
import io.alrelin.datamasking.service.PolicyService
import io.alrelin.testkit.Admin.exec
import io.alrelin.devtools.api.common.types.cluster.{TopicName, TopicNamePattern}
import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName
import io.alrelin.devtools.api.common.types.user.DevtoolsUserId
import io.alrelin.devtools.api.common.types.view.{ViewKind, ViewName}
import io.alrelin.devtools.api.core.model.AutoRestartJob
import io.alrelin.core.domain.clusters.values.Color
import io.alrelin.core.service.platform.{PlatformPermission, PlatformPermissionService, PostgresPlatformPermissionService, Resource}
import io.alrelin.devtools.api.common.types.tag.TagName
import io.alrelin.devtools.api.db.postgres.{PostgresAutoRestartJobRepository, PostgresTagRepository, PostgresViewRepository}
import io.alrelin.devtools.api.db.repository.{AutoRestartJobRepository, TagRepository, ViewRepository}
import io.alrelin.devtools.api.db.repository.error.DuplicationError
import zio.prelude.NonEmptySet
import io.alrelin.devtools.api.db.repository.AutoRestartJobRepository.MaxJobRestartedReachedDb
import io.alrelin.devtools.api.db.repository.ViewRepository.ViewAlreadyExists
import io.circe.JsonObject
import zio.*
import zio.test.*
import zio.test.junit.JUnitRunnableSpec

import java.time.Instant
import java.util.UUID

class RepositoriesSpec extends JUnitRunnableSpec {
  /**
   * nextInt(99999) yields 0 to 99998, so ids run from 900000 to 999998. Each run works in its own
   * organisation unless two runs draw the same number.
   */
  private val orgId = 900000 + scala.util.Random.nextInt(99999)
  private val org   = OrganizationId.wrap(orgId)
  private val email = Email.wrap("tester@example.org")

  /**
   * The whole schema script is sent as one exec call before the organisation and user rows are
   * inserted.
   */
  private val setup = exec(scala.io.Source.fromResource("schema.sql").mkString) *>
    exec("insert into cdk_admin.organizations (id, name) values (?, ?)", Int.box(orgId), "spec") *>
    exec("insert into cdk_admin.users (organization_id, email) values (?, ?)", Int.box(orgId), email)
  /**
   * The deletes are chained with *>, so one failure skips the rest, and orDie turns that failure
   * into a defect.
   */
  private val cleanup = (exec("delete from cdk_admin.organizations where id = ?", Int.box(orgId)) *>
    exec("delete from cdk_console.auto_restart_jobs where organization_id = ?", Int.box(orgId)) *>
    exec("delete from cdk_console.tags where organization_id = ?", Int.box(orgId))).orDie

  def spec = (suite("PostgreSQL repositories")(
    test("a stored user token is accepted, an unknown one refused, an empty one cannot be built") {
      val token = UUID.randomUUID().toString
      for {
        _       <- exec("insert into cdk_admin.user_tokens (token, organization_id, user_email) values (?, ?, ?)", token, Int.box(orgId), email)
        checker <- ZIO.service[AuthenticationChecker]
        // The stored token resolves to a User caller with this email and organisation. A random
        // token with no row fails, and the empty string is already refused by NonEmptyString.from.
        ok      <- checker.checkApiCaller(NonEmptyString.unsafeFrom(token))
        unknown <- checker.checkApiCaller(NonEmptyString.unsafeFrom(UUID.randomUUID().toString)).exit
      } yield assertTrue(ok == ApiCaller.User(email, org), unknown.isFailure, NonEmptyString.from("").isLeft)
    },
    test("a second view with the same name on a topic is ViewAlreadyExists") {
      val cluster = ClusterId.wrap(UUID.randomUUID())
      val topic   = TopicName.wrap("orders")
      // Stores a consumer view on one cluster and topic, with only the name varying. A second save
      // with the same name on the same topic therefore collides.
      def save(name: String) = ZIO.serviceWithZIO[ViewRepository](
        _.save(cluster, DevtoolsUserId.from(email), email, topic, ViewName.wrap(name), ViewKind.Consumer, JsonObject.empty, false, ""))
      for {
        first <- save("errors")
        again <- save("errors").exit
        // Only the first view is deleted, since the second was never stored.
        _     <- ZIO.serviceWithZIO[ViewRepository](_.delete(first.id))
      } yield assertTrue(again == Exit.fail(ViewAlreadyExists(ViewName.wrap("errors"), topic)))
    },
    test("auto-restart jobs round-trip and stop at the given limit") {
      val connect = KafkaConnectId.wrap(UUID.randomUUID())
      // Truncating to milliseconds lets the job read back compare equal to one built from the same
      // now.
      val now     = Instant.now().truncatedTo(java.time.temporal.ChronoUnit.MILLIS)
      def job(n: String) = AutoRestartJob(connect, org, ConnectorName.wrap(n), email, 1.minute, now, now)
      for {
        repo  <- ZIO.service[AutoRestartJobRepository]
        // The limit here is 1. Saving connector a again updates the existing job and succeeds.
        // Saving connector b would make a second job and fails with MaxJobRestartedReachedDb(1).
        _     <- repo.createOrUpdate(job("a"), Some(1))
        read  <- repo.get(connect, org, ConnectorName.wrap("a"))
        again <- repo.createOrUpdate(job("a"), Some(1)).exit
        over  <- repo.createOrUpdate(job("b"), Some(1)).exit
      } yield assertTrue(read.contains(job("a")), again.isSuccess, over == Exit.fail(MaxJobRestartedReachedDb(1)))
    },
    test("tags round-trip with their topics; a second tag of the same name is a DuplicationError") {
      val cluster = ClusterId.wrap(UUID.randomUUID())
      val (a, b)  = (TopicName.wrap("a"), TopicName.wrap("b"))
      for {
        repo   <- ZIO.service[TagRepository]
        user    = DevtoolsUserId.from(email)
        red    <- repo.save(user, org, TagName.wrap("red"), Color.wrap("#f00"))
        blue   <- repo.save(user, org, TagName.wrap("blue"), Color.wrap("#00f"))
        // Reusing a tag name in the same organisation fails with DuplicationError.
        dup    <- repo.save(user, org, TagName.wrap("red"), Color.wrap("#f00")).exit
        // Topic a gets red and blue, and b gets red. The next call leaves b with only blue, so
        // tagTopic replaces a topic's tags. Red then sits only on a, so topicsByTags returns just
        // a. Per topic, blue is listed before red, which is not the order they were saved.
        _      <- repo.tagTopic(user, cluster, a, Set(red.id, blue.id)) *> repo.tagTopic(user, cluster, b, Set(red.id))
        _      <- repo.tagTopic(user, cluster, b, Set(blue.id))
        byT    <- repo.tagsByTopics(cluster, org, NonEmptySet(a, b))
        byTag  <- repo.topicsByTags(cluster, org, NonEmptySet.single(red.id))
        read   <- repo.byId(red.id, org)
      } yield assertTrue(
        dup.causeOption.flatMap(_.failureOption).exists(_.isInstanceOf[DuplicationError]),
        byT == Map(a -> Vector(blue, red), b -> Vector(blue)), byTag == List(a), read.contains(red)
      )
    },
    test("permission filtering keeps only the resources a user holds every asked permission on") {
      val grant = "insert into cdk_admin.permissions (organization_id, user_email, resource_type, cluster_id, resource_pattern, permission) values (?, ?, 'Topic', ?, ?, ?)"
      val topics = List(Resource.Topic("orders-1", Some("c1")), Resource.Topic("orders-2", Some("c2")), Resource.Topic("payments", Some("c1")), Resource.Topic("orders-3", Some("c1")))
      for {
        // The first grant gives Read on orders-* in cluster c1, matching orders-1 and orders-3 but
        // not orders-2, which is in c2, and not payments. The second gives Describe on orders-3
        // with a null cluster. Asking for Read keeps topics 0 and 3. Asking for Read and Describe
        // keeps only orders-3, the one resource holding both.
        _    <- exec(grant, Int.box(orgId), email, "c1", "orders-*", "KafkaTopicsRead") *> exec(grant, Int.box(orgId), email, null, "orders-3", "KafkaTopicsDescribe")
        kept <- ZIO.serviceWithZIO[PlatformPermissionService](_.filterResourcesWithPermissions(org, email, topics, Set[PlatformPermission](PlatformPermission.KafkaTopicsRead), identity))
        both <- ZIO.serviceWithZIO[PlatformPermissionService](_.filterResourcesWithPermissions(org, email, topics, Set[PlatformPermission](PlatformPermission.KafkaTopicsRead, PlatformPermission.KafkaTopicsDescribe), identity))
        _    <- exec("delete from cdk_admin.permissions where organization_id = ?", Int.box(orgId))
      } yield assertTrue(kept == List(topics(0), topics(3)), both == List(topics(3)))
    },
    test("a masking policy applies to a user unless the user or a group of theirs is excluded") {
      // The group reuses the organisation's random id as its own id.
      val group  = Int.box(orgId)
      val policy = "insert into cdk_admin.policies (organization_id, name, compliance, kind, impact, masking_rule, fields, scope) values (?, ?, 'GDPR', 'PII', 'LOW', 'MaskAll', '{card}', ?::jsonb)"
      val rules  = (who: String) =>
        ZIO.serviceWithZIO[PolicyService](_.getRules(org, ClusterId.wrap(UUID.randomUUID()), TopicNamePattern.wrap("t"), Some(Email.wrap(who)))).map(_.rules.map(_.policyName.toString))
      for {
        _       <- exec("insert into cdk_admin.groups (id, organization_id, name) values (?, ?, 'masked-out')", group, Int.box(orgId))
        _       <- exec("insert into cdk_admin.group_members (group_id, user_email) values (?, ?)", group, email)
        // by-group covers all topics but excludes members of the group, and the test user is a
        // member, so it reaches only the other user. by-user covers topics matching t* and
        // excludes only the other user, so it reaches the member. Each user therefore gets exactly
        // one policy.
        _       <- exec(policy, Int.box(orgId), "by-group", s"""{"include":[{"All":{}}],"exclude":[{"Group":{"id":$group}}]}""")
        _       <- exec(policy, Int.box(orgId), "by-user", """{"include":[{"Topic":{"name":"t*"}}],"exclude":[{"Single":{"email":"other@example.org"}}]}""")
        member  <- rules(Email.unwrap(email))
        other   <- rules("other@example.org")
      } yield assertTrue(member == List("by-user"), other == List("by-group"))
    },
    test("with no licence key the licence status is LicenseInvalid") {
      ZIO.service[LicenseStatus].map(s => assertTrue(s.isInstanceOf[LicenseInvalid]))
    }
  ) @@ TestAspect.beforeAll(setup.orDie) @@ TestAspect.afterAll(cleanup) @@ TestAspect.sequential).provideShared(
    AdminDataSource.layer.orDie, ConsoleDataSource.layer.orDie, PostgresAuthenticationChecker.layer,
    PostgresViewRepository.layer, PostgresAutoRestartJobRepository.layer, LicenseStatus.layer,
    PostgresTagRepository.layer, PostgresPlatformPermissionService.layer, PolicyService.layer
  )
}
