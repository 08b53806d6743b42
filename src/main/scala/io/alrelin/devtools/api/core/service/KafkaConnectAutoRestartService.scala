/*
 * Keeps per-connector auto-restart jobs for Kafka Connect and runs a background loop that restarts
 * failed connectors and tasks. Requests go through an audit-logging decorator, which resolves the
 * owning cluster and then calls the plain implementation; that implementation checks the interval,
 * connect and connector before writing or deleting a job in the repository. The layer builds both
 * services and forks a scheduled loop that fetches due jobs, reads each connector's status in
 * parallel, restarts anything in state FAILED and records restart times. Jobs whose Kafka Connect
 * or connector no longer exists are deleted by the loop itself.
 */
package io.alrelin.devtools.api.core.service

import io.alrelin.admin.license.{LicenseInvalid, LicenseStatus, LicenseValid}
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.audit.service.AuditLogService
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.auth.ApiCaller.User
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectId
import io.alrelin.core.domain.cluster.KafkaConnectWithId
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.devtools.api.common.types.kafkaconnect.{ConnectorName, TaskId}
import io.alrelin.devtools.api.common.types.primitives.Natural
import io.alrelin.devtools.api.core.adapters.auditlog.AuditLogEvent
import io.alrelin.devtools.api.core.adapters.auditlog.AuditLogEvent.Connector.RestartMode
import io.alrelin.devtools.api.core.adapters.auditlog.AuditLogSyntax.auditLog
import io.alrelin.devtools.api.core.adapters.KafkaClientFactory
import io.alrelin.devtools.api.core.adapters.KafkaConnectClient
import io.alrelin.devtools.api.core.adapters.KafkaConnectClient.Error.{
  KafkaConnectClientError,
  ResourceNotFound
}
import io.alrelin.devtools.api.core.model.AutoRestartJob
import io.alrelin.devtools.api.core.service.KafkaConnectAutoRestartServiceErrors.{
  IntervalTooLow,
  KafkaConnectNotFound,
  MaxJobRestartedReached
}
import io.alrelin.devtools.api.core.service.KafkaConnectAutoRestartServiceLive.MinimalInterval
import io.alrelin.devtools.api.db.repository.AutoRestartJobRepository
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import org.sourcelab.kafka.connect.apiclient.request.dto.ConnectorStatus
import zio.{Clock, Duration, IO, Schedule, Task, UIO, URLayer, ZIO, ZLayer, duration2DurationOps, durationInt}

import java.time.Instant
import scala.jdk.CollectionConverters.MapHasAsScala
import scala.jdk.CollectionConverters.ListHasAsScala

/**
 * Implemented both by the plain service and by the audit-logging decorator; the layer exposes only
 * the decorator, wrapping the plain one.
 */
trait KafkaConnectAutoRestartService {

  /**
   * Counts the jobs of the whole organization; the signature allows no failure.
   */
  def countAllOrganizationAutoRestartJob(organizationId: OrganizationId): UIO[Natural]

  /**
   * Creates a job or replaces the existing one for the same connect, organization and connector;
   * see the implementation for the order of checks.
   */
  def activateOrUpdateAutoRestart(
      kafkaConnectId: KafkaConnectId,
      userIdentity: ApiCaller,
      connectorName: ConnectorName,
      interval: zio.Duration
  ): IO[ConsoleError, Unit]

  def stopAutoRestart(
      kafkaConnectId: KafkaConnectId,
      userIdentity: ApiCaller,
      connectorName: ConnectorName
  ): IO[ConsoleError, Unit]

  def getAutoRestartJobs(kafkaConnectId: KafkaConnectId, userIdentity: ApiCaller): Task[List[AutoRestartJob]]

  def getAutoRestartJob(
      kafkaConnectId: KafkaConnectId,
      userIdentity: ApiCaller,
      connectorName: ConnectorName
  ): Task[Option[AutoRestartJob]]
}

/**
 * Each error carries a ConsoleErrorKind, so callers see not-found, bad-request, forbidden or
 * external-error outcomes.
 */
object KafkaConnectAutoRestartServiceErrors {
  final case class KafkaConnectNotFound(id: KafkaConnectId)
      extends ConsoleError(
        kind = ConsoleErrorKind.NotFound,
        title = "Kafka Connect not found",
        details = s"Kafka Connect with id '$id' not found",
        cause = None
      )

