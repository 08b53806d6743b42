/*
 * A ZIO client for one Kafka service's REST API that lists, creates and deletes service users and
 * brings topic and Schema Registry ACLs into line with a desired list. Each request is built with
 * sttp against apiConfig.baseUrl, with an "aivenv1" authorization header carrying the token from
 * the per-call config, and sent through the wrapped backend. The user and listing calls turn
 * transport failures into defects with orDie, then pass the response to handleResponse or
 * handleStatus, which map HTTP statuses to AivenApiError. ACL sync reads the current ACLs, then
 * issues create, replace and delete calls one at a time, topics before Schema Registry. The circe
 * codecs in the companion object define the JSON shapes.
 */
package io.alrelin.devtools.api.aiven.service

import io.circe.Codec
import io.alrelin.consoleplus.model.KafkaFlavor
import io.alrelin.devtools.api.aiven.service.AivenRestClientService.AivenApiError
import io.alrelin.devtools.api.aiven.service.AivenRestClientServiceLive.{
  AivenAclCreatePayload,
  AivenAclsPayload,
  AivenSRAclCreatePayload,
  AivenServicePayload,
  AivenServiceUserCreatePayload,
  AivenServiceUserCreateResponsePayload
}
import io.alrelin.devtools.api.common.types.aiven.{AivenSAUsername, AivenSAUsernamePattern}
import io.alrelin.devtools.api.core.model.aiven.{AivenAcl, AivenSchemaRegistryAcl, AivenServiceAccount, AivenServiceAccountDetail}
import io.alrelin.devtools.api.core.sttp.ZioConsoleSttpBackend
import sttp.client3.*
import sttp.client3.circe.*
import sttp.client3.httpclient.zio.HttpClientZioBackend
import sttp.model.{Header, MediaType, StatusCode}
import zio.{Cause, IO, Task, ZIO, ZLayer}

/**
 * Every operation takes the target project, service and token from the KafkaFlavor.Aiven argument,
 * so one instance can serve several services. Failures the caller is expected to handle are typed
 * as AivenApiError.
 */
trait AivenRestClientService {
  def listServiceAccounts(config: KafkaFlavor.Aiven): IO[AivenApiError, Set[AivenServiceAccount]];
  def deleteServiceAccounts(config: KafkaFlavor.Aiven, aivenSAUsername: AivenSAUsername): IO[AivenApiError, Unit];
  def createServiceAccount(config: KafkaFlavor.Aiven, serviceUserCreatePayload: AivenServiceUserCreatePayload): IO[AivenApiError, AivenServiceAccountDetail];

  def listAcls(config: KafkaFlavor.Aiven, aivenSAUsernamePattern: AivenSAUsernamePattern): IO[AivenApiError, Set[AivenAcl]];

  def listSchemaRegistryAcls(config: KafkaFlavor.Aiven, aivenSAUsernamePattern: AivenSAUsernamePattern): IO[AivenApiError, Set[AivenSchemaRegistryAcl]]

  def createOrUpdateAcls(config: KafkaFlavor.Aiven, aivenSAUsernamePattern: AivenSAUsernamePattern, acls: List[AivenAclCreatePayload], srAcls: List[AivenSRAclCreatePayload]): IO[AivenApiError, Unit]
}

object AivenRestClientService {
  /**
   * Loads AivenApiConfig and builds an HttpClient-based sttp backend wrapped in
   * ZioConsoleSttpBackend. A failure in either step fails layer construction with a Throwable.
   */
  def live: ZLayer[Any, Throwable, AivenRestClientService] =
    ZLayer.fromZIO(
      AivenApiConfig.load.zip(HttpClientZioBackend().map(ZioConsoleSttpBackend(_)))
        .map { case (apiConfig, consoleBackend) => AivenRestClientServiceLive(consoleBackend, apiConfig) }
    )

  /**
   * Reuses a backend already in the environment. A config load failure becomes a defect through
   * orDie, which is why the layer's error type is Nothing.
   */
  def liveWithBackend: ZLayer[ZioConsoleSttpBackend, Nothing, AivenRestClientService] =
    ZLayer.fromZIO(ZIO.serviceWithZIO[ZioConsoleSttpBackend](consoleBackend => AivenApiConfig.load.orDie.map(AivenRestClientServiceLive(consoleBackend, _))))

