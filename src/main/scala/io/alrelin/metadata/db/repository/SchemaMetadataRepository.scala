/*
 * Reads `cdk_metadata.subject_versions`. Every latest-version lookup goes through `latestSchemas`.
 * That query joins each version row to a per-subject subquery giving the maximum version and the
 * version count, so only the latest row of each subject survives. The `cluster` fragment is
 * applied both inside the subquery and in the outer WHERE, so both sides see the same cluster.
 * Live scopes by `cluster_slug`; KafkaCacheService passes organization and cluster ids instead.
 */
package io.alrelin.metadata.db.repository

import doobie.Fragment
import doobie.implicits.*
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.database.schemas.ConsoleDataSource
import io.alrelin.db.DoobieUtils
import io.alrelin.db.DoobieUtils.CustomFragments
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName
import io.alrelin.metadata.db.models.{SubjectAndLatestSchema, Subjects}
import io.github.gaelrenoux.tranzactio.doobie.Database
import zio.prelude.NonEmptySet
import zio.{UIO, URLayer, ZIO}

/** Reads the indexed subjects of a cluster's schema registry. */
trait SchemaMetadataRepository {
  /**
   * Each subject having any version with this schema id appears once, ordered by subject.
   */
  def getSubjectsFromSchemaId(clusterSlug: ClusterSlug, schemaId: Int): UIO[List[Subjects]]

  /**
   * Only the listed subjects, each as its latest version. Listed subjects with no rows are absent.
   */
  def getSubjectsAndLatestSchema(clusterSlug: ClusterSlug, subjects: List[SubjectName]): UIO[List[SubjectAndLatestSchema]]

  /** The subjects having a version with this schema id, each with its latest version. */
  def getSubjectsAndLatestSchemaById(clusterSlug: ClusterSlug, schemaId: Int): UIO[List[SubjectAndLatestSchema]]
}

object SchemaMetadataRepository {

  val layer: URLayer[ConsoleDataSource, SchemaMetadataRepository] =
    DoobieUtils.buildLayer((_: ConsoleDataSource).datasource)(new Live(_))

  /** The latest version of each subject of the cluster (rows that pass `cluster`) that passes `condition`, ordered by subject. */
  private[metadata] def latestSchemas(cluster: Fragment, condition: Fragment): doobie.Query0[SubjectAndLatestSchema] =
    (sql"""select s.subject, s.version, s.schema_id, c.versions, s.schema_type, s.schema
           from cdk_metadata.subject_versions s
           inner join (select subject, max(version) as latest, count(*)::int as versions
                       from cdk_metadata.subject_versions where """ ++ cluster ++ fr"""group by subject) c
             on c.subject = s.subject and c.latest = s.version
           where """ ++ cluster ++ fr"and" ++ condition ++ fr"order by s.subject").query[SubjectAndLatestSchema]

  /**
   * The cluster scope used by every Live method.
   */
  private def bySlug(clusterSlug: ClusterSlug) = fr"cluster_slug = $clusterSlug"

  final class Live(val database: Database) extends SchemaMetadataRepository with DoobieUtils {

    override def getSubjectsFromSchemaId(clusterSlug: ClusterSlug, schemaId: Int): UIO[List[Subjects]] = run {
      sql"""select distinct subject from cdk_metadata.subject_versions
            where cluster_slug = $clusterSlug and schema_id = $schemaId order by subject""".query[Subjects].to[List]
    }

    override def getSubjectsAndLatestSchema(clusterSlug: ClusterSlug, subjects: List[SubjectName]): UIO[List[SubjectAndLatestSchema]] =
      NonEmptySet.fromIterableOption(subjects) match {
        case None        => ZIO.succeed(Nil)
        // An empty list returns Nil without querying, since the IN clause needs at least one name.
        // A subject with versions 1, 2 and 5 yields its version-5 row with count 3.
        case Some(names) => run(latestSchemas(bySlug(clusterSlug), CustomFragments.in(fr"s.subject", names)).to[List])
      }

    /**
     * A subject is selected if any of its versions uses `schemaId`, yet the row returned is its
     * latest version, which may carry a different schema id.
     */
    override def getSubjectsAndLatestSchemaById(clusterSlug: ClusterSlug, schemaId: Int): UIO[List[SubjectAndLatestSchema]] = run {
      latestSchemas(
        bySlug(clusterSlug),
        fr"s.subject in (select subject from cdk_metadata.subject_versions where cluster_slug = $clusterSlug and schema_id = $schemaId)"
      ).to[List]
    }
  }
}