  final case class ConnectorNotFound(connectorName: ConnectorName)
      extends ConsoleError(
        kind = ConsoleErrorKind.NotFound,
        title = s"Connector not found",
        details = s"Connector $connectorName not found",
        cause = None
      )

  final case class IntervalTooLow(interval: zio.Duration)
      extends ConsoleError(
        kind = ConsoleErrorKind.BadRequest,
        title = s"Interval too low",
        details = s"Interval of $interval must be >= 1 minute",
        cause = None
      )

  final case class MaxJobRestartedReached(max: Int)
      extends ConsoleError(
        kind = ConsoleErrorKind.Forbidden,
        title = s"Max job autorestart reached",
        details = s"Can't create more than $max job autorestart",
        cause = None
      )

  final case class UnexpectedError(id: KafkaConnectId, errorCause: Throwable)
      extends ConsoleError(
        kind = ConsoleErrorKind.ExternalError,
        title = s"Error while calling kafka connect",
        details = s"Error while calling kafka connect with id '$id'",
        cause = Some(errorCause)
      )

  /**
   * Curried so the ids can be fixed first and the result handed to mapError. A ResourceNotFound
   * from the client means the connector is missing, and any other client error is wrapped together
   * with its cause.
   */
  def handleKafkaConnectErrors(kafkaConnectId: KafkaConnectId, connectorName: ConnectorName)(
      error: KafkaConnectClientError
  ): KafkaConnectAutoRestartServiceErrors.ConnectorNotFound | KafkaConnectAutoRestartServiceErrors.UnexpectedError =
    error match
      case _: ResourceNotFound => ConnectorNotFound(connectorName)
      case _                   => UnexpectedError(kafkaConnectId, error)
}

/**
 * Plain implementation with no audit logging; lookups of the connect pass the caller, so only
 * connects reachable by that caller are used.
 */