  /**
   * statusError maps 401, 403, 404 and 409 to the singleton cases. Other statuses, JSON decode
   * errors and any failure inside createOrUpdateAcls become Unexpected.
   */
  sealed trait AivenApiError

  object AivenApiError {
    object Unauthorized extends AivenApiError

    object Forbidden extends AivenApiError

    object NotFound extends AivenApiError

    object AlreadyExist extends AivenApiError

    /**
     * createOrUpdateAcls fails with an Unexpected that has an empty message, so no detail of the
     * underlying failure reaches the caller.
     */
    final case class Unexpected(message: String) extends AivenApiError

  }
}

/**
 * Holds no mutable state: the backend and base URL are shared by every call, and the credentials
 * arrive with each call.
 */
class AivenRestClientServiceLive(httpBackend: ZioConsoleSttpBackend, apiConfig: AivenApiConfig) extends AivenRestClientService {
  /**
   * GETs the service document and returns its users' names. Turning the list into a Set collapses
   * repeated usernames.
   */
  override def listServiceAccounts(config: KafkaFlavor.Aiven): IO[AivenApiError, Set[AivenServiceAccount]] =
    basicRequest
      .get(uri"${apiConfig.baseUrl}/v1/project/${config.project}/service/${config.serviceName}")
      .header(Header.authorization("aivenv1", config.apiToken))
      .response(asJson[AivenServicePayload])
      .send(httpBackend.backend)
      .orDie
      .flatMap(handleResponse)
      .map(_.toModel)

  /**
   * Only 200 Ok counts as success here; any other status, including other 2xx codes, goes to
   * statusError. If the status is 200 but the body cannot be decoded, the decode error is logged
   * with its cause. The call then fails with Unexpected, whose message ends with the message of
   * the error's cause.
   */
  private def handleResponse[A](resp: Response[Either[ResponseException[String, io.circe.Error], A]]): ZIO[Any, AivenApiError, A] =
    resp.code match {
      case StatusCode.Ok => resp.body match {
        case Right(body) => ZIO.succeed(body)
        case Left(error) => {
          val msg = "Error while deserializing Aiven json response"
          ZIO.logErrorCause(msg, Cause.fail(error)) *> ZIO.fail(AivenApiError.Unexpected(s"$msg ${error.getCause.getMessage}"))
        }
      }
      case _ => statusError(resp)
    }

  /** The error of a status that is not a success. */
  private def statusError(resp: Response[?]): IO[AivenApiError, Nothing] =
    resp.code match {
      case StatusCode.Unauthorized => ZIO.fail(AivenApiError.Unauthorized)
      case StatusCode.Forbidden => ZIO.fail(AivenApiError.Forbidden)
      case StatusCode.NotFound => ZIO.fail(AivenApiError.NotFound)
      case StatusCode.Conflict => ZIO.fail(AivenApiError.AlreadyExist)
      // Any other status is logged and returned as Unexpected with the response's status text
      // appended. For example, a 500 yields the text "Unexpected error while handling Aiven API:"
      // followed by the server's status text.
      case _ => {
        val msg = s"Unexpected error while handling Aiven API: ${resp.statusText}"
        ZIO.logError(msg) *> ZIO.fail(AivenApiError.Unexpected(msg))
      }
    }

  /**
   * Fetches every ACL of the service, then keeps only entries whose username is equal to the given
   * pattern value. The check is plain equality, not wildcard matching.
   */
  override def listAcls(config: KafkaFlavor.Aiven, aivenSAUsernamePattern: AivenSAUsernamePattern): IO[AivenApiError, Set[AivenAcl]] =
    basicRequest
      .get(uri"${apiConfig.baseUrl}/v1/project/${config.project}/service/${config.serviceName}/acl")
      .header(Header.authorization("aivenv1", config.apiToken))
      .response(asJson[AivenAclsPayload])
      .send(httpBackend.backend)
      .orDie
      .flatMap(handleResponse)
      .map(_.filter(aivenSAUsernamePattern).toModel)

