/*
 * Wraps the Confluent Cloud REST API so callers can list and create service accounts and list,
 * create and delete API keys for one configured Kafka cluster. Each call builds an sttp request
 * with a Basic authorization header made from the cluster's key and secret and sends it through
 * the shared console backend. JSON responses are decoded into private wire case classes that
 * convert to domain models through toModel. Transport failures become defects via orDie, while
 * HTTP 401, 403 and 429 become typed ConfluentCloudError values and any other failure kills the
 * fiber.
 */
package io.alrelin.devtools.api.confluent.service

import io.circe.derivation.{ConfiguredCodec, Configuration}
import io.alrelin.consoleplus.model.KafkaFlavor
import io.alrelin.devtools.api.confluent.service.ConfluentClusterService.ConfluentCloudError
import io.alrelin.devtools.api.core.model.confluent._
import io.alrelin.devtools.api.core.sttp.ZioConsoleSttpBackend
import sttp.client3.circe._
import sttp.client3.httpclient.zio.HttpClientZioBackend
import sttp.client3.{Response, basicRequest, _}
import sttp.model.Header
import sttp.model.StatusCode._
import zio.{IO, ZIO, ZLayer}

import java.time.Instant
import java.util.Base64

trait ConfluentClusterService {
  def listServiceAccounts(config: KafkaFlavor.Confluent): IO[ConfluentCloudError, Set[ServiceAccount]]

  def createServiceAccounts(config: KafkaFlavor.Confluent, account: CreateServiceAccount): IO[ConfluentCloudError, ServiceAccount]

  def listApiKeys(config: KafkaFlavor.Confluent, id: ResourceId): IO[ConfluentCloudError, Set[ApiKey]]

  def createApiKey(config: KafkaFlavor.Confluent, id: ResourceId, key: CreateApiKey): IO[ConfluentCloudError, ApiKey]

  def deleteApiKey(config: KafkaFlavor.Confluent, id: ResourceId, key: ApiKeyId): IO[ConfluentCloudError, Unit]
}

object ConfluentClusterService {
  /**
   * These three cases are the only typed failures any method returns; every other status or decode
   * failure becomes a defect instead.
   */
  sealed trait ConfluentCloudError

  object ConfluentCloudError {

    /** Invalid credentials */
    object Unauthorized extends ConfluentCloudError

    /** API Key owner doesn't have enough privileges */
    object Forbidden extends ConfluentCloudError

    /** Rate limit exceeded */
    object RateLimitExceeded extends ConfluentCloudError
  }

  /**
   * Loads the API config, then builds a fresh HTTP client; a failure in either step fails the
   * layer with its Throwable.
   */
  def live: ZLayer[Any, Throwable, ConfluentClusterService] =
    ZLayer.fromZIO(
      ConfluentCloudApiConfig.load.zip(HttpClientZioBackend().map(ZioConsoleSttpBackend(_)))
        .map { case (apiConfig, backend) => new ConfluentClusterServiceLive(backend, apiConfig) }
    )

  /**
   * Reuses a backend already in the environment; a config load failure is turned into a defect by
   * orDie, which is why the layer's error type is Nothing.
   */
  def liveWithBackend: ZLayer[ZioConsoleSttpBackend, Nothing, ConfluentClusterService] =
    ZLayer.fromZIO(ZIO.serviceWithZIO[ZioConsoleSttpBackend](backend =>
      ConfluentCloudApiConfig.load.orDie.map(new ConfluentClusterServiceLive(backend, _))
    ))
}

/**
 * Holds no mutable state: every method builds one request from apiConfig.baseUrl plus the per-call
 * config and sends it on the injected backend.
 */
