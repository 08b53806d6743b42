/*
 * Stores tags and their links to cluster topics in Postgres, running doobie SQL through the `run`
 * helper inherited from DoobieUtils. Every tag query filters by organization id, so a tag is only
 * found, changed or removed inside its own organization. The links between tags and topics live in
 * tagged_cluster_resources, and the read queries join that table back to tags. tagTopic passes a
 * delete and a conditional insert to a single `run` call, which swaps a topic's whole tag set in
 * one step. The companion layer builds the repository from a ConsoleDataSource.
 */
package io.alrelin.devtools.api.db.postgres

import doobie.implicits.*
import doobie.postgres.implicits.*
import doobie.postgres.sqlstate.class23
import doobie.util.update.Update
import io.alrelin.core.domain.clusters.values.{ClusterId, Color}
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.database.schemas.ConsoleDataSource
import io.alrelin.db.DoobieUtils
import io.alrelin.db.DoobieUtils.CustomFragments
import io.alrelin.db.DoobieUtils.Implicits.*
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.common.types.tag.{TagId, TagName}
import io.alrelin.devtools.api.common.types.user.DevtoolsUserId
import io.alrelin.devtools.api.core.model.Tag
import io.alrelin.devtools.api.db.model.TaggedClusterResourceDb
import io.alrelin.devtools.api.db.model.TaggedClusterResourceDb.ResourceKind
import io.alrelin.devtools.api.db.repository.TagRepository
import io.alrelin.devtools.api.db.repository.error.DuplicationError
import io.github.gaelrenoux.tranzactio.doobie.{Database, TranzactIO, tzio}
import zio.prelude.NonEmptySet
import zio.{Clock, Task, URLayer, ZIO}

import java.time.ZoneOffset

class PostgresTagRepository(val database: Database) extends TagRepository with DoobieUtils {

  /**
   * Resource-kind filter used by the two read queries that join links to tags.
   */
  private val topicKind: ResourceKind = ResourceKind.Topic

  override def save(
      userId: DevtoolsUserId,
      organizationId: OrganizationId,
      name: TagName,
      color: Color
  ): Task[Tag] = for {
    // The id and the UTC timestamp are made in code, so the returned Tag can be built without
    // reading the row back.
    now <- Clock.instant.map(_.atOffset(ZoneOffset.UTC))
    id  <- TagId.random
    // Only a unique-constraint violation becomes Left(DuplicationError). Any other SQL error still
    // fails the effect.
    lineOrError <- run(
      sql"insert into cdk_console.tags (id, created_by, created_at, organization_id, name, color) values ($id, $userId, $now, $organizationId, $name, $color)".update.run
        // a unique constraint violation is reported as a duplicated tag
        .attemptSomeSqlState { case class23.UNIQUE_VIOLATION =>
          DuplicationError("Tag")
        }
    )
    // Moves a Left into the Task's failure channel. The inserted row count is thrown away.
    _ <- ZIO.fromEither(lineOrError)
  } yield Tag(id, userId, organizationId, name, color)

  override def update(
      id: TagId,
      organizationId: OrganizationId,
      name: TagName,
      color: Color
  ): Task[Option[Tag]] = for {
    now <- Clock.instant.map(_.atOffset(ZoneOffset.UTC))
    // RETURNING created_by gives None when no row matches both id and organization. In that case
    // update yields None instead of failing. The creator is read back because the caller does not
    // pass it in.
    createdBy <- run(
      sql"update cdk_console.tags set name = $name, color = $color, updated_at = $now where id = $id and organization_id = $organizationId returning created_by"
        .query[DevtoolsUserId]
        .option
    )
  } yield createdBy.map(userId => Tag(id, userId, organizationId, name, color))

  /**
   * The result is true when at least one row was removed. A tag from another organization gives
   * false.
   */
  override def delete(id: TagId, organizationId: OrganizationId): Task[Boolean] = run(
    sql"delete from cdk_console.tags where id = $id and organization_id = $organizationId".update.run
  ).map(_ > 0)

  override def byId(id: TagId, organizationId: OrganizationId): Task[Option[Tag]] = run(
    sql"select id, created_by, organization_id, name, color from cdk_console.tags where id = $id and organization_id = $organizationId"
      .query[Tag]
      .option
  )

  /**
   * ids is non-empty by type, so the id in-fragment always has at least one value.
   */
  override def byIds(ids: NonEmptySet[TagId], organizationId: OrganizationId): Task[List[Tag]] = run(
    (
      sql"select id, created_by, organization_id, name, color from cdk_console.tags where organization_id = $organizationId and " ++ CustomFragments
        .in(fr"id", ids)
    )
      .query[Tag]
      .to[List]
  )

  override def all(organizationId: OrganizationId): Task[List[Tag]] = run(
    sql"select id, created_by, organization_id, name, color from cdk_console.tags where organization_id = $organizationId"
      .query[Tag]
      .to[List]
  )

