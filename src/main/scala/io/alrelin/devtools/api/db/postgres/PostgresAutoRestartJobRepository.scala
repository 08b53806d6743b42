/*
 * Keeps auto-restart jobs for Kafka Connect connectors in the cdk_console.auto_restart_jobs table,
 * where a row is identified by Kafka Connect id, organization and connector name. Each method
 * hands its doobie program to run, which executes it on the injected Database. createOrUpdate
 * alone chains several statements and ends its transaction itself, so that it can enforce a
 * per-organization job limit. Durations go to and from the table as milliseconds through the
 * implicit Meta.
 */
package io.alrelin.devtools.api.db.postgres

import doobie.implicits._
import doobie.postgres.implicits._
import doobie.Meta
import doobie.Update
import doobie.Fragments
import io.alrelin.core.domain.cluster.KafkaConnectValues
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.db.DoobieUtils
import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName
import io.alrelin.devtools.api.common.types.primitives.Natural
import io.alrelin.devtools.api.core.model.AutoRestartJob
import io.alrelin.devtools.api.db.repository.AutoRestartJobRepository
import io.alrelin.devtools.api.db.repository.AutoRestartJobRepository.MaxJobRestartedReachedDb
import io.alrelin.database.schemas.ConsoleDataSource
import io.github.gaelrenoux.tranzactio.doobie._
import zio._

import java.time.Instant

class PostgresAutoRestartJobRepository(val database: Database) extends AutoRestartJobRepository with DoobieUtils {

  /**
   * Batch update: every pair sets last_restart on the row matching that job's three-column key.
   * Pairs whose key has no row change nothing.
   */
  override def markJobsRestarted(jobAndWhen: List[(AutoRestartJob, Instant)]): UIO[Unit] = {
    run {
      Update[(Instant, KafkaConnectValues.KafkaConnectId, OrganizationId, ConnectorName)]("""update cdk_console.auto_restart_jobs
            set last_restart = ?
            where kafka_connect_id = ? and organization_id = ? and connector_name = ?
           """)
        .updateMany(jobAndWhen.map { case (j, when) =>
          (when, j.kafkaConnectId, j.organizationId, j.connectorName)
        })
    }.unit
  }

  /**
   * Stores a Duration as a millisecond long, for both the interval column and the loopInterval
   * parameter; a 1.5 s interval is stored as 1500, and any sub-millisecond part is dropped.
   */
  implicit private val metaInterval: Meta[Duration] = Meta[Long].timap(Duration.fromMillis)(_.toMillis)

  /**
   * The upsert leaves last_restart out of its update set, so re-saving an existing job keeps its
   * restart history. With a limit of 3, a fourth new connector in an organization counts 4, which
   * is over 3, so the transaction rolls back and the call fails. Re-saving an existing job keeps
   * the count at 3 and passes.
   */
  override def createOrUpdate(job: AutoRestartJob, maxJobRestarted: Option[Int]): IO[MaxJobRestartedReachedDb, Unit] =
    run {
      for {
        // SHARE ROW EXCLUSIVE conflicts with itself and with row writes, so concurrent calls run
        // one at a time and cannot both count below the limit.
        _ <- tzio(sql"lock table cdk_console.auto_restart_jobs IN SHARE ROW EXCLUSIVE MODE".update.run)
        _ <- tzio {
          sql"""insert into cdk_console.auto_restart_jobs (kafka_connect_id, organization_id, connector_name, email, interval, last_run, last_restart) values
          (${job.kafkaConnectId}, ${job.organizationId}, ${job.connectorName}, ${job.email}, ${job.interval}, ${job.lastCheck}, ${job.lastRestart})
          on conflict (kafka_connect_id, organization_id, connector_name) do update set
            email = excluded.email,
            interval = excluded.interval,
            last_run = excluded.last_run
        """.update.run
        }
        num <- tzio {
          sql"select count(*) from cdk_console.auto_restart_jobs where organization_id = ${job.organizationId}".query[Int].unique
        }
          .when(maxJobRestarted.isDefined)
        // num is None when no limit is given, so the zip is empty and maxReached is false. This
        // means maxJobRestarted.get is reached only when a limit exists.
        maxReached = num.zip(maxJobRestarted).exists { case (current, max) => current > max }
        // we need to rollback if too much
        _ <- tzio { sql"ABORT".update.run }.when(maxReached)
        _ <- tzio { sql"commit".update.run }.when(!maxReached)
      } yield maxReached
    }.flatMap(maxReached => ZIO.fail(MaxJobRestartedReachedDb(maxJobRestarted.get)).when(maxReached).unit)