private[service] class ConfluentClusterServiceLive(httpBackend: ZioConsoleSttpBackend, apiConfig: ConfluentCloudApiConfig) extends ConfluentClusterService {
  import ConfluentClusterServiceLive._

  /**
   * Uses the older service_accounts path without an iam/v2 prefix and decodes the apiv1 shape; the
   * users array becomes a Set, so equal entries collapse.
   */
  override def listServiceAccounts(config: KafkaFlavor.Confluent): IO[ConfluentCloudError, Set[ServiceAccount]] =
    basicRequest
      .get(uri"${apiConfig.baseUrl}/service_accounts")
      .header(Header.authorization("Basic", makeBasicToken(config)))
      .response(asJson[apiv1.ListServiceAccounts].mapRight(_.toModel))
      .send(httpBackend.backend)
      // boundary on remote error
      .orDie
      .flatMap(handleConfluentError)

  override def createServiceAccounts(
      config: KafkaFlavor.Confluent,
      account: CreateServiceAccount
  ): IO[ConfluentCloudError, ServiceAccount] =
    // The domain name is unwrapped into display_name; the v2 response is converted by apiv2
    // ServiceAccountElement.toModel.
    basicRequest
      .post(uri"${apiConfig.baseUrl}/iam/v2/service-accounts")
      .header(Header.authorization("Basic", makeBasicToken(config)))
      .body(
        apiv2.`service-account`.CreateServiceAccount(
          display_name = account.name.value,
          description = account.description
        )
      )
      .response(asJson[apiv2.`service-account`.ServiceAccountElement].mapRight(_.toModel))
      .send(httpBackend.backend)
      // boundary on remote error
      .orDie
      .flatMap(handleConfluentError)

  override def listApiKeys(config: KafkaFlavor.Confluent, id: ResourceId): IO[ConfluentCloudError, Set[ApiKey]] =
    basicRequest
      .get(uri"${apiConfig.baseUrl}/iam/v2/api-keys?spec.owner=$id&spec.resource=${config.confluentClusterId}&page_size=99")
      .header(Header.authorization("Basic", makeBasicToken(config)))
      .response(asJson[apiv2.`api-key`.list.ListApiKey].mapRight(_.toModel))
      .send(httpBackend.backend)
      // boundary on remote error
      .orDie
      .flatMap(handleConfluentError)

  override def createApiKey(config: KafkaFlavor.Confluent, id: ResourceId, key: CreateApiKey): IO[ConfluentCloudError, ApiKey] =
    // fromDomain binds the new key's owner to id and its resource to the config's cluster and
    // environment; the secret in the response is carried into the returned ApiKey.
    basicRequest
      .post(uri"${apiConfig.baseUrl}/iam/v2/api-keys")
      .header(Header.authorization("Basic", makeBasicToken(config)))
      .body(apiv2.`api-key`.post.ConfluentCreateApiKey.fromDomain(config, id, key))
      .response(asJson[apiv2.`api-key`.ApiKeyKind].mapRight(_.toModel))
      .send(httpBackend.backend)
      // boundary on remote error
      .orDie
      .flatMap(handleConfluentError)

  override def deleteApiKey(config: KafkaFlavor.Confluent, id: ResourceId, key: ApiKeyId): IO[ConfluentCloudError, Unit] =
    // No response decoding is set here, so the status code alone decides the outcome and
    // handleConfluentError is not used.
    basicRequest
      .delete(uri"${apiConfig.baseUrl}/iam/v2/api-keys/$key")
      .header(Header.authorization("Basic", makeBasicToken(config)))
      .send(httpBackend.backend)
      // boundary on remote error
      .orDie
      .flatMap(resp => {
        // Only 204 counts as success, so any other code, including 200, ends in a failure or a
        // defect.
        resp.code match {
          case NoContent       => ZIO.unit
          case Unauthorized    => ZIO.fail(ConfluentCloudError.Unauthorized)
          case Forbidden       => ZIO.fail(ConfluentCloudError.Forbidden)
          case TooManyRequests => ZIO.fail(ConfluentCloudError.RateLimitExceeded)
          case other           => ZIO.dieMessage(s"Unhandle error coming from Confluent API: Code $other with message ${resp.statusText}")
        }
      })

  /**
   * Joins key and secret with a colon, takes bytes in the platform default charset and
   * Base64-encodes them; key "k" and secret "s" give "k:s", which encodes to "azpz".
   */
  private def makeBasicToken(config: KafkaFlavor.Confluent): String = {
    Base64.getEncoder.encodeToString(s"${config.key}:${config.secret}".getBytes)
  }

  private def handleConfluentError[A](
      resp: Response[Either[ResponseException[String, io.circe.Error], A]]
  ): IO[ConfluentCloudError, A] =
    // With asJson, Left holds either an HTTP error for a non-2xx status or a JSON decode failure;
    // the status is then checked, so a 200 whose body fails to decode matches none of the named
    // codes and dies.
    resp.body match {
      case Right(body) =>
        ZIO.succeed(body)
      case Left(_) =>
        resp.code match {
          case Unauthorized    => ZIO.fail(ConfluentCloudError.Unauthorized)
          case Forbidden       => ZIO.fail(ConfluentCloudError.Forbidden)
          case TooManyRequests => ZIO.fail(ConfluentCloudError.RateLimitExceeded)
          case other           => ZIO.dieMessage(s"Unhandle error coming from Confluent API: Code $other with message ${resp.statusText}.")
        }
    }

}