  /**
   * Any 2xx status completes as success here. Other statuses are mapped to AivenApiError, and
   * transport failures surface as defects.
   */
  override def deleteServiceAccounts(config: KafkaFlavor.Aiven, aivenSAUsername: AivenSAUsername): IO[AivenApiError, Unit] =
    // The sttp uri interpolator encodes the username as a single path segment. The response body
    // is discarded, so only the status matters.
    basicRequest
      .delete(uri"${apiConfig.baseUrl}/v1/project/${config.project}/service/${config.serviceName}/user/${aivenSAUsername}")
      .header(Header.authorization("aivenv1", config.apiToken))
      .response(ignore)
      .send(httpBackend.backend)
      .orDie
      .flatMap(handleStatus)

  /**
   * Used by deleteServiceAccounts. It accepts any 2xx status, unlike handleResponse, which accepts
   * only 200.
   */
  private def handleStatus(resp: Response[Unit]): IO[AivenApiError, Unit] =
    if (resp.code.isSuccess) ZIO.unit else statusError(resp)

  /**
   * Throwable-based counterpart of handleStatus, used by the ACL helpers. Its message carries the
   * numeric code and the status text; createOrUpdateAcls later replaces it with an Unexpected.
   */
  private def ensureSuccess(resp: Response[Unit]): Task[Response[Unit]] =
    if (resp.code.isSuccess) ZIO.succeed(resp)
    else ZIO.fail(new RuntimeException(s"Aiven API request failed: ${resp.code} ${resp.statusText}"))

  /**
   * The payload's circe codec writes the body as a JSON object with a username field. The reply is
   * decoded as AivenServiceUserCreateResponsePayload and reduced to the account detail.
   */
  override def createServiceAccount(config: KafkaFlavor.Aiven, serviceUserCreatePayload: AivenServiceUserCreatePayload): IO[AivenApiError, AivenServiceAccountDetail] =
    basicRequest
      .post(uri"${apiConfig.baseUrl}/v1/project/${config.project}/service/${config.serviceName}/user")
      .header(Header.authorization("aivenv1", config.apiToken))
      .body(serviceUserCreatePayload)
      .response(asJson[AivenServiceUserCreateResponsePayload])
      .send(httpBackend.backend)
      .orDie
      .flatMap(handleResponse)
      .map(_.toModel)

  /**
   * Same flow as listAcls, against the Schema Registry ACL endpoint, with the same equality filter
   * on username.
   */
  override def listSchemaRegistryAcls(config: KafkaFlavor.Aiven, aivenSAUsernamePattern: AivenSAUsernamePattern): IO[AivenApiError, Set[AivenSchemaRegistryAcl]] =
    basicRequest
      .get(uri"${apiConfig.baseUrl}/v1/project/${config.project}/service/${config.serviceName}/kafka/schema-registry/acl")
      .header(Header.authorization("aivenv1", config.apiToken))
      .response(asJson[AivenServiceUserCreateResponsePayload.AivenSchemaRegistryAclsPayload])
      .send(httpBackend.backend)
      .orDie
      .flatMap(handleResponse)
      .map(_.filter(aivenSAUsernamePattern).toModel)

  /**
   * Topic ACLs are fully reconciled before Schema Registry ACLs. A failure in the topic step skips
   * the subject step. Nothing is rolled back, so requests already sent stay applied.
   */
  override def createOrUpdateAcls(config: KafkaFlavor.Aiven, aivenSAUsernamePattern: AivenSAUsernamePattern, acls: List[AivenAclCreatePayload], srAcls: List[AivenSRAclCreatePayload]): IO[AivenApiError, Unit] =
    for {
      _ <- createOrUpdateTopicAcls(config, aivenSAUsernamePattern, acls).orElseFail(AivenApiError.Unexpected(""))
      _ <- createOrUpdateSubjectAcls(config, aivenSAUsernamePattern, srAcls).orElseFail(AivenApiError.Unexpected(""))
    } yield ()