  /**
   * Removes every tag link of one named resource of the given kind on a cluster, and returns the
   * number of rows deleted.
   */
  private def deleteTaggedClusterResource(
      clusterId: ClusterId,
      resourceName: String,
      resourceKind: ResourceKind
  ): TranzactIO[Int] =
    tzio {
      sql"delete from cdk_console.tagged_cluster_resources where cluster_id = $clusterId and resource_name = $resourceName and resource_kind = $resourceKind".update.run
    }

  /**
   * Works like deleteTaggedClusterResource, but for a set of names matched through an in-fragment.
   */
  private def deleteTaggedClusterResources(
      clusterId: ClusterId,
      resourceNames: NonEmptySet[String],
      resourceKind: ResourceKind
  ): TranzactIO[Int] =
    tzio {
      (sql"delete from cdk_console.tagged_cluster_resources where cluster_id = $clusterId and resource_kind = $resourceKind and " ++
        CustomFragments.in(fr"resource_name", resourceNames)).update.run
    }

  /**
   * Sends all rows as one batch. A link that already exists hits ON CONFLICT DO NOTHING and is
   * skipped instead of raising an error.
   */
  private def insertTaggedClusterResources(resources: List[TaggedClusterResourceDb]): TranzactIO[Int] = tzio {
    val sql = """insert into cdk_console.tagged_cluster_resources (cluster_id, tag_id, resource_name, resource_kind, created_by, created_at) values
        (?, ?, ?, ?, ?, ?)
        on conflict (cluster_id, tag_id, resource_name, resource_kind) do nothing
         """

    Update[TaggedClusterResourceDb](sql).updateMany(resources)
  }

  /**
   * Replaces the topic's tag set instead of adding to it. Example: the topic holds {A, B}, and
   * tagTopic with {B, C} deletes A and B, then inserts B and C.
   */
  override def tagTopic(userId: DevtoolsUserId, clusterId: ClusterId, topicName: TopicName, tagIds: Set[TagId]): Task[Unit] = {
    val delete = deleteTaggedClusterResource(clusterId, topicName, ResourceKind.Topic)
    val insert = for {
      // The timestamp is read inside insert, so it is only taken when the insert actually runs.
      now <- Clock.instant.map(_.atOffset(ZoneOffset.UTC))
      _ <- insertTaggedClusterResources(
        tagIds.map(tagId => TaggedClusterResourceDb(clusterId, tagId, topicName, ResourceKind.Topic, Some(userId), now)).toList
      )
    } yield ()

    run(for {
      _ <- delete
      // With an empty tagIds the batch insert is skipped, so the call just removes all of the
      // topic's tags.
      _ <- insert.unless(tagIds.isEmpty)
    } yield ())
  }

  /**
   * TopicName.unwrapAll turns the names into plain strings to match the resource_name column.
   */
  override def untagTopics(topicNames: NonEmptySet[TopicName], clusterId: ClusterId): Task[Unit] = run(
    deleteTaggedClusterResources(clusterId, TopicName.unwrapAll(topicNames), ResourceKind.Topic)
  ).unit

  /**
   * Returns, for each requested topic, its tags sorted by name. A topic with no tags has no key in
   * the map at all.
   */
  override def tagsByTopics(
      clusterId: ClusterId,
      organizationId: OrganizationId,
      topicNames: NonEmptySet[TopicName]
  ): Task[Map[TopicName, Vector[Tag]]] = run(
    (sql"""
             select tcr.resource_name, t.id, t.created_by, t.organization_id, t.name, t.color
             from cdk_console.tagged_cluster_resources tcr
             inner join cdk_console.tags t on t.id = tcr.tag_id
             where tcr.cluster_id = $clusterId and t.organization_id = $organizationId and tcr.resource_kind = $topicKind and """ ++
      CustomFragments
        .in(fr"tcr.resource_name", topicNames))
      .query[(TopicName, Tag)]
      .to[List]
  )
    .map(rows =>
      rows
        .groupMap(_._1)(_._2)
        .view
        .mapValues(tags => tags.toVector.sortBy(_.name))
        .toMap
    )

  /**
   * There is no DISTINCT, so a topic linked to two of the requested tags appears twice in the
   * list.
   */
  override def topicsByTags(
      clusterId: ClusterId,
      organizationId: OrganizationId,
      tagIds: NonEmptySet[TagId]
  ): Task[List[TopicName]] = run {
    (sql"""
         select tcr.resource_name from cdk_console.tagged_cluster_resources tcr
         inner join cdk_console.tags t on t.id = tcr.tag_id
         where tcr.cluster_id = $clusterId and
               tcr.resource_kind = $topicKind and
               t.organization_id = $organizationId and """ ++ CustomFragments.in(fr"t.id", tagIds))
      .query[TopicName]
      .to[List]
  }

}

object PostgresTagRepository {
  /**
   * Takes the datasource from ConsoleDataSource and passes it to DoobieUtils.buildLayer along with
   * the repository constructor.
   */
  def layer: URLayer[ConsoleDataSource, TagRepository] =
    DoobieUtils.buildLayer((_: ConsoleDataSource).datasource)(PostgresTagRepository(_))
}