class KafkaConnectAutoRestartServiceLive(
    kafkaClusterService: KafkaClusterService,
    factory: KafkaClientFactory,
    autoRestartJobRepository: AutoRestartJobRepository,
    license: LicenseStatus,
    certificateRepository: CertificateRepository
) extends KafkaConnectAutoRestartService {

  override def activateOrUpdateAutoRestart(
      kafkaConnectId: KafkaConnectId,
      userIdentity: ApiCaller,
      connectorName: ConnectorName,
      interval: zio.Duration
  ): IO[ConsoleError, Unit] =
    // The interval check runs before any I/O. For example, 30 seconds fails with IntervalTooLow,
    // while exactly 1 minute passes because the comparison is strict.
    for
      _            <- ZIO.fail(IntervalTooLow(interval)).when(interval < MinimalInterval)
      now          <- ZIO.clockWith(_.instant)
      kafkaConnect <-
        kafkaClusterService
          .kafkaConnectById(kafkaConnectId, userIdentity.organizationId, userIdentity)
          .someOrFail(KafkaConnectNotFound(kafkaConnectId))

      certificates     <- certificateRepository.listOrganizationCertificateAsPem(userIdentity.organizationId)
      // The status value is unused; the call only proves that the connector exists, and a missing
      // one fails with ConnectorNotFound. A client layer is built for this one call from the
      // connect's connection parameters plus the organization's PEM certificates.
      status           <- ZIO
        .serviceWithZIO[KafkaConnectClient](_.getConnectorStatus(connectorName))
        .mapError(KafkaConnectAutoRestartServiceErrors.handleKafkaConnectErrors(kafkaConnectId, connectorName))
        .provideLayer(factory.makeKafkaConnectClient(kafkaConnect.toConnectionParams(certificates)))
      // lastCheck starts at the current time and lastRestart at the epoch, so a new job carries no
      // real restart time yet.
      autoRestartJob = AutoRestartJob(
        kafkaConnectId = kafkaConnectId,
        organizationId = userIdentity.organizationId,
        connectorName = connectorName,
        email = userIdentity.auditLogEmail,
        interval = interval,
        lastCheck = now,
        lastRestart = Instant.EPOCH
      )
      // A valid license passes its connect-restart limit, which may itself be None; an invalid
      // license always passes None. Any repository failure is reported as MaxJobRestartedReached
      // with the max value carried by that error.
      _ <- autoRestartJobRepository
        .createOrUpdate(
          autoRestartJob,
          license match {
            case LicenseValid(l)   => l.limits.consoleConnectRestartsLimit
            case _: LicenseInvalid => None
          }
        )
        .mapError(e => MaxJobRestartedReached(e.max))
    yield ()

  override def stopAutoRestart(
      kafkaConnectId: KafkaConnectId,
      userIdentity: ApiCaller,
      connectorName: ConnectorName
  ): IO[ConsoleError, Unit] =
    for
      // we get kafkaConnect and status before to check resource exists, else raise error
      kafkaConnect <-
        kafkaClusterService
          .kafkaConnectById(kafkaConnectId, userIdentity.organizationId, userIdentity)
          .someOrFail(KafkaConnectNotFound(kafkaConnectId))
      certificates <- certificateRepository.listOrganizationCertificateAsPem(userIdentity.organizationId)
      _            <- ZIO
        .serviceWithZIO[KafkaConnectClient](_.getConnectorStatus(connectorName))
        .mapError(KafkaConnectAutoRestartServiceErrors.handleKafkaConnectErrors(kafkaConnectId, connectorName))
        .provideLayer(factory.makeKafkaConnectClient(kafkaConnect.toConnectionParams(certificates)))
      // The job is deleted only after both checks succeed. If the connector is already gone, this
      // call fails and the job stays, although the background loop deletes it on its next
      // ResourceNotFound.
      _            <- autoRestartJobRepository.delete(kafkaConnectId, userIdentity.organizationId, connectorName)
    yield ()

  /**
   * Read-only and scoped to the caller's organization; unlike the write paths, it does not check
   * that the connect exists.
   */
  override def getAutoRestartJobs(kafkaConnectId: KafkaConnectId, userIdentity: ApiCaller): Task[List[AutoRestartJob]] =
    autoRestartJobRepository.getAllByConnectAndOrganization(kafkaConnectId, userIdentity.organizationId)

  override def getAutoRestartJob(
      kafkaConnectId: KafkaConnectId,
      userIdentity: ApiCaller,
      connectorName: ConnectorName
  ): Task[Option[AutoRestartJob]] =
    autoRestartJobRepository.get(kafkaConnectId, userIdentity.organizationId, connectorName)

  override def countAllOrganizationAutoRestartJob(organizationId: OrganizationId): UIO[Natural] =
    autoRestartJobRepository.countAllOrganizationAutoRestartJob(organizationId)

}

/**
 * Decorator that adds audit events around the two write operations and passes all reads straight
 * through to the delegator.
 */
final class AuditLoggedKafkaConnectAutoRestartServiceLive(
    kafkaClusterService: KafkaClusterService,
    delegator: KafkaConnectAutoRestartService
)(implicit auditLogService: AuditLogService)
    extends KafkaConnectAutoRestartService:

  override def activateOrUpdateAutoRestart(
      kafkaConnectId: KafkaConnectId,
      userIdentity: ApiCaller,
      connectorName: ConnectorName,
      interval: zio.Duration
  ): IO[ConsoleError, Unit] =
    for
      // The cluster id is resolved first because the audit event needs it. If the connect is not
      // visible to the caller, the call fails here and the delegator is never invoked.
      clusterId <- KafkaConnectAutoRestartServiceLive.resolveClusterId(
        kafkaClusterService,
        kafkaConnectId,
        userIdentity.organizationId,
        userIdentity
      )
      _         <- delegator
        .activateOrUpdateAutoRestart(kafkaConnectId, userIdentity, connectorName, interval)
        .auditLog(
          AuditLogEvent.Connector
            .autoRestartActivated(clusterId, kafkaConnectId, connectorName, userIdentity, interval)
        )
    yield ()

  override def stopAutoRestart(
      kafkaConnectId: KafkaConnectId,
      userIdentity: ApiCaller,
      connectorName: ConnectorName
  ): IO[ConsoleError, Unit] =
    for
      clusterId <- KafkaConnectAutoRestartServiceLive.resolveClusterId(
        kafkaClusterService,
        kafkaConnectId,
        userIdentity.organizationId,
        userIdentity
      )
      // The event is attached with auditLog to the delegated effect, so the event is tied to that
      // specific change.
      _         <- delegator
        .stopAutoRestart(kafkaConnectId, userIdentity, connectorName)
        .auditLog(AuditLogEvent.Connector.autoRestartStopped(clusterId, kafkaConnectId, connectorName, userIdentity))
    yield ()

  override def getAutoRestartJobs(kafkaConnectId: KafkaConnectId, userIdentity: ApiCaller): Task[List[AutoRestartJob]] =
    delegator.getAutoRestartJobs(kafkaConnectId, userIdentity)

  override def getAutoRestartJob(
      kafkaConnectId: KafkaConnectId,
      userIdentity: ApiCaller,
      connectorName: ConnectorName
  ): Task[Option[AutoRestartJob]] =
    delegator.getAutoRestartJob(kafkaConnectId, userIdentity, connectorName)

  override def countAllOrganizationAutoRestartJob(organizationId: OrganizationId): UIO[Natural] =
    delegator.countAllOrganizationAutoRestartJob(organizationId)

