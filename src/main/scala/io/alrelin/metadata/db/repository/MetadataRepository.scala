/*
 * Reads indexed topics and consumer groups from cdk_metadata, and topic tags from cdk_console,
 * always scoped by organization and cluster. `getTopics` runs three queries in one `run` (topics,
 * selected config entries, tags) and joins them in memory by topic name. Consumer groups are read
 * in two steps. `listConsumerGroupName` returns filtered, sorted names. `getConsumerGroup` loads
 * full rows for a name list under the same filters and sort. Both use the shared `filtersFragment`
 * and `orderBy`.
 */
package io.alrelin.metadata.db.repository

import cats.syntax.foldable.*
import doobie.{Fragment, Fragments, Meta}
import doobie.implicits.*
import doobie.postgres.implicits.*
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.database.schemas.ConsoleDataSource
import io.alrelin.db.DoobieUtils
import io.alrelin.db.DoobieUtils.CustomFragments
import io.alrelin.db.DoobieUtils.Implicits.*
import io.alrelin.devtools.api.common.types.cluster.{ConsumerGroupName, TopicName}
import io.alrelin.devtools.api.core.model.{ConsumerGroupState, Tag}
import io.alrelin.devtools.api.db.model.TaggedClusterResourceDb.ResourceKind
import io.circe.JsonObject
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio.prelude.NonEmptySet
import zio.{UIO, URLayer, ZIO}

import java.time.Instant

/** Reads the indexed topics and consumer groups of a cluster. */
trait MetadataRepository {
  /**
   * Each found topic maps to its requested config entries and tags. Requested names with no
   * indexed row are absent from the map.
   */
  def getTopics(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      configKeys: List[String],
      topicNames: Set[TopicName]
  ): UIO[Map[MetadataRepository.Topic, MetadataRepository.TopicExtraInfo]]

  /**
   * Only names are returned, ordered by the chosen column with name as the tie-breaker.
   */
  def listConsumerGroupName(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      filters: Set[MetadataRepository.ConsumerGroupFilterDb],
      sort: MetadataRepository.ConsumerGroupSortDb,
      desc: Boolean
  ): UIO[List[ConsumerGroupName]]

  /**
   * Loads rows only for `names`, and applies the filters and sort again.
   */
  def getConsumerGroup(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      names: List[ConsumerGroupName],
      filters: Set[MetadataRepository.ConsumerGroupFilterDb],
      sort: MetadataRepository.ConsumerGroupSortDb,
      desc: Boolean
  ): UIO[List[MetadataRepository.ConsumerGroupDb]]
}

object MetadataRepository {

  /**
   * `labels` is read from a JSON column through `labelsMeta`.
   */
  final case class Topic(
      topic: TopicName,
      replicationFactor: Int,
      partitionCount: Int,
      messageCount: Long,
      size: Option[Long],
      labels: Map[String, String],
      lastActivityAt: Option[Instant],
      produceRate: Option[Double]
  )

  /** The requested configuration entries of a topic and its tags. */
  final case class TopicExtraInfo(config: Map[String, String], tag: List[Tag])

  sealed trait ConsumerGroupFilterDb
  object ConsumerGroupFilterDb {
    /**
     * Matched with `strpos` on the raw name, so the test is case-sensitive.
     */
    final case class OnConsumerGroupName(contains: String)      extends ConsumerGroupFilterDb
    /**
     * An empty state set adds no condition, because `inOpt` yields None for an empty list.
     */
    final case class OnState(states: Set[ConsumerGroupState]) extends ConsumerGroupFilterDb
  }

  /**
   * `column` is raw SQL spliced by `orderBy`. Only the case objects below supply it.
   */
  sealed abstract class ConsumerGroupSortDb(val column: String)
  object ConsumerGroupSortDb {
    case object ByName                extends ConsumerGroupSortDb("name")
    case object ByState               extends ConsumerGroupSortDb("state")
    /**
     * `total_lag` and `max_lag_time` can be null; `orderBy` puts those rows last.
     */
    case object ByOverallLag          extends ConsumerGroupSortDb("total_lag")
    case object ByMaxLagTimeInSeconds extends ConsumerGroupSortDb("max_lag_time")
    case object ByMembers             extends ConsumerGroupSortDb("members")
  }

  /**
   * `topics` comes from a text array, with each element wrapped as a TopicName.
   */
  final case class ConsumerGroupDb(
      name: ConsumerGroupName,
      state: ConsumerGroupState,
      members: Int,
      totalLag: Option[Long],
      topics: List[TopicName],
      maxLagTime: Option[Long]
  )

  val layer: URLayer[ConsoleDataSource, MetadataRepository] =
    DoobieUtils.buildLayer((_: ConsoleDataSource).datasource)(new Live(_))

  /**
   * For example, `orderBy("total_lag", true)` gives `order by total_lag desc nulls last, name
   * asc`.
   */
  private[repository] def orderBy(column: String, desc: Boolean): Fragment =
    Fragment.const(s"order by $column ${if (desc) "desc" else "asc"} nulls last, name asc")

  final class Live(val database: Database) extends MetadataRepository with DoobieUtils {

    /**
     * Reading keeps only string values, so {"team":"a","n":1} becomes Map(team → a). Writing
     * stores every value as a JSON string.
     */
    private implicit val labelsMeta: Meta[Map[String, String]] =
      Meta[JsonObject].timap(_.toMap.flatMap { case (k, v) => v.asString.map(k -> _) })(m =>
        JsonObject.fromMap(m.map { case (k, v) => k -> io.circe.Json.fromString(v) })
      )

