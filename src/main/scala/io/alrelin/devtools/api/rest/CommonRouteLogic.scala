/*
 * Shared helpers for the REST routes. They turn ACL, Confluent Cloud and Aiven service errors into
 * ErrorInfo responses, and they check a caller's permissions on a cluster, where email callers are
 * checked and admin tokens pass. They also look up a cluster by slug among the clusters the caller
 * may see, load an organization's certificates and narrow a cluster to its Aiven flavor. Routes
 * typically find the cluster, check permissions and then map service errors with these wrappers.
 */
package io.alrelin.devtools.api.rest

import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.admin.api.logging.logThrowable
import io.alrelin.admin.domain.models.Certificate
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.consoleplus.model.KafkaFlavor
import io.alrelin.core.domain.auth.ApiCaller.Token.AdminToken
import io.alrelin.core.domain.cluster.KafkaCluster
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.platform._
import io.alrelin.devtools.api.aiven.service.AivenRestClientService.AivenApiError
import io.alrelin.devtools.api.confluent.service.ConfluentClusterService.ConfluentCloudError
import io.alrelin.devtools.api.core.service.AclService
import zio.IO
import zio.ZIO

object CommonRouteLogic {
  /**
   * Only SecurityNotEnabledOnServer becomes a BadRequest, because refineOrDie turns any other
   * AclService.Error into a defect, so the route fails with a die rather than a typed error.
   */
  private[rest] final implicit class AclErrorWrapper[E, A](zio: ZIO[E, AclService.Error, A]) {
    def handleError: ZIO[E, ErrorInfo, A] =
      zio.refineOrDie { case AclService.SecurityNotEnabledOnServer =>
        ErrorInfo.BadRequest("Security not enable on cluster")
      }
  }

  private[rest] final implicit class ConfluentCloudErrorWrapper[E, A](zio: ZIO[E, ConfluentCloudError, A]) {
    def handleError: ZIO[E, ErrorInfo, A] = {
      // Credential problems (Forbidden, Unauthorized) become BadRequest so the caller fixes the
      // credentials, while a rate limit becomes TooManyRequest.
      zio.mapError {
        case ConfluentCloudError.Forbidden =>
          ErrorInfo.BadRequest("Confluent's cloud API error: access restricted. Please check the credentials.")
        case ConfluentCloudError.RateLimitExceeded =>
          ErrorInfo.TooManyRequest("Confluent's cloud API error: rate limit exceeded.")
        case ConfluentCloudError.Unauthorized =>
          ErrorInfo.BadRequest("Confluent's cloud API error: unauthorized.Please check the credentials.")
      }
    }
  }

  /**
   * A plain function value so callers can pass it to mapError. Only Unexpected keeps its message,
   * and it becomes a ServerError.
   */
  val aivenErrorToErrorInfo: AivenApiError => ErrorInfo = {
    case AivenApiError.Forbidden =>
      ErrorInfo.BadRequest("Aiven's API error: access restricted. Please check the credentials.")
    case AivenApiError.Unauthorized =>
      ErrorInfo.BadRequest("Aiven's API error: authentication issue. Please check the credentials.")
    case AivenApiError.NotFound =>
      ErrorInfo.NotFound("Aiven's API error: not found.")
    case AivenApiError.AlreadyExist =>
      ErrorInfo.Conflict("Aiven's API error: the entity already exists.")
    case AivenApiError.Unexpected(message) => ErrorInfo.ServerError(s"Aiven's API error: unexpected error: $message")
  }

  private[rest] def checkPermOnCluster(
      organizationId: OrganizationId,
      clusterId: ClusterId,
      entity: Either[Email, AdminToken],
      firstPerm: PlatformPermission,
      other: PlatformPermission*
  ): ZIO[PlatformPermissionService, ErrorInfo, Unit] =
    entity match {
      case Left(email) =>
        // Requiring firstPerm guarantees at least one permission, and the set drops duplicates.
        // For example firstPerm Read with other (Read, Write) gives {Read, Write}.
        val requiredPermission = other.toSet + firstPerm
        Check
          .that(organizationId, email)
          .hasPermissions(requiredPermission)
          .onResource(Resource.Cluster(clusterId.toString))
          .hasAllPermissionsOrFail
          .flatMapError {
            case PermissionError.MissingPermission(_) =>
              // The message lists every required permission, not only the missing ones.
              ZIO.succeed(ErrorInfo.Forbidden(s"Missing permission on cluster: ${requiredPermission.mkString(", ")}"))
            case other =>
              // Any other permission error is logged with its cause and hidden behind a generic
              // ServerError.
              ZIO.logThrowable("Could not check permission", other).as(
                ErrorInfo.ServerError("Could not check permission")
              )
          }
      // admin tokens are not subject to per-user permission checks
      case Right(_) => ZIO.unit
    }

  /**
   * Matches the slug within the caller's visible clusters. Listing failures become defects through
   * orDie, and a missing slug becomes NotFound.
   */
  private[rest] def findCluster(
      organizationId: OrganizationId,
      userOrToken: Either[Email, AdminToken],
      clusterSlug: ClusterSlug
  ): ZIO[KafkaClusterService, ErrorInfo, KafkaCluster] = {
    userOrToken match {
      // An admin token sees all clusters of the organization, while an email sees only the
      // clusters listed as visible to that user.
      case Right(_) => ZIO.serviceWithZIO[KafkaClusterService](_.listOrganizationClusters(organizationId))
      case Left(email) =>
        ZIO.serviceWithZIO[KafkaClusterService](_.listClusterVisibleByUser(email, organizationId, None))
    }
  }.map(_.find(_.clusterSlug == clusterSlug)).orDie.someOrFail(ErrorInfo.NotFound("Cluster not found."))

  private[rest] def getCertificates(organizationId: OrganizationId): ZIO[CertificateRepository, ErrorInfo, List[Certificate]] =
    ZIO.serviceWithZIO[CertificateRepository](_.findByOrganizationId(organizationId))

  private[rest] def refineAsAivenCluster(cluster: KafkaCluster): IO[ErrorInfo, KafkaFlavor.Aiven] =
    cluster.kafkaFlavor match {
      case Some(aiven: KafkaFlavor.Aiven) => ZIO.succeed(aiven)
      // A cluster with no flavor fails the same way as one with a different flavor.
      case _                              => ZIO.fail(ErrorInfo.BadRequest("This cluster isn't an Aiven cluster."))
    }
}