end AuditLoggedKafkaConnectAutoRestartServiceLive

object KafkaConnectAutoRestartServiceLive {

  /**
   * Interval requests below one minute are rejected.
   */
  private[service] val MinimalInterval: zio.Duration   = 1.minute
  /**
   * Sets both the spacing of the background loop and the value passed to updateAndGetOutdated to
   * select due jobs.
   */
  private[service] val LoopCheckInterval: zio.Duration = 5.seconds

  /**
   * Scoped, so the forked loop is interrupted when the layer's scope closes. Every failure of one
   * loop pass is caught as a cause and logged, because the schedule's repeat stops at the first
   * error.
   */
  val layer: URLayer[
    KafkaClusterService
      with AuditLogService
      with AutoRestartJobRepository
      with KafkaClientFactory
      with LicenseStatus
      with CertificateRepository,
    KafkaConnectAutoRestartService
  ] = ZLayer.scoped {
    for {
      autoRestartJobRepository <- ZIO.service[AutoRestartJobRepository]
      factory                  <- ZIO.service[KafkaClientFactory]
      kafkaClusterService      <- ZIO.service[KafkaClusterService]
      auditLogService          <- ZIO.service[AuditLogService]
      license                  <- ZIO.service[LicenseStatus]
      certificateRepository    <- ZIO.service[CertificateRepository]
      _                        <- schedule(
        autoRestarts(
          kafkaClusterService,
          auditLogService,
          factory,
          autoRestartJobRepository,
          certificateRepository
        )
          .catchAllCause { cause =>
            ZIO.logInfoCause("autoRestarts loop failed. Let's ignore error and try again at next loop", cause)
          },
        LoopCheckInterval
      ).forkScoped
    } yield new AuditLoggedKafkaConnectAutoRestartServiceLive(
      kafkaClusterService,
      new KafkaConnectAutoRestartServiceLive(
        kafkaClusterService,
        factory,
        autoRestartJobRepository,
        license,
        certificateRepository
      )
    )(using auditLogService)
  }

  /**
   * Used by the background loop, which has no request caller, so only the connect id and
   * organization are passed.
   */
  private def byId(
      kafkaClusterService: KafkaClusterService,
      kafkaConnectId: KafkaConnectId,
      organizationId: OrganizationId
  ): Task[KafkaConnectWithId] =
    kafkaClusterService
      .kafkaConnectById(kafkaConnectId, organizationId)
      .someOrFail(KafkaConnectNotFound(kafkaConnectId))

  /**
   * Picks the first cluster visible to the caller whose connect list holds the id. For example,
   * with clusters A (connect c1) and B (connect c2), c2 resolves to B, and c3 fails with
   * KafkaConnectNotFound.
   */
  private[service] def resolveClusterId(
      kafkaClusterService: KafkaClusterService,
      kafkaConnectId: KafkaConnectId,
      organizationId: OrganizationId,
      caller: ApiCaller
  ): IO[KafkaClusterService.Error | KafkaConnectNotFound, ClusterId] =
    kafkaClusterService
      .listClusterVisibleByCaller(caller, organizationId, None)
      .map(clusters =>
        clusters
          .find(_.kafkaConnects.exists(connect => connect.id == kafkaConnectId))
          .map(_.id)
      )
      .someOrFail(KafkaConnectNotFound(kafkaConnectId))