private[service] object ConfluentClusterServiceLive {
  /**
   * The default configuration keeps member names unchanged in JSON, which is why the wire classes
   * use snake_case fields that mirror the API's keys.
   */
  private given Configuration = Configuration.default

  private[service] object apiv1 {
    final case class ListServiceAccounts(users: Set[ServiceAccountElement]) {
      def toModel: Set[ServiceAccount] = users.map(_.toModel)
    }
    object ListServiceAccounts {
      implicit val circeCodec: io.circe.Codec[ListServiceAccounts] = ConfiguredCodec.derived
    }

    /**
     * Carries both the numeric internal id and the resource id; toModel passes resource_id first
     * and id second to ServiceAccount.
     */
    final case class ServiceAccountElement(
        id: InternalResourceId,
        resource_id: ResourceId,
        service_name: String,
        service_description: String
    ) {
      def toModel: ServiceAccount = ServiceAccount(resource_id, id, service_name, service_description)
    }
    object ServiceAccountElement {
      implicit val circeCodec: io.circe.Codec[ServiceAccountElement] = ConfiguredCodec.derived
    }
  }

  private[service] object apiv2 {
    object `service-account` {
      final case class CreateServiceAccount(display_name: String, description: String)

      object CreateServiceAccount {
        implicit val circeCodec: io.circe.Codec[CreateServiceAccount] = ConfiguredCodec.derived
      }

      final case class ServiceAccountElement(id: ResourceId, display_name: String, description: String) {
        /**
         * The v2 payload has no internal id field, so on this path the model's internal id is
         * always InternalResourceId(0).
         */
        def toModel: ServiceAccount = ServiceAccount(id, InternalResourceId(0), display_name, description)
      }

      object ServiceAccountElement {
        implicit val circeCodec: io.circe.Codec[ServiceAccountElement] = ConfiguredCodec.derived
      }
    }

    object `api-key` {
      /**
       * One shape serves both the list and create responses: the key id, metadata.created_at, and
       * the description and secret from spec.
       */
      final case class ApiKeyKind(id: ApiKeyId, metadata: Metadata, spec: Spec) {
        def toModel: ApiKey = ApiKey(id, spec.description, metadata.created_at, spec.secret)
      }

      object ApiKeyKind {
        implicit val circeCodec: io.circe.Codec[ApiKeyKind] = ConfiguredCodec.derived
      }

      /**
       * created_at is decoded with circe's Instant codec, which reads an ISO-8601 string.
       */
      final case class Metadata(created_at: Instant)

      object Metadata {
        implicit val circeCodec: io.circe.Codec[Metadata] = ConfiguredCodec.derived
      }

      final case class Spec(description: String, secret: String)

      object Spec {
        implicit val circeCodec: io.circe.Codec[Spec] = ConfiguredCodec.derived
      }

      object list {
        /**
         * The keys sit in a data array; converting to a Set drops equal entries.
         */
        final case class ListApiKey(data: Set[ApiKeyKind]) {
          def toModel: Set[ApiKey] = data.map(_.toModel)
        }

        object ListApiKey {
          implicit val circeCodec: io.circe.Codec[ListApiKey] = ConfiguredCodec.derived
        }
      }

      object post {

        /**
         * Inside post, Spec names the request-side Spec declared below, not the response Spec in
         * the enclosing object, so fromDomain builds the nested owner and resource structure.
         */
        final case class ConfluentCreateApiKey(spec: Spec)
        object ConfluentCreateApiKey {
          implicit val circeCodec: io.circe.Codec[ConfluentCreateApiKey] = ConfiguredCodec.derived

          def fromDomain(config: KafkaFlavor.Confluent, id: ResourceId, key: CreateApiKey): ConfluentCreateApiKey =
            ConfluentCreateApiKey(
              Spec(
                display_name = key.name,
                description = key.description,
                owner = Owner(id = id),
                resource = Resource(id = config.confluentClusterId, environment = config.confluentEnvironmentId)
              )
            )
        }

        final case class Spec(display_name: String, description: String, owner: Owner, resource: Resource)

        object Spec {
          implicit val circeCodec: io.circe.Codec[Spec] = ConfiguredCodec.derived
        }

        final case class Owner(id: String)

        object Owner {
          implicit val circeCodec: io.circe.Codec[Owner] = ConfiguredCodec.derived
        }

        final case class Resource(id: String, environment: String)

        object Resource {
          implicit val circeCodec: io.circe.Codec[Resource] = ConfiguredCodec.derived
        }
      }
    }
  }
}
