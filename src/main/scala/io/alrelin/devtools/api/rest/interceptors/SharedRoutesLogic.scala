/*
 * Exposes the shared REST logic for one organization's Gateway cluster: listing, creating,
 * updating and deleting interceptors, and reading plugins and gateway info. Each public method
 * first calls getGatewayCluster, which finds the cluster, checks the caller's KafkaClustersConnect
 * permission, requires a Gateway flavor and yields a GatewayRestClientService layer. The method
 * then runs one gateway client call inside that layer. Its refineOrDie turns the client's known
 * failures into ErrorInfo values for the HTTP response.
 */
package io.alrelin.devtools.api.rest.interceptors
import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.consoleplus.model.KafkaFlavor
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.clusters.values
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.core.service.platform.{PlatformPermission, PlatformPermissionService}
import io.alrelin.devtools.api.common.LanguageExtensions.mapC
import io.alrelin.devtools.api.core.adapters.{GatewayRestClientService, KafkaClientFactory}
import io.alrelin.devtools.api.core.model.gateway.{Interceptor, PluginWithReadme, UpdateInterceptor}
import io.alrelin.devtools.api.rest.CommonRouteLogic
import sttp.model.StatusCode
import zio.{TaskLayer, ZIO}

object SharedRoutesLogic {
  /**
   * Lists only what getGatewayCluster needs; GatewayRestClientService is not included because each
   * method supplies it through provideLayer.
   */
  type PrerequisiteServices = KafkaClusterService & KafkaClientFactory & PlatformPermissionService & CertificateRepository
  /**
   * Uses the same environment for every public method and always fails with an ErrorInfo.
   */
  type PublicResult[V] = ZIO[PrerequisiteServices, ErrorInfo, V]

  def logicListInterceptors(
      organizationId: OrganizationId,
      who: Either[Email, ApiCaller.Token.AdminToken],
      clusterSlug: ClusterSlug
  ): PublicResult[Set[Interceptor]] = {

    // Every request builds its own gateway client layer, so no client is kept between calls.
    for {
      gateway <- getGatewayCluster(organizationId, who, clusterSlug)
      interceptors <- ZIO
        .serviceWithZIO[GatewayRestClientService](
          _.listInterceptors
        )
        .refineOrDie { case GatewayRestClientService.UnexpectedErrorCode(code) =>
          ErrorInfo.ServerError(
            s"Unexpected error code $code receive from the gateway"
          )
        }
        .provideLayer(gateway.orDie)

    } yield interceptors
  }

  def logicGetGatewayInfo(
      organizationId: OrganizationId,
      who: Either[Email, ApiCaller.Token.AdminToken],
      clusterSlug: ClusterSlug
  ): PublicResult[String] = {
    for {
      gateway <- getGatewayCluster(organizationId, who, clusterSlug)
      info <- ZIO
        .serviceWithZIO[GatewayRestClientService](
          _.getGatewayInfo
        )
        .refineOrDie { case GatewayRestClientService.UnexpectedErrorCode(code) =>
          ErrorInfo.ServerError(
            s"Unexpected error code $code receive from the gateway"
          )
        }
        .provideLayer(gateway.orDie)

    } yield info
  }

  def logicListPlugins(
      organizationId: OrganizationId,
      who: Either[Email, ApiCaller.Token.AdminToken],
      clusterSlug: ClusterSlug
  ): PublicResult[Set[io.alrelin.devtools.api.core.model.gateway.Plugin]] = {
    for {
      gateway <- getGatewayCluster(organizationId, who, clusterSlug)
      plugins <- ZIO
        .serviceWithZIO[GatewayRestClientService](
          _.listPlugins.map(_.map(_.toPlugin))
        )
        .refineOrDie { case GatewayRestClientService.UnexpectedErrorCode(code) =>
          ErrorInfo.ServerError(
            s"Unexpected error code $code receive from the gateway"
          )
        }
        .provideLayer(gateway.orDie)
    } yield plugins
  }

  def logicGetPlugin(
      organizationId: OrganizationId,
      who: Either[Email, ApiCaller.Token.AdminToken],
      clusterSlug: ClusterSlug,
      pluginId: String
  ): PublicResult[PluginWithReadme] = {
    for {
      gateway <- getGatewayCluster(organizationId, who, clusterSlug)
      plugins <- ZIO
        .serviceWithZIO[GatewayRestClientService](
          _.listPlugins
        )
        .refineOrDie { case GatewayRestClientService.UnexpectedErrorCode(code) =>
          ErrorInfo.ServerError(
            s"Unexpected error code $code receive from the gateway"
          )
        }
        .provideLayer(gateway.orDie)
      // The first plugin whose pluginId matches is returned; if pluginId "x" is absent, this fails
      // with NotFound("Plugin x not found").
      plugin <- ZIO
        .fromOption(plugins.find(_.pluginId == pluginId))
        .orElseFail(ErrorInfo.NotFound(s"Plugin $pluginId not found"))
    } yield plugin
  }