  /**
   * ACLs are matched by the (topic, username) pair; permission only decides whether a match needs
   * replacing. Example: desired (t1,u,read) and (t2,u,write), existing (t1,u,write,id a) and
   * (t3,u,read,id b). This creates t2, replaces t1 by deleting a and then posting read, and
   * deletes b.
   */
  private def createOrUpdateTopicAcls(config: KafkaFlavor.Aiven, aivenSAUsernamePattern: AivenSAUsernamePattern, acls: List[AivenAclCreatePayload]) = {
    // Desired entries with no existing ACL on the same topic and username.
    def extractAclsToCreate(existingAcls: Set[AivenAcl]): List[AivenAclCreatePayload] =
      acls.filterNot(acl => existingAcls.exists(existing => existing.topic == acl.topic && existing.username == acl.username))

    // Desired entries that match an existing ACL by key but carry a different permission.
    def extractAclsToUpdate(existingAcls: Set[AivenAcl]): List[AivenAclCreatePayload] =
      acls.filter(acl => existingAcls.exists(existing => existing.topic == acl.topic && existing.username == acl.username && existing.permission != acl.permission))

    // Existing ACLs whose key appears nowhere in the desired list. existingAcls was already
    // filtered by username, so only ACLs for that name can be removed.
    def extractAclsToDelete(existingAcls: Set[AivenAcl]): Set[AivenAcl] =
      existingAcls.filterNot(existing => acls.exists(acl => existing.topic == acl.topic && existing.username == acl.username))

    // Takes the first match by key. If several existing ACLs share that key, only one id is
    // replaced.
    def findAclId(existingAcls: Set[AivenAcl], acl: AivenAclCreatePayload): Option[String] =
      existingAcls.find(existing => existing.topic == acl.topic && existing.username == acl.username).map(_.id)

    for {
      existingAcls <- listAcls(config, aivenSAUsernamePattern)
      aclsToCreate = extractAclsToCreate(existingAcls)
      aclsToUpdate = extractAclsToUpdate(existingAcls)
      aclsToDelete = extractAclsToDelete(existingAcls)
      // Creates run first, then replacements, then deletions, each sequentially. An ACL already
      // matched by key is never in the create list.
      _ <- ZIO.foreachDiscard(aclsToCreate)(acl => createAcl(config, acl))
      // extractAclsToUpdate keeps only entries that have a key match, so the None branch is not
      // expected to be taken. Each replacement deletes before it creates, so between the two calls
      // the user has no ACL on that topic.
      _ <- ZIO.foreachDiscard(aclsToUpdate)(acl =>
        ZIO.fromOption(findAclId(existingAcls, acl))
          .orElseFail(AivenApiError.Unexpected(s"Unexpected absence of ${acl} in ${existingAcls}"))
          .flatMap(aclId => deleteAcl(config, aclId) *> createAcl(config, acl))
      )
      // Removes ACLs by the id returned from the listing.
      _ <- ZIO.foreachDiscard(aclsToDelete)(acl => deleteAcl(config, acl.id))
    } yield ()
  }

  /**
   * The same reconciliation as createOrUpdateTopicAcls, keyed by (resource, username) against the
   * Schema Registry ACL endpoints.
   */
  private def createOrUpdateSubjectAcls(config: KafkaFlavor.Aiven, aivenSAUsernamePattern: AivenSAUsernamePattern, srAcls: List[AivenSRAclCreatePayload]) = {
    def extractSRAclsToCreate(existingSRAcls: Set[AivenSchemaRegistryAcl]): List[AivenSRAclCreatePayload] =
      srAcls.filterNot(srAcl => existingSRAcls.exists(existing => existing.resource == srAcl.resource && existing.username == srAcl.username))
    def extractSRAclsToUpdate(existingSRAcls: Set[AivenSchemaRegistryAcl]): List[AivenSRAclCreatePayload] =
      srAcls.filter(srAcl => existingSRAcls.exists(existing => existing.resource == srAcl.resource && existing.username == srAcl.username && existing.permission != srAcl.permission))

    def extractSRAclsToDelete(existingSRAcls: Set[AivenSchemaRegistryAcl]): Set[AivenSchemaRegistryAcl] =
      existingSRAcls.filterNot(existing => srAcls.exists(srAcl => existing.resource == srAcl.resource && existing.username == srAcl.username))

    def findSRAclId(existingSRAcls: Set[AivenSchemaRegistryAcl], srAcl: AivenSRAclCreatePayload): Option[String] =
      existingSRAcls.find(existing => existing.resource == srAcl.resource && existing.username == srAcl.username).map(_.id)

    for {
      existingSRAcls <- listSchemaRegistryAcls(config, aivenSAUsernamePattern)
      srAclsToCreate = extractSRAclsToCreate(existingSRAcls)
      srAclsToUpdate = extractSRAclsToUpdate(existingSRAcls)
      srAclsToDelete = extractSRAclsToDelete(existingSRAcls)
      // Creates, then delete-and-recreate replacements, then deletions, in the same order as for
      // topics.
      _ <- ZIO.foreachDiscard(srAclsToCreate)(srAcl => createSRAcl(config, srAcl))
      _ <- ZIO.foreachDiscard(srAclsToUpdate)(srAcl =>
        ZIO.fromOption(findSRAclId(existingSRAcls, srAcl))
          .orElseFail(AivenApiError.Unexpected(s"Unexpected absence of ${srAcl} in ${existingSRAcls}"))
          .flatMap(aclId => deleteSRAcl(config, aclId) *> createSRAcl(config, srAcl))
      )
      _ <- ZIO.foreachDiscard(srAclsToDelete)(acl => deleteSRAcl(config, acl.id))
    } yield ()
  }