  /**
   * clusterIdTask is memoized by the caller, so the cluster lookup runs at most once per check
   * even when both the connector and its tasks are restarted.
   */
  private def restartConnector(
      auditLogService: AuditLogService,
      connectClient: KafkaConnectClient,
      kafkaConnectId: KafkaConnectId,
      connectorName: ConnectorName,
      connectorStatus: ConnectorStatus,
      clusterIdTask: Task[ClusterId],
      userIdentity: ApiCaller
  ): Task[Unit] =
    for
      clusterId      <- clusterIdTask
      // The trace is an Option taken from the connector status map and is None when the key is
      // absent; ZIO.attempt turns exceptions from the Java map access into failures.
      connectorTrace <- ZIO.attempt(connectorStatus.getConnector.asScala.get("trace"))
      _              <- connectClient.restartConnector(connectorName)
      _              <-
        auditLogService
          .createAuditLogEvent(
            AuditLogEvent.Connector.restarted(
              clusterId,
              kafkaConnectId,
              connectorName,
              userIdentity,
              RestartMode.Automatic,
              connectorTrace
            )
          )
          .forkDaemon // we don't need to wait for the event to be written
    yield ()

  private def restartTask(
      auditLogService: AuditLogService,
      connectClient: KafkaConnectClient,
      kafkaConnectId: KafkaConnectId,
      connectorName: ConnectorName,
      taskStatus: ConnectorStatus.TaskStatus,
      clusterIdTask: Task[ClusterId],
      userIdentity: ApiCaller
  ): Task[Unit] =
    for
      clusterId <- clusterIdTask
      // Option(taskStatus.getTrace) below turns a null trace into None.
      taskId = TaskId.unsafe(taskStatus.getId)
      _ <- connectClient.restartConnectorTask(connectorName, taskId)
      _ <- auditLogService
        .createAuditLogEvent(
          AuditLogEvent.Connector.restartedTask(
            clusterId,
            kafkaConnectId,
            connectorName,
            taskId,
            userIdentity,
            RestartMode.Automatic,
            Option(taskStatus.getTrace)
          )
        )
        .forkDaemon // we don't need to wait for the event to be written
    yield ()

  /**
   * Returns true when the connector or at least one task was FAILED and the restarts succeeded.
   * Curried so that, once applied, it can be passed to serviceWithZIO with the client as the last
   * argument. Cluster visibility uses the job's caller, while the audit events record a fixed
   * platform identity.
   */
  private def checkStatusAndRestart(
      kafkaConnectId: KafkaConnectId,
      organizationId: OrganizationId,
      caller: ApiCaller,
      connectorName: ConnectorName,
      autoRestartJobRepository: AutoRestartJobRepository,
      kafkaClusterService: KafkaClusterService,
      auditLogService: AuditLogService
  )(connectClient: KafkaConnectClient): Task[Boolean] = {
    // Events for automatic restarts are attributed to this identity rather than to the user who
    // created the job.
    val platformIdentity = User(Email("platform@service.example"), organizationId)
    (for
      clusterIdTask <-
        KafkaConnectAutoRestartServiceLive.resolveClusterId(kafkaClusterService, kafkaConnectId, organizationId, caller).memoize
      status          <- connectClient.getConnectorStatus(connectorName)
      isConnectorDown <- ZIO.attempt(status.getConnector().asScala.get("state").contains("FAILED"))
      downTasks       <- ZIO.attempt(status.getTasks.asScala.toList.filter(task => task.getState() == "FAILED"))
      _ <- ZIO.logDebug(s"Connector $connectorName is ${if (isConnectorDown) "" else "not"} down")
      _ <- restartConnector(
        auditLogService,
        connectClient,
        kafkaConnectId,
        connectorName,
        status,
        clusterIdTask,
        platformIdentity
      ).when(isConnectorDown)
      _ <- ZIO.logDebug(s"Connector tasks down: ${downTasks.map(task => task.getId)}")
      _ <- ZIO.foreachParDiscard(downTasks)(
        restartTask(
          auditLogService,
          connectClient,
          kafkaConnectId,
          connectorName,
          _,
          clusterIdTask,
          platformIdentity
        )
      )
    yield isConnectorDown || downTasks.length > 0).catchSome { case _: ResourceNotFound =>
      // A ResourceNotFound anywhere in the check, including from a restart call, means the
      // connector is gone. The job is then deleted and false is returned, so no restart time is
      // recorded.
      ZIO.logInfo(s"Connector $connectorName not found, removing job.") *>
        autoRestartJobRepository.delete(kafkaConnectId, organizationId, connectorName).as(false)
    }
  }