  override def delete(
      kafkaConnectId: KafkaConnectValues.KafkaConnectId,
      organizationId: OrganizationId,
      connectorName: ConnectorName
  ): UIO[Unit] =
    run {
      // Deleting a key that has no row affects zero rows and still succeeds.
      sql"delete from cdk_console.auto_restart_jobs where kafka_connect_id = $kafkaConnectId and organization_id = $organizationId and connector_name = $connectorName".update.run
    }.unit

  override def all(): UIO[List[AutoRestartJob]] =
    run {
      sql"""select kafka_connect_id, organization_id, connector_name, email, interval, last_run, last_restart
         from cdk_console.auto_restart_jobs""".query[AutoRestartJob].to[List]
    }

  /**
   * A job is due once its own interval has passed since last_restart and loopInterval has passed
   * since last_run. Example: interval 60000, last_restart 10:00:00, last_run 10:01:00,
   * loopInterval 60 s, now 10:01:30; the second test fails (10:02:00 is not before now), so the
   * row is skipped. A NULL last_restart never matches.
   */
  override def updateAndGetOutdated(now: Instant, loopInterval: Duration): UIO[List[AutoRestartJob]] = {
    run {
      // the `set` updates last_run so the same jobs are not picked again within the loop interval
      sql"""
               update cdk_console.auto_restart_jobs
               set last_run = $now
               where (last_restart + (auto_restart_jobs.interval||' milliseconds')::interval) < $now and
                     (last_run +  ($loopInterval||' milliseconds')::interval) < $now
               returning kafka_connect_id, organization_id, connector_name, email, interval, last_run, last_restart
             """.query[AutoRestartJob].to[List]
    }
  }

  override def get(
      kafkaConnectId: KafkaConnectValues.KafkaConnectId,
      organizationId: OrganizationId,
      connectorName: ConnectorName
  ): UIO[Option[AutoRestartJob]] =
    // The conflict key used by createOrUpdate means at most one row can match.
    run {
      sql"""select kafka_connect_id, organization_id, connector_name, email, interval, last_run, last_restart
           from cdk_console.auto_restart_jobs where kafka_connect_id = $kafkaConnectId and organization_id = $organizationId and connector_name = $connectorName"""
        .query[AutoRestartJob]
        .option
    }

  override def getAllByConnectAndOrganization(
      kafkaConnectId: Set[KafkaConnectValues.KafkaConnectId],
      organizationId: OrganizationId
  ): UIO[List[AutoRestartJob]] = {
    // inOpt yields None for an empty set, so false is used to return no rows instead of building
    // an invalid empty IN list.
    val kafkaConnectIdFilter = Fragments.inOpt(fr"kafka_connect_id", kafkaConnectId.toList).getOrElse(fr"false")
    run {
      sql"""select kafka_connect_id, organization_id, connector_name, email, interval, last_run, last_restart
       from cdk_console.auto_restart_jobs where ${kafkaConnectIdFilter} and organization_id = ${organizationId}"""
        .query[AutoRestartJob]
        .to[List]
    }
  }

  override def countAllOrganizationAutoRestartJob(organizationId: OrganizationId): UIO[Natural] =
    run {
      // Counts the same rows that createOrUpdate checks against its limit.
      sql"select count(*) from cdk_console.auto_restart_jobs where organization_id = $organizationId".query[Natural].unique
    }
}

object PostgresAutoRestartJobRepository {

  def layer: URLayer[ConsoleDataSource, AutoRestartJobRepository] =
    // Builds the repository from the ConsoleDataSource's datasource.
    DoobieUtils.buildLayer((_: ConsoleDataSource).datasource)(new PostgresAutoRestartJobRepository(_))
}