  /**
   * Unlike the public calls there is no orDie, so a transport error stays a failure and reaches
   * createOrUpdateAcls's orElseFail. The JSON content type is set explicitly alongside the
   * circe-encoded body.
   */
  private def createAcl(config: KafkaFlavor.Aiven, acl: AivenAclCreatePayload): Task[Response[Unit]] =
    basicRequest
      .post(uri"${apiConfig.baseUrl}/v1/project/${config.project}/service/${config.serviceName}/acl")
      .header(Header.authorization("aivenv1", config.apiToken))
      .header(Header.contentType(MediaType.ApplicationJson))
      .body(acl)
      .response(ignore)
      .send(httpBackend.backend)
      .flatMap(ensureSuccess)

  /**
   * A non-2xx status fails with a Throwable, just as transport errors do.
   */
  private def createSRAcl(config: KafkaFlavor.Aiven, schemaRegistryAcl: AivenSRAclCreatePayload): ZIO[Any, Throwable, Response[Unit]] =
    basicRequest
      .post(uri"${apiConfig.baseUrl}/v1/project/${config.project}/service/${config.serviceName}/kafka/schema-registry/acl")
      .header(Header.authorization("aivenv1", config.apiToken))
      .header(Header.contentType(MediaType.ApplicationJson))
      .body(schemaRegistryAcl)
      .response(ignore)
      .send(httpBackend.backend)
      .flatMap(ensureSuccess)

  /**
   * The ACL id from listAcls becomes the last path segment, and any 2xx status counts as success.
   */
  private def deleteAcl(config: KafkaFlavor.Aiven, aclId: String): ZIO[Any, Throwable, Response[Unit]] =
    basicRequest
      .delete(uri"${apiConfig.baseUrl}/v1/project/${config.project}/service/${config.serviceName}/acl/${aclId}")
      .header(Header.authorization("aivenv1", config.apiToken))
      .response(ignore)
      .send(httpBackend.backend)
      .flatMap(ensureSuccess)

  /**
   * Schema Registry counterpart of deleteAcl, failing with a Throwable on any non-2xx status.
   */
  private def deleteSRAcl(config: KafkaFlavor.Aiven, schemaRegistryAclId: String): ZIO[Any, Throwable, Response[Unit]] =
    basicRequest
      .delete(uri"${apiConfig.baseUrl}/v1/project/${config.project}/service/${config.serviceName}/kafka/schema-registry/acl/${schemaRegistryAclId}")
      .header(Header.authorization("aivenv1", config.apiToken))
      .response(ignore)
      .send(httpBackend.backend)
      .flatMap(ensureSuccess)
}

/**
 * Wire formats for the API. The derived codecs use field names unchanged as JSON keys, which is
 * why some fields are snake_case.
 */
object AivenRestClientServiceLive {
  final case class Acl(id: String, permission: String, topic: String, username: String)
  object Acl {
    implicit val circeCodec: Codec[Acl] = Codec.AsObject.derived[Acl]
  }

  final case class SchemaRegistryAcl(id: String, permission: String, resource: String, username: String)
  object SchemaRegistryAcl {
    implicit val circeCodec: Codec[SchemaRegistryAcl] = Codec.AsObject.derived[SchemaRegistryAcl]
  }

  /**
   * The derived decoder requires all four string fields. If a user entry lacks any of them,
   * decoding fails and listServiceAccounts returns Unexpected, even though only username is used.
   */
  final case class User(username: String, access_cert: String, access_cert_not_valid_after_time: String, access_key: String)
  object User {
    implicit val circeCodec: Codec[User] = Codec.AsObject.derived[User]
  }

