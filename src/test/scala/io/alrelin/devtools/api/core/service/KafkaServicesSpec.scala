/*
 * Runs integration tests of the topic, ACL and consumer-group services, plus the indexed group and
 * subject listings. They run against a live broker and the admin and console databases, with
 * shared layers. Tests that need data take a scoped fresh topic of ten records, so offsets 0 to 10
 * are known in advance. Consumer groups are created at the earliest offsets. The listing tests
 * write index and metadata rows directly, which controls what the cache service sees.
 */
package io.alrelin.devtools.api.core.service

import io.alrelin.admin.repository.KafkaClusterRepository
import io.alrelin.admin.repository.postgres.{PostgresCertificateRepository, PostgresKafkaClusterRepository}
import io.alrelin.audit.service.PostgresAuditLogService
import io.alrelin.core.domain.clusters.values.{ClusterId, ClusterSlug}
import io.alrelin.core.service.platform.PostgresPlatformPermissionService
import io.alrelin.database.schemas.{AdminDataSource, ConsoleDataSource}
import io.alrelin.devtools.api.common.model.TopicPartition
import io.alrelin.devtools.api.common.types.cluster.*
import io.alrelin.devtools.api.core.model.{CleanupPolicy, ConsumerGroupState, TopicConfigs}
import io.alrelin.devtools.api.core.model.acl.*
import io.alrelin.devtools.api.core.model.consumergroup.{OffsetCreationSpecification, OffsetResetSpecification as R, TopicPartitionSelection as S}
import io.alrelin.devtools.governance.IndexedConsumerGroupService
import io.alrelin.metadata.api.KafkaCacheService
import io.alrelin.metadata.api.models.SubjectsCacheResponse
import io.alrelin.testkit.{Admin, Hosts}
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.kafka.common.errors.TopicExistsException
import org.apache.kafka.common.serialization.StringSerializer
import zio.*
import zio.prelude.NonEmptySet
import zio.test.*
import zio.test.junit.JUnitRunnableSpec

import java.time.Instant

class KafkaServicesSpec extends JUnitRunnableSpec {
  private val b = Hosts.broker
  // Recent stamps: the broker's time retention would drop older records and move the earliest offset mid-test.
  private val t0 = java.lang.System.currentTimeMillis() - 60_000L

  /** A fresh one-partition topic holding ten records stamped t0 … t0+9; deleted afterwards. */
  private val topic = ZIO.acquireRelease(ZIO.serviceWithZIO[TopicService] { ts =>
    val t = TopicName.wrap(Hosts.unique("svc-spec"))
    ts.createTopic(b, t, PartitionsCount(1), ReplicationFactor.wrap(1), TopicConfigs.empty) *> ZIO.attemptBlocking {
      val p = new KafkaProducer[String, String](java.util.Map.of[String, AnyRef]("bootstrap.servers", "localhost:9092"), new StringSerializer, new StringSerializer)
      // Each record goes to partition 0 with a null key and timestamp t0+i, and each send is
      // awaited. So offset i carries stamp t0+i before the topic name is handed out.
      try (0 until 10).foreach(i => p.send(new ProducerRecord(t, 0, t0 + i, null, s"v$i")).get()) finally p.close()
      t
    }
  })(t => ZIO.serviceWithZIO[TopicService](_.deleteTopics(b, NonEmptySet.single(t))).ignore)

  /**
   * Looks up the cluster under test by its id; a missing row fails the effect.
   */
  private val cluster = ZIO.serviceWithZIO[KafkaClusterRepository](_.find(ClusterId.wrap(Admin.clusterId))).someOrFailException
  /**
   * Replaces every cluster_indexes row of the organisation with one stamped at the given instant.
   * This is how tests make the cached data look fresh or stale.
   */
  private def index(at: Instant) =
    Admin.exec("delete from cdk_metadata.cluster_indexes where organization_id = ?", Int.box(Admin.orgId)) *>
      Admin.exec("insert into cdk_metadata.cluster_indexes (organization_id, cluster_id, indexed_at) values (?, ?, ?)",
        Int.box(Admin.orgId), Admin.clusterId, java.sql.Timestamp.from(at))
  /**
   * Creates a uniquely named group on the topic at the earliest offsets. It returns the cluster
   * together with the group name, since both are needed for later calls.
   */
  private def group(t: TopicName) = for {
    c <- cluster
    g  = ConsumerGroupName.wrap(Hosts.unique("svc-group"))
    _ <- ZIO.serviceWithZIO[ConsumerGroupService](_.createConsumerGroup(c, Admin.user, g, NonEmptySet.single(t), OffsetCreationSpecification.ToEarliest))
  } yield (c, g)

