/*
 * Reads indexed connectors from `cdk_metadata.connectors` in two steps, each scoped by
 * organization and cluster id. `listConnectorNameByCluster` returns the (connect id, name) keys
 * that pass the filters, ordered by name. `getFilteredConnectors` takes such a list of keys and
 * loads the full rows, sorted by a chosen column. `ConnectorSortDb.column` is raw SQL text spliced
 * into the ORDER BY clause.
 */
package io.alrelin.metadata.db.repository

import cats.syntax.foldable.*
import doobie.{Fragment, Fragments}
import doobie.implicits.*
import doobie.postgres.implicits.*
import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectId, KafkaConnectSlug}
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.database.schemas.ConsoleDataSource
import io.alrelin.db.DoobieUtils
import io.alrelin.db.DoobieUtils.CustomFragments
import io.alrelin.metadata.db.models.ConnectorInfo
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio.prelude.NonEmptySet
import zio.{UIO, URLayer, ZIO}

/** Reads the indexed connectors of the Kafka Connect clusters of a cluster. */
trait ConnectMetadataRepository {

  /** The connectors' Kafka Connect ids and names; `showAll` includes those the index saw deleted. */
  def listConnectorNameByCluster(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      filters: Set[ConnectMetadataRepository.ConnectorFilterDb],
      showAll: Boolean
  ): UIO[List[(KafkaConnectId, String)]]

  /**
   * Returns only connectors whose (connect id, name) pair appears in `connectors`. Pairs with no
   * matching row are simply absent from the result.
   */
  def getFilteredConnectors(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      connectors: List[(KafkaConnectId, String)],
      sort: ConnectMetadataRepository.ConnectorSortDb,
      desc: Boolean
  ): UIO[List[ConnectorInfo]]
}

object ConnectMetadataRepository {

  sealed trait ConnectorFilterDb
  object ConnectorFilterDb {
    /**
     * A NonEmptySet, so the generated IN list is never empty.
     */
    final case class OnConnectCluster(connectSlugs: NonEmptySet[String]) extends ConnectorFilterDb
  }

  /**
   * `column` is spliced unescaped through `Fragment.const`. Only the fixed case objects below
   * supply it.
   */
  sealed abstract class ConnectorSortDb(val column: String)
  object ConnectorSortDb {
    case object ByName    extends ConnectorSortDb("name")
    case object ByCluster extends ConnectorSortDb("connect_slug")
    case object ByState   extends ConnectorSortDb("state")
    case object ByType    extends ConnectorSortDb("type")
    case object ByClass   extends ConnectorSortDb("class")
    /**
     * Sorts by the number of elements in the `topics` array.
     */
    case object ByTopics  extends ConnectorSortDb("cardinality(topics)")
    case object ByTasks   extends ConnectorSortDb("max_tasks")
  }

  val layer: URLayer[ConsoleDataSource, ConnectMetadataRepository] =
    DoobieUtils.buildLayer((_: ConsoleDataSource).datasource)(new Live(_))

  final class Live(val database: Database) extends ConnectMetadataRepository with DoobieUtils {

    override def listConnectorNameByCluster(
        organizationId: OrganizationId,
        clusterId: ClusterId,
        filters: Set[ConnectorFilterDb],
        showAll: Boolean
    ): UIO[List[(KafkaConnectId, String)]] = {
      // Each filter becomes an IN on `connect_slug`. Several filters are ANDed, so a connector
      // must match every set. Unless `showAll` is true, rows flagged deleted are excluded.
      val conditions = filters.toList.map { case ConnectorFilterDb.OnConnectCluster(slugs) =>
        CustomFragments.in(fr"connect_slug", slugs)
      } ++ (if (showAll) Nil else List(fr"not deleted"))
      // `whereAnd` joins the organization, the cluster and every condition with AND.
      run {
        (fr"select connect_id, name from cdk_metadata.connectors" ++
          Fragments.whereAnd(fr"organization_id = $organizationId", (fr"cluster_id = $clusterId" :: conditions)*) ++
          fr"order by name").query[(KafkaConnectId, String)].to[List]
      }
    }

    override def getFilteredConnectors(
        organizationId: OrganizationId,
        clusterId: ClusterId,
        connectors: List[(KafkaConnectId, String)],
        sort: ConnectorSortDb,
        desc: Boolean
    ): UIO[List[ConnectorInfo]] =
      // An empty key list would leave the IN with nothing inside it, so Nil is returned without
      // running a query.
      if (connectors.isEmpty) ZIO.succeed(Nil)
      else
        run {
          // Builds a row-value list. For example, two pairs give `($1, $2) , ($3, $4)`, which is
          // matched against `(connect_id, name)`.
          val keys = connectors.map { case (connectId, name) => fr"($connectId, $name)" }.intercalate(fr",")
          (sql"""select name, connect_id, connect_slug, class, type, topics, running_tasks, failed_tasks, max_tasks, state
                 from cdk_metadata.connectors
                 where organization_id = $organizationId and cluster_id = $clusterId and (connect_id, name) in (""" ++ keys ++ fr")" ++
            Fragment.const(s"order by ${sort.column} ${if (desc) "desc" else "asc"} nulls last, name asc"))
            .query[(String, KafkaConnectId, KafkaConnectSlug, Option[String], Option[String], List[String], Int, Int, Int, Option[String])]
            .map(ConnectorInfo.apply.tupled)
            .to[List]
        }
  }
}