  def logicCreateInterceptor(
      organizationId: OrganizationId,
      who: Either[Email, ApiCaller.Token.AdminToken],
      clusterSlug: ClusterSlug,
      interceptor: Interceptor
  ): PublicResult[Unit] = {
    for {
      gateway <- getGatewayCluster(organizationId, who, clusterSlug)
      _ <- ZIO
        .serviceWithZIO[GatewayRestClientService](
          _.createInterceptor(interceptor)
        )
        .provideLayer(
          gateway.orDie
        )
        .refineOrDie {
          // A name clash reported by the gateway becomes a 409-style Conflict that carries the
          // clashing name.
          case GatewayRestClientService.ConflictName(name) =>
            ErrorInfo.Conflict(
              s"An interceptor with the name $name already exist"
            )
          case GatewayRestClientService.UnexpectedErrorCode(code) =>
            ErrorInfo.ServerError(
              s"Unexpected error code $code receive from the gateway"
            )
          case GatewayRestClientService.ErrorOnGateway(code, message) =>
            // A gateway 400 is passed on unchanged as BadRequest with the gateway's message; any
            // other status becomes a ServerError, for example 500 with "m" gives "receive 500 from
            // gateway with m".
            if (StatusCode.BadRequest == code) {
              ErrorInfo.BadRequest(message)
            } else {
              ErrorInfo.ServerError(
                s"receive $code from gateway with $message"
              )
            }
        }
    } yield ()
  }

  /**
   * The spelled-out return type has the same members as PublicResult, only in a different order.
   */
  def logicUpdateInterceptor(
      organizationId: OrganizationId,
      who: Either[Email, ApiCaller.Token.AdminToken],
      clusterSlug: ClusterSlug,
      name: String,
      interceptor: UpdateInterceptor
  ): ZIO[
    KafkaClusterService & PlatformPermissionService & KafkaClientFactory & CertificateRepository,
    ErrorInfo,
    Unit
  ] = {
    for {
      gateway <- getGatewayCluster(organizationId, who, clusterSlug)
      _ <- ZIO
        .serviceWithZIO[GatewayRestClientService](
          _.updateInterceptor(name, interceptor)
        )
        .provideLayer(gateway.orDie)
        .refineOrDie {
          // Shadows the method's name parameter with the name the gateway reports.
          case GatewayRestClientService.NotFound(name) =>
            ErrorInfo.NotFound(s"Interceptor with the name $name does not exist")
          case GatewayRestClientService.UnexpectedErrorCode(code) =>
            ErrorInfo.ServerError(
              s"Unexpected error code $code receive from the gateway"
            )
          case GatewayRestClientService.ErrorOnGateway(code, message) =>
            if (StatusCode.BadRequest == code) {
              ErrorInfo.BadRequest(message)
            } else {
              ErrorInfo.ServerError(
                s"receive $code from gateway with $message"
              )
            }
        }
    } yield ()
  }

  def logicDeleteInterceptor(
      organizationId: OrganizationId,
      who: Either[Email, ApiCaller.Token.AdminToken],
      clusterSlug: ClusterSlug,
      name: String
  ): ZIO[
    KafkaClusterService & PlatformPermissionService & KafkaClientFactory & CertificateRepository,
    ErrorInfo,
    Unit
  ] = {
    for {
      gateway <- getGatewayCluster(organizationId, who, clusterSlug)
      _ <- ZIO
        .serviceWithZIO[GatewayRestClientService](
          _.deleteInterceptor(name)
        )
        .provideLayer(gateway.orDie)
        .refineOrDie {
          case GatewayRestClientService.NotFound(name) =>
            ErrorInfo.NotFound(s"Interceptor with the name $name does not exist")
          case GatewayRestClientService.UnexpectedErrorCode(code) =>
            ErrorInfo.ServerError(
              s"Unexpected error code $code receive from the gateway"
            )
        }
    } yield ()
  }
  /**
   * Returns an unbuilt layer, so a client is only created when the caller runs provideLayer.
   */
  private def getGatewayCluster(
      organizationId: OrganizationId,
      who: Either[Email, ApiCaller.Token.AdminToken],
      clusterSlug: ClusterSlug
  ): ZIO[
    KafkaClusterService & PlatformPermissionService & CertificateRepository & KafkaClientFactory,
    ErrorInfo,
    TaskLayer[GatewayRestClientService]
  ] = {
    for {
      cluster <- CommonRouteLogic.findCluster(organizationId, who, clusterSlug)
      // The permission is checked before the flavor, so a caller without access gets that failure
      // before it could learn whether the cluster is a Gateway.
      _ <- CommonRouteLogic.checkPermOnCluster(
        organizationId,
        cluster.id,
        who,
        PlatformPermission.KafkaClustersConnect
      )
      gateway <- refineAsGatewayCluster(cluster)
      // Gets the organization's stored certificate and converts it with KafkaServerCaPem.fromCert
      // through mapC, giving the server CA for the client.
      serverCA <- ZIO.serviceWithZIO[CertificateRepository](_.findByOrganizationId(organizationId)).mapC(values.KafkaServerCaPem.fromCert)
      // serviceWith is used rather than serviceWithZIO because makeGatewayRestClient returns the
      // layer value directly and not as an effect.
      layer <- ZIO.serviceWith[KafkaClientFactory](
        _.makeGatewayRestClient(gateway, serverCA)
      )
    } yield layer
  }

  private def refineAsGatewayCluster(
      cluster: io.alrelin.core.domain.cluster.KafkaCluster
  ): ZIO[Any, ErrorInfo, KafkaFlavor.Gateway] =
    // A missing flavor (None) and any non-Gateway flavor both fall to the failure case.
    cluster.kafkaFlavor match {
      case Some(kf: KafkaFlavor.Gateway) => ZIO.succeed(kf)
      case _                             => ZIO.fail(ErrorInfo.BadRequest("This cluster isn't an Gateway cluster."))
    }
}