  /**
   * The tests run sequentially because index overwrites the organisation-wide index row and all
   * tests share the same databases. provideShared builds the layers once for the whole suite.
   */
  def spec = (suite("Kafka services")(
    test("a topic is created with its configs; the same name again is refused") {
      ZIO.scoped(for {
        t     <- topic
        ts    <- ZIO.service[TopicService]
        t2     = TopicName.wrap(s"$t-c")
        // A second topic checks that configs are applied at creation: the compact cleanup policy
        // must appear in its config listing.
        _     <- ts.createTopic(b, t2, PartitionsCount(1), ReplicationFactor.wrap(1), TopicConfigs.empty.setCleanupPolicy(CleanupPolicy.Compact))
        conf  <- ts.config(b, t2)
        // Creating the first name again must fail with TopicExistsException, either directly or as
        // the cause of the error the service raises.
        again <- ts.createTopic(b, t, PartitionsCount(1), ReplicationFactor.wrap(1), TopicConfigs.empty).exit
        _     <- ts.deleteTopics(b, NonEmptySet.single(t2))
      } yield assertTrue(
        conf.exists(_.exists(e => e.key == "cleanup.policy" && e.value.contains("compact"))),
        again.causeOption.flatMap(_.failureOption).exists(e => e.isInstanceOf[TopicExistsException] || e.getCause.isInstanceOf[TopicExistsException])
      ))
    },
    test("partitions are increased to a total; a smaller total is InvalidPartitionsCount") {
      ZIO.scoped(for {
        t    <- topic
        ts   <- ZIO.service[TopicService]
        // The argument is the new total, not an increment. Going from 1 to 3 adds two partitions,
        // and a later total of 2, below the current 3, is refused with InvalidPartitionsCount.
        _    <- ts.increasePartitions(b, t, PartitionsCount(3))
        n    <- ts.topic(b, t).map(_.map(_.partitions.size))
        down <- ts.increasePartitions(b, t, PartitionsCount(2)).exit
      } yield assertTrue(n.contains(3), down.causeOption.flatMap(_.failureOption).exists(_.isInstanceOf[TopicServiceLive.InvalidPartitionsCount])))
    },
    test("an ACL created is listed for its topic, and gone once deleted") {
      val name = Hosts.unique("acl-spec")
      val acl = AclBinding(
        ResourcePattern(ResourceType.ResourceTypeForResourcePattern.Topic, ResourceName.wrap(name), PatternType.PatternTypeForResourcePattern.Literal),
        AccessControlEntry(AclPrincipal(AclPrincipalType.user, AclPrincipalName("alice")), AclHost.wildcard,
          AclOperation.AclOperationForAccessControlEntry.Read, AclPermissionType.AclPermissionTypeForAccessControlEntry.Allow))
      for {
        s       <- ZIO.service[AclService]
        created <- s.createAcls(b, NonEmptySet.single(acl))
        // eventually retries failed listings, with the whole attempt bounded by 10 s. The listing
        // after deletion is taken only once.
        listed  <- s.aclForTopic(TopicName.wrap(name))(b).eventually.timeout(10.seconds)
        _       <- s.deleteAcls(b, NonEmptySet.single(acl))
        after   <- s.aclForTopic(TopicName.wrap(name))(b)
      } yield assertTrue(created.toSet == Set(acl), listed.exists(_.contains(acl)), !after.contains(acl))
    },
    test("offsets reset to earliest, latest, an offset (clamped), a timestamp and a shift") {
      ZIO.scoped(for {
        t      <- topic
        cg <- group(t)
        (c, g) = cg
        s      <- ZIO.service[ConsumerGroupService]
        p       = TopicPartition(t, PartitionId(0))
        // Applies one reset to the single topic, then reads back the group's committed offset for
        // partition 0. Each step therefore starts from the offset the previous one left.
        at      = (r: R) => s.resetOffsets(c, Admin.user, g, S.SingleTopic(t), r) *> s.getConsumerGroupCommittedOffset(g, c).map(_.get(p))
        // With ten records: latest gives 10, earliest gives 0, and offset 4 gives 4. Offset 99 is
        // clamped to the log end, 10. Timestamp t0+6 gives offset 6, the first record stamped at
        // or after it. Shifting by -3 from 6 gives 3.
        all    <- ZIO.foreach(List(R.ToLatest, R.ToEarliest, R.ToOffset(Offset.unsafe(4)), R.ToOffset(Offset.unsafe(99)), R.ToTimestamp(t0 + 6), R.ShiftBy(-3)))(at)
      } yield assertTrue(all == List(10L, 0L, 4L, 10L, 6L, 3L).map(o => Some(Offset.unsafe(o)))))
    },
    test("a reset names the missing topic, the absent committed offsets, the partition with no offset to shift") {
      ZIO.scoped(for {
        t       <- topic
        other   <- topic
        cg  <- group(t)
        (c, g) = cg
        s       <- ZIO.service[ConsumerGroupService]
        // The suffixed topic was never created, so the reset gives TopicNotFound. The suffixed
        // group has no commits at all, giving NoCommittedOffset. The real group has nothing
        // committed on the other topic, so shifting there names that topic's partition 0 in
        // MissingCommittedOffset.
        missing <- s.resetOffsets(c, Admin.user, g, S.SingleTopic(TopicName.wrap(s"$t-none")), R.ToLatest).exit
        noneYet <- s.resetOffsets(c, Admin.user, ConsumerGroupName.wrap(s"$g-none"), S.AllTopics, R.ToLatest).exit
        shift   <- s.resetOffsets(c, Admin.user, g, S.SingleTopic(other), R.ShiftBy(1)).exit
      } yield assertTrue(
        missing == Exit.fail(ConsumerGroupServiceError.TopicNotFound(TopicName.wrap(s"$t-none"))),
        noneYet == Exit.fail(ConsumerGroupServiceError.NoCommittedOffset(ConsumerGroupName.wrap(s"$g-none"))),
        shift == Exit.fail(ConsumerGroupServiceError.MissingCommittedOffset(TopicPartition(other, PartitionId(0))))
      ))
    },
    test("the indexed group list trusts a fresh index and goes live for a stale one") {
      ZIO.scoped(for {
        t      <- topic
        cg <- group(t)
        (c, g) = cg
        live   <- ZIO.service[ConsumerGroupService]
        cache  <- ZIO.service[KafkaCacheService]
        // The indexed service is built over the live service and the cache, with a five-minute
        // freshness window.
        indexed = new IndexedConsumerGroupService(live, cache, 5.minutes)
        now    <- Clock.instant
        // The cached row says Stable while the live group reports Empty, so the returned state
        // shows which source answered.
        _      <- Admin.exec("insert into cdk_metadata.consumer_groups (organization_id, cluster_id, name, state, members) values (?, ?, ?, 'Stable', 0)",
                    Int.box(Admin.orgId), Admin.clusterId, g)
        fresh  <- index(now) *> indexed.getConsumerGroups(Set(g), c)
        // An index stamped 600 s ago is past the five-minute window, so the state must come from
        // the live service.
        stale  <- index(now.minusSeconds(600)) *> indexed.getConsumerGroups(Set(g), c)
      } yield assertTrue(fresh.data.map(_.state) == List(ConsumerGroupState.Stable), stale.data.map(_.state) == List(ConsumerGroupState.Empty)))
    },
    test("the indexed subject list keeps the subjects the user may read, then pages them") {
      // The unique run string is part of every inserted subject name and is passed to getSubjects.
      // Only this run's subjects are listed, one per page.
      val run = Hosts.unique("s")
      for {
        // The grant allows reading subjects matching a-* on this cluster. Of the four subjects
        // inserted below, only the two starting with a- are kept, which makes two pages of one.
        _     <- Admin.exec("""insert into cdk_admin.permissions (organization_id, user_email, resource_type, cluster_id, resource_pattern, permission)
                               values (?, ?, 'Subject', ?, 'a-*', 'KafkaSubjectsRead')""", Int.box(Admin.orgId), Admin.email, Admin.clusterId.toString)
        // now is both the index stamp written below and the value the repeat waits for in
        // lastIndexTime. The repeat stops once both pages report it, or after three more runs, and
        // keeps the last pages read. Reinserting subjects on a rerun does nothing because of on
        // conflict do nothing.
        now   <- Clock.instant
        // The indexer host rewrites this cluster's index every 30 s; pages read across one of its runs are read again.
        pages <- (ZIO.foreachDiscard(List(s"a-$run-1", s"b-$run", s"a-$run-2", s"c-$run"))(name => Admin.exec(
                   "insert into cdk_metadata.subject_versions values (?, ?, 'local', ?, 1, 1, 'AVRO', '{}') on conflict do nothing",
                   Int.box(Admin.orgId), Admin.clusterId, name)) *> index(now) *>
                   ZIO.foreach(List(1, 2))(page => ZIO.serviceWithZIO[KafkaCacheService](
                     _.getSubjects(Admin.org, ClusterId.wrap(Admin.clusterId), ClusterSlug.wrap("local"), Admin.email, page, 1, Some(run)))))
                   .repeat((Schedule.recurUntil[List[Option[SubjectsCacheResponse]]](
                     _.forall(_.exists(_.lastIndexTime == now))) && Schedule.recurs(3)).map(_._1))
      } yield assertTrue(pages.map(_.map(p => p.subjects.map(_.subject) -> p.totalPage)) == List(Some(List(s"a-$run-1") -> 2), Some(List(s"a-$run-2") -> 2)))
    }
  ) @@ TestAspect.beforeAll(Admin.setup) @@ TestAspect.afterAll(Admin.cleanup) @@ TestAspect.sequential).provideShared(
    Hosts.factory, AdminDataSource.layer.orDie, ConsoleDataSource.layer.orDie, PostgresKafkaClusterRepository.layer, PostgresCertificateRepository.layer,
    PostgresAuditLogService.layer, TopicServiceLive.layer, AclServiceLive.layer, ConsumerGroupServiceLive.layer, KafkaCacheService.layer,
    PostgresPlatformPermissionService.layer
  )
}
