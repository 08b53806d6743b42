/*
 * Stores, changes, lists and removes saved views in the cdk_admin.views Postgres table, with each
 * SQL statement built by doobie and handed to run. Writes stamp updated_at from the ZIO Clock and
 * build the returned View from the inputs, so they need no second select. Inserts report a
 * duplicate as ViewAlreadyExists. Reads map rows straight to View, with columns listed in the
 * order its fields take.
 */
package io.alrelin.devtools.api.db.postgres

import doobie.implicits._
import doobie.postgres.implicits._
import doobie.postgres.sqlstate
import io.circe.JsonObject
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.values.Email
import io.alrelin.database.schemas.AdminDataSource
import io.alrelin.db.DoobieUtils
import io.alrelin.db.DoobieUtils.CustomFragments
import io.alrelin.db.DoobieUtils.Implicits._
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.common.types.user.DevtoolsUserId
import io.alrelin.devtools.api.common.types.view.ViewId
import io.alrelin.devtools.api.common.types.view.ViewKind
import io.alrelin.devtools.api.common.types.view.ViewName
import io.alrelin.devtools.api.core.model.View
import io.alrelin.devtools.api.db.repository.ViewRepository
import io.alrelin.devtools.api.db.repository.ViewRepository.ViewAlreadyExists
import io.github.gaelrenoux.tranzactio.doobie._
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio._
import zio.prelude.NonEmptySet

import java.time.temporal.ChronoUnit
import java.time.ZoneOffset

class PostgresViewRepository(val database: Database) extends ViewRepository with DoobieUtils {

  override def save(
      clusterId: ClusterId,
      ownerId: DevtoolsUserId,
      ownerEmail: Email,
      topicName: TopicName,
      name: ViewName,
      kind: ViewKind,
      parameters: JsonObject,
      shared: Boolean,
      description: String
  ): IO[ViewRepository.ViewAlreadyExists, View] = for {
    // Postgres timestamps keep microseconds, so truncating here makes the returned updatedAt equal
    // what get later reads: 12:00:00.123456789 becomes 12:00:00.123456.
    now <- Clock.instant.map(_.atOffset(ZoneOffset.UTC)).map(_.truncatedTo(ChronoUnit.MICROS));
    id <- ViewId.random
    errorOrNumLine <- run {
      sql"""insert into cdk_admin.views
                                (id, cluster_id, owner_id, topic_name, name, kind, parameters, updated_at, shared, description, owner_email)
                              values ($id, $clusterId, $ownerId, $topicName, $name, $kind, $parameters, $now, $shared, $description, $ownerEmail);""".update.run
        .attemptSomeSqlState { case sqlstate.class23.UNIQUE_VIOLATION =>
          ViewAlreadyExists(name, topicName)
        }
    }
    // Turns the Left into the typed error. The inserted row count is discarded.
    _ <- ZIO.fromEither(errorOrNumLine)
  } yield View(
    id = id,
    ownerId = ownerId,
    name = name,
    clusterId = clusterId,
    kind = kind,
    parameters = parameters,
    updatedAt = now.toInstant,
    shared = shared,
    description = description,
    ownerEmail = ownerEmail
  )

  override def update(
      id: ViewId,
      clusterId: ClusterId,
      name: ViewName,
      parameters: JsonObject,
      shared: Boolean,
      description: String
  ): UIO[Option[View]] = for {
    now <- Clock.instant.map(_.atOffset(ZoneOffset.UTC)).map(_.truncatedTo(ChronoUnit.MICROS));
    ownerIdAndKind <- run {
      // Only name, parameters, updated_at, shared and description change. A view in another
      // cluster is left alone and gives None. returning supplies the owner and kind, which the
      // caller does not pass.
      sql"""update cdk_admin.views set name=$name, parameters=$parameters, updated_at = $now, shared = $shared, description = $description 
               where id = $id and cluster_id = $clusterId returning owner_id, owner_email, kind;"""
        .query[(DevtoolsUserId, Email, ViewKind)].option
    }
    // None when no row matched id and clusterId together.
    result = ownerIdAndKind.map { case (ownerId, ownerEmail, kind) =>
      View(
        id = id,
        ownerId = ownerId,
        name = name,
        clusterId = clusterId,
        kind = kind,
        parameters = parameters,
        updatedAt = now.toInstant,
        shared = shared,
        description = description,
        ownerEmail = ownerEmail
      )
    }
  } yield result

  override def delete(id: ViewId): UIO[Boolean] = for {
    // False for an unknown id, true once the row is gone.
    affectedRows <- run(sql"delete from cdk_admin.views where id = $id".update.run)
  } yield affectedRows > 0

  /**
   * The NonEmptySet keeps the topic_name membership list from being empty. The result is true if
   * any view for those topics was removed.
   */
  override def delete(topicNames: NonEmptySet[TopicName], clusterId: ClusterId): Task[Boolean] = for {
    affectedRows <- run {
      (sql"delete from cdk_admin.views where cluster_id = $clusterId and " ++ CustomFragments
        .in(fr"topic_name", topicNames))
        .update
        .run
    }
  } yield affectedRows > 0

  /**
   * Gives the owner's own views plus every shared one for the same cluster, topic and kind. With
   * no order by, the list order is up to Postgres.
   */
  override def all(clusterId: ClusterId, ownerId: DevtoolsUserId, topicName: TopicName, kind: ViewKind): UIO[List[View]] = run {
    sql"""
    select
      id, owner_id, name, cluster_id, kind, parameters, updated_at, shared, description, owner_email
    from cdk_admin.views where
      cluster_id = $clusterId and (owner_id = $ownerId or shared = true) and topic_name = $topicName and kind = $kind""".query[View].to[List]
  }

  /**
   * Looks up by id alone, whatever the cluster or owner.
   */
  override def get(viewId: ViewId): Task[Option[View]] = run {
    sql"""
      select
        id, owner_id, name, cluster_id, kind, parameters, updated_at, shared, description, owner_email
      from cdk_admin.views where id = $viewId""".query[View].option
  }

}

object PostgresViewRepository {
  /**
   * Builds the repository from the datasource held by AdminDataSource.
   */
  def layer: URLayer[AdminDataSource, ViewRepository] = DoobieUtils.buildLayer((ds: AdminDataSource) => ds.datasource)(new PostgresViewRepository(_))
}