  /**
   * Certificates and the connect are loaded in sequence through zip, and a client layer is built
   * for each job. A KafkaConnectNotFound deletes the job and yields false, and any other error
   * propagates to the per-job handler in autoRestarts.
   */
  private def autoRestart(
      kafkaClusterService: KafkaClusterService,
      auditLogService: AuditLogService,
      factory: KafkaClientFactory,
      job: AutoRestartJob,
      autoRestartJobRepository: AutoRestartJobRepository,
      certificateRepository: CertificateRepository
  ): Task[Boolean] =
    certificateRepository
      .listOrganizationCertificateAsPem(job.organizationId)
      .zip(byId(kafkaClusterService, job.kafkaConnectId, job.organizationId))
      .flatMap { case (certificates, kafkaConnect) =>
        ZIO
          .serviceWithZIO[KafkaConnectClient](
            checkStatusAndRestart(
              job.kafkaConnectId,
              job.organizationId,
              User(userEmail = job.email, organizationId = job.organizationId),
              job.connectorName,
              autoRestartJobRepository,
              kafkaClusterService,
              auditLogService
            )
          )
          .provideLayer(factory.makeKafkaConnectClient(kafkaConnect.toConnectionParams(certificates)))
      }
      .catchSome { case KafkaConnectNotFound(_) =>
        ZIO.logInfo(s"Kafka connect ${job.kafkaConnectId} not found, removing job.") *>
          autoRestartJobRepository.delete(job.kafkaConnectId, job.organizationId, job.connectorName).as(false)
      }

  /**
   * One loop pass. Jobs are checked in parallel, and each job's failure is logged and counted as
   * false, so one broken job does not abort the others. Each result is paired with the time at
   * which that job finished.
   */
  private[service] def autoRestarts(
      kafkaClusterService: KafkaClusterService,
      auditLogService: AuditLogService,
      factory: KafkaClientFactory,
      autoRestartJobRepository: AutoRestartJobRepository,
      certificateRepository: CertificateRepository
  ): ZIO[Any, Throwable, Unit] =
    for
      now <- ZIO.clockWith(_.instant)
      _   <- ZIO.logDebug(s"Auto restart triggered")
      // The repository receives the pass time and LoopCheckInterval and returns the jobs to check
      // in this pass.
      jobs: List[AutoRestartJob] <- autoRestartJobRepository.updateAndGetOutdated(now, LoopCheckInterval)
      jobsAndRestartingStatus    <- ZIO.foreachPar(jobs) { job =>
        ZIO
          .logDebug(s"Auto restart triggered for connector ${job.connectorName}")
          .flatMap(_ =>
            autoRestart(
              kafkaClusterService,
              auditLogService,
              factory,
              job,
              autoRestartJobRepository,
              certificateRepository
            ).catchAllCause { cause =>
              ZIO
                .logInfoCause(
                  s"Autorestart check for job ${job.kafkaConnectId}/${job.connectorName} failed. Let's ignore error and continue",
                  cause
                )
                .as(false)
            }
              .flatMap(restarted => Clock.instant.map(instant => (restarted, instant, job)))
          )
      }

      // Keeps only the restarted jobs together with their finish times. For example, results
      // (true, t1, j1), (false, t2, j2) and (true, t3, j3) become [(j1, t1), (j3, t3)].
      jobRestarted = jobsAndRestartingStatus.filter(_._1).map(t => (t._3, t._2))
      // The repository is not called when nothing was restarted.
      _ <- autoRestartJobRepository.markJobsRestarted(jobRestarted).when(jobRestarted.nonEmpty)
    yield ()

  /**
   * The first run happens only after one full duration. Each later run starts one duration after
   * the previous run has finished, so with 5 seconds the runs are at 5s, then 5s after each
   * completion. The result is the repeat count, and the first error ends the repetition.
   */
  private[service] def schedule[R, E, A](zio: ZIO[R, E, A], duration: Duration): ZIO[R, E, Long] =
    zio.repeat(Schedule.spaced(duration)).delay(duration)
}