  final case class Service(service_name: String, service_type: String, create_time: String, users: List[User])
  object Service {
    implicit val circeCodec: Codec[Service] = Codec.AsObject.derived[Service]
  }

  final case class AivenServicePayload(service: Service) {
    def toModel: Set[AivenServiceAccount] = {
      // Each name goes through AivenSAUsername.unsafe, and toSet drops duplicates.
      service.users.map(u => AivenServiceAccount(AivenSAUsername.unsafe(u.username))).toSet
    }
  }
  object AivenServicePayload {
    implicit val circeCodec: Codec[AivenServicePayload] = Codec.AsObject.derived[AivenServicePayload]
  }

  /**
   * Decodes a JSON object whose "acl" key holds an array. Identical entries collapse in the Set.
   */
  final case class AivenAclsPayload(acl: Set[Acl]) {
    def filter(aivenSAUsernamePattern: AivenSAUsernamePattern): AivenAclsPayload =
      copy(acl = acl.filter(_.username == aivenSAUsernamePattern))

    def toModel: Set[AivenAcl] =
      acl.map(a => AivenAcl(
        id = a.id,
        permission = a.permission,
        topic = a.topic,
        username = a.username,
      ))
  }
  object AivenAclsPayload {
    implicit val circeCodec: Codec[AivenAclsPayload] = Codec.AsObject.derived[AivenAclsPayload]
  }

  /**
   * Sent as the body of the create-user POST.
   */
  final case class AivenServiceUserCreatePayload(username: String)
  object AivenServiceUserCreatePayload {
    implicit val circeCodec: Codec[AivenServiceUserCreatePayload] = Codec.AsObject.derived[AivenServiceUserCreatePayload]
  }

  /**
   * Holds the codec for the response case class below and nests the Schema Registry listing
   * payload.
   */
  object AivenServiceUserCreateResponsePayload {
    implicit val circeCodec: Codec[AivenServiceUserCreateResponsePayload] = Codec.AsObject.derived[AivenServiceUserCreateResponsePayload]

    /**
     * Mirrors AivenAclsPayload for Schema Registry entries, which carry a resource instead of a
     * topic.
     */
    final case class AivenSchemaRegistryAclsPayload(acl: Set[SchemaRegistryAcl]) {
      def filter(aivenSAUsernamePattern: AivenSAUsernamePattern): AivenSchemaRegistryAclsPayload =
        copy(acl = acl.filter(_.username == aivenSAUsernamePattern))

      def toModel: Set[AivenSchemaRegistryAcl] =
        acl.map(a => AivenSchemaRegistryAcl(
          id = a.id,
          permission = a.permission,
          resource = a.resource,
          username = a.username,
        ))
    }
    object AivenSchemaRegistryAclsPayload {
      implicit val circeCodec: Codec[AivenSchemaRegistryAclsPayload] = Codec.AsObject.derived[AivenSchemaRegistryAclsPayload]
    }
  }
  /**
   * The user field is decoded straight into AivenServiceAccountDetail. toModel builds a new detail
   * from five of its fields.
   */
  final case class AivenServiceUserCreateResponsePayload(message: String, user: AivenServiceAccountDetail) {
    def toModel: AivenServiceAccountDetail =
      AivenServiceAccountDetail(
        access_cert = user.access_cert,
        access_key = user.access_key,
        password = user.password,
        `type` = user.`type`,
        username = user.username,
      )
  }

  /**
   * Sent as the POST body when creating a topic ACL, and compared with existing ACLs by topic and
   * username.
   */
  final case class AivenAclCreatePayload(permission: String, topic: String, username: String)
  object AivenAclCreatePayload {
    implicit val circeCodec: Codec[AivenAclCreatePayload] = Codec.AsObject.derived[AivenAclCreatePayload]
  }

  /**
   * Sent as the POST body when creating a Schema Registry ACL, and compared with existing ones by
   * resource and username.
   */
  final case class AivenSRAclCreatePayload(permission: String, resource: String, username: String)
  object AivenSRAclCreatePayload {
    implicit val circeCodec: Codec[AivenSRAclCreatePayload] = Codec.AsObject.derived[AivenSRAclCreatePayload]
  }
}