    override def getTopics(
        organizationId: OrganizationId,
        clusterId: ClusterId,
        configKeys: List[String],
        topicNames: Set[TopicName]
    ): UIO[Map[Topic, TopicExtraInfo]] =
      // The IN clauses need at least one name, so an empty set returns an empty map without
      // querying.
      NonEmptySet.fromSetOption(topicNames) match {
        case None => ZIO.succeed(Map.empty)
        case Some(names) =>
          // With no config keys, the config query is replaced by an empty result, and every topic
          // gets an empty config map.
          val configs = NonEmptySet.fromIterableOption(configKeys) match {
            case None => doobie.free.connection.pure(List.empty[(TopicName, String, String)])
            case Some(keys) =>
              (sql"""select topic, key, value from cdk_metadata.topic_configs
                     where organization_id = $organizationId and cluster_id = $clusterId and """ ++
                CustomFragments.in(fr"topic", names) ++ fr"and" ++ CustomFragments.in(fr"key", keys))
                .query[(TopicName, String, String)]
                .to[List]
          }
          // The topics query, the config query and the tags query run one after another inside a
          // single `run`.
          run(for {
            topics <- (sql"""select topic, replication_factor, partition_count, message_count, size, labels, last_activity_at, produce_rate
                             from cdk_metadata.topics where organization_id = $organizationId and cluster_id = $clusterId and """ ++
                        CustomFragments.in(fr"topic", names)).query[Topic].to[List]
            configRows <- configs
            // Only tags attached to topic resources of this cluster, and belonging to this
            // organization, are read.
            tagRows <- (sql"""select tcr.resource_name, t.id, t.created_by, t.organization_id, t.name, t.color
                              from cdk_console.tagged_cluster_resources tcr
                              inner join cdk_console.tags t on t.id = tcr.tag_id
                              where tcr.cluster_id = $clusterId and t.organization_id = $organizationId
                                and tcr.resource_kind = ${ResourceKind.Topic: ResourceKind} and """ ++
                         CustomFragments.in(fr"tcr.resource_name", names)).query[(TopicName, Tag)].to[List]
          } yield {
            // Rows (a, k1, v1) and (a, k2, v2) give a → Map(k1 → v1, k2 → v2). If a key repeats,
            // `toMap` keeps the last row.
            val configByTopic = configRows.groupMap(_._1)(row => row._2 -> row._3).view.mapValues(_.toMap)
            // Each topic's tags are sorted by tag name.
            val tagsByTopic   = tagRows.groupMap(_._1)(_._2).view.mapValues(_.sortBy(_.name))
            // Topic rows become the map keys. A topic missing from the config or tag rows gets
            // empty values.
            topics.map(topic =>
              topic -> TopicExtraInfo(configByTopic.getOrElse(topic.topic, Map.empty), tagsByTopic.getOrElse(topic.topic, Nil))
            ).toMap
          })
      }

    /**
     * Each filter yields at most one fragment, and `whereAnd` ANDs them.
     */
    private def filtersFragment(filters: Set[ConsumerGroupFilterDb]): List[Fragment] =
      filters.toList.flatMap {
        case ConsumerGroupFilterDb.OnConsumerGroupName(contains) => List(fr"strpos(name, $contains) > 0")
        case ConsumerGroupFilterDb.OnState(states)               => Fragments.inOpt(fr"state", states.toList).toList
      }

    override def listConsumerGroupName(
        organizationId: OrganizationId,
        clusterId: ClusterId,
        filters: Set[ConsumerGroupFilterDb],
        sort: ConsumerGroupSortDb,
        desc: Boolean
    ): UIO[List[ConsumerGroupName]] = run {
      (fr"select name from cdk_metadata.consumer_groups" ++
        Fragments.whereAnd(fr"organization_id = $organizationId", (fr"cluster_id = $clusterId" :: filtersFragment(filters))*) ++
        orderBy(sort.column, desc)).query[ConsumerGroupName].to[List]
    }

    override def getConsumerGroup(
        organizationId: OrganizationId,
        clusterId: ClusterId,
        names: List[ConsumerGroupName],
        filters: Set[ConsumerGroupFilterDb],
        sort: ConsumerGroupSortDb,
        desc: Boolean
    ): UIO[List[ConsumerGroupDb]] =
      // Empty `names` returns Nil without querying, since the IN clause needs at least one name.
      NonEmptySet.fromIterableOption(names) match {
        case None => ZIO.succeed(Nil)
        case Some(nonEmptyNames) =>
          run {
            (fr"select name, state, members, total_lag, topics, max_lag_time from cdk_metadata.consumer_groups" ++
              Fragments.whereAnd(
                fr"organization_id = $organizationId",
                (fr"cluster_id = $clusterId" :: CustomFragments.in(fr"name", nonEmptyNames) :: filtersFragment(filters))*
              ) ++ orderBy(sort.column, desc))
              .query[(ConsumerGroupName, ConsumerGroupState, Int, Option[Long], List[String], Option[Long])]
              .map { case (name, state, members, totalLag, topics, maxLagTime) =>
                ConsumerGroupDb(name, state, members, totalLag, TopicName.wrapAll(topics), maxLagTime)
              }
              .to[List]
          }
      }
  }
}
