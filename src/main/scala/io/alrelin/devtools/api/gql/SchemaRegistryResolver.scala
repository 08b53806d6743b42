/*
 * Builds the Caliban root resolver for the schema registry GraphQL API, covering Confluent-like
 * and Glue registries. Raw GraphQL argument types are first parsed into the sealed
 * ValidIsSchemaRegistryReachableArgs, which turns a shape with several optional fields into
 * exactly one registry kind with exactly one security strategy. Each query and mutation field
 * wraps a service call in Utils.SecureRequest, which supplies the calling user whose organization
 * id and email scope every lookup. Service failures are turned into GraphQL error info with
 * errorInfo, and argument mistakes become BadRequest errors before any service is called.
 */
package io.alrelin.devtools.api.gql

import caliban.schema.Annotations.GQLDescription
import caliban.schema.ArgBuilder.auto._
import caliban.schema.Schema.auto._
import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.core.domain.cluster.AmazonSecurity.{Credentials, FromContext, FromRole, IAMAnywhere}
import io.alrelin.core.domain.cluster.{AmazonSecurity, ConfluentLikeSchemaRegistrySecurity, SchemaRegistry}
import io.alrelin.core.domain.cluster.SchemaRegistry.ConfluentLike.{SchemaRegistryProperties, SchemaRegistryUrl}
import io.alrelin.core.domain.cluster.SchemaRegistryWithId.SchemaRegistryId
import io.alrelin.core.domain.clusters.values.{AmazonRegion, RegistryName}
import io.alrelin.devtools.api.Server.SecureRequest
import io.alrelin.devtools.api.core.service.SchemaRegistryService
import io.alrelin.devtools.api.gql.SchemaRegistryResolver.ValidIsSchemaRegistryReachableArgs.ConfluentLike
import io.alrelin.devtools.api.gql.SchemaRegistryResolver.ValidIsSchemaRegistryReachableArgs.Glue
import io.alrelin.devtools.api.gql.clusters.BasicAuth
import io.alrelin.devtools.api.gql.clusters.BearerToken
import io.alrelin.devtools.api.gql.clusters.SSLAuth
import io.alrelin.devtools.api.gql.schemaregistry.ConfluentLikeSchemaRegistryMutations
import io.alrelin.devtools.api.gql.schemaregistry.ConfluentLikeSchemaRegistryQueries
import io.alrelin.devtools.api.gql.schemaregistry.GlueSchemaRegistryMutations
import io.alrelin.devtools.api.gql.schemaregistry.GlueSchemaRegistryQueries
import io.alrelin.devtools.api.types.Seconds
import caliban.RootResolver
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.clusters.values.KafkaServerCaPem
import io.alrelin.core.service.platform.PlatformPermissionService
import io.alrelin.core.service.platform.Resource.Subject
import io.alrelin.devtools.api.Utils
import io.alrelin.devtools.api.common.LanguageExtensions.mapC
import io.alrelin.devtools.api.common.model.ConfluentSchemaRegistryConnectionParams
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.given
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName
import io.alrelin.devtools.api.core.model.SchemaRegistryWithId.SchemaFormat
import io.alrelin.devtools.api.core.model.schemaregistry.GlueCompatibilityCheckpoint
import io.alrelin.devtools.api.core.service.{ConfluentLikeSchemaRegistryListService, ConfluentLikeSchemaRegistryService, GlueSchemaRegistryService}
import io.alrelin.devtools.api.core.service.SchemaRegistryService.IsReachableOptions
import io.alrelin.devtools.api.gql.ErrorInfo.{BadRequest, ZIOErrInfoOpts}
import io.alrelin.devtools.api.gql.schemaregistry.{ConfluentLikeSchemaRegistryDto, CreateConfluentLikeSchemaAnswer, CreateGlueSchemaAnswer, GlueSchemaRegistryDto}
import io.alrelin.devtools.api.gql.schemaregistry.UpdateGlueCompatibilityArgs.InvalidUpdateGlueCompatibilityArgs
import io.alrelin.devtools.api.gql.subjects.{ConfluentSchemaDto, GlueSchemaDto, SchemaDefinitionDto, SubjectDto}
import io.alrelin.libs.primitives.prelude.types.NonEmptyString
import zio.{ZIO, durationInt}
import zio.prelude.BicovariantOps

object SchemaRegistryResolver {

  /**
   * Validated form of the reachability arguments: exactly one registry kind, with its security
   * already chosen and its defaults already applied.
   */
  sealed trait ValidIsSchemaRegistryReachableArgs { self =>
    /**
     * Maps each case field for field onto the domain SchemaRegistry variant of the same name.
     */
    def toSchemaRegistry: SchemaRegistry = self match {
      case ConfluentLike(url, security, properties, ignoreUntrustedCertificate) =>
        SchemaRegistry.ConfluentLike(url, security, properties, ignoreUntrustedCertificate)
      case Glue(registryName, region, security) => SchemaRegistry.Glue(registryName, region, security)
    }
    /**
     * Used by reachabilityCheck, which passes the caller's organization certificates; each case
     * maps onto the domain SchemaRegistry variant of the same name.
     */
    def toSchemaRegistryWithCertificates(certificates: List[io.alrelin.admin.domain.models.Certificate])
        : SchemaRegistry =
      self match {
        case ConfluentLike(url, security, properties, ignoreUntrustedCertificate) =>
          SchemaRegistry.ConfluentLike(url, security, properties, ignoreUntrustedCertificate)
        case Glue(registryName, region, security) => SchemaRegistry.Glue(registryName, region, security)
      }
  }
  object ValidIsSchemaRegistryReachableArgs {
    /**
     * Here ignoreUntrustedCertificate is a plain Boolean because the parser has already replaced a
     * missing value with false.
     */
    final case class ConfluentLike(
        url: SchemaRegistryUrl,
        security: ConfluentLikeSchemaRegistrySecurity,
        properties: Option[SchemaRegistryProperties],
        ignoreUntrustedCertificate: Boolean
    ) extends ValidIsSchemaRegistryReachableArgs
    /**
     * Holds a single AmazonSecurity, chosen by the parser from the four optional strategies of the
     * raw Glue arguments.
     */
    final case class Glue(registryName: Option[RegistryName], region: AmazonRegion, security: AmazonSecurity)
        extends ValidIsSchemaRegistryReachableArgs
  }
  /**
   * Arguments for checking a registry that is already stored, looked up by id rather than
   * described inline.
   */
  final case class IsSchemaRegistryReachableByIdArgs(schemaRegistryId: SchemaRegistryId)
  object IsSchemaRegistryReachableByIdArgs {
    /**
     * Derived with Caliban's gen and made implicit so the GraphQL layer can build this argument
     * type from a request.
     */
    implicit lazy val schema: Schema[Any, IsSchemaRegistryReachableByIdArgs] =
      Schema.gen[Any, IsSchemaRegistryReachableByIdArgs]
    implicit lazy val argBuilder: ArgBuilder[IsSchemaRegistryReachableByIdArgs] =
      ArgBuilder.gen[IsSchemaRegistryReachableByIdArgs]
  }

  /**
   * Raw input of the two inline reachability queries; exactly one of confluent and glue must be
   * set. A missing timeout falls back to 5 seconds in reachabilityCheck.
   */
  final case class IsSchemaRegistryReachableArgs(
      confluent: Option[IsConfluentLikeSchemaRegistryReachableQueryArgs],
      glue: Option[IsGlueSchemaRegistryReachableQueryArgs],
      @GQLDescription(
        "timeout value, in seconds, used in the Schema Registry call. Default value: 5 seconds"
      ) timeout: Option[Seconds]
  )
  object IsSchemaRegistryReachableArgs {
    implicit lazy val schema: Schema[Any, IsSchemaRegistryReachableArgs] =
      Schema.gen[Any, IsSchemaRegistryReachableArgs]
    implicit lazy val argBuilder: ArgBuilder[IsSchemaRegistryReachableArgs] =
      ArgBuilder.gen[IsSchemaRegistryReachableArgs]

    /**
     * Dispatches to the parser of whichever side is set and rewraps its error in this object's
     * ParsingError, keeping the message. For example, confluent and glue both set, or both unset,
     * give Left with the "not both" message.
     */
    def parse(args: IsSchemaRegistryReachableArgs): Either[ParsingError, ValidIsSchemaRegistryReachableArgs] = {
      (args.confluent, args.glue) match {
        case (Some(confluent), None) =>
          IsConfluentLikeSchemaRegistryReachableQueryArgs.parse(confluent).leftMap(error => ParsingError(error.message))
        case (None, Some(glue)) =>
          IsGlueSchemaRegistryReachableQueryArgs.parse(glue).leftMap(error => ParsingError(error.message))
        case _ => Left(ParsingError("Args must be Confluent or Glue, but not both"))
      }
    }
    /**
     * Extends RuntimeException so that reachabilityCheck can attach it as the cause of the
     * BadRequest it builds.
     */
    final case class ParsingError(message: String) extends RuntimeException(message)
  }

  /**
   * Raw Confluent-like input; at most one of basicAuth, bearerToken and sslAuth may be set, and
   * none means no security.
   */
  final case class IsConfluentLikeSchemaRegistryReachableQueryArgs(
      url: SchemaRegistryUrl,
      basicAuth: Option[BasicAuth],
      bearerToken: Option[BearerToken],
      sslAuth: Option[SSLAuth],
      properties: Option[String],
      ignoreUntrustedCertificate: Option[Boolean]
  )

  object IsConfluentLikeSchemaRegistryReachableQueryArgs {
    implicit lazy val schema: Schema[Any, IsConfluentLikeSchemaRegistryReachableQueryArgs] =
      Schema.gen[Any, IsConfluentLikeSchemaRegistryReachableQueryArgs]
    implicit lazy val argBuilder: ArgBuilder[IsConfluentLikeSchemaRegistryReachableQueryArgs] =
      ArgBuilder.gen[IsConfluentLikeSchemaRegistryReachableQueryArgs]

    def parse(args: IsConfluentLikeSchemaRegistryReachableQueryArgs)
        : Either[ParsingError, ValidIsSchemaRegistryReachableArgs.ConfluentLike] = {

      // Wraps the raw properties string as SchemaRegistryProperties without checking it, so None
      // stays None.
      def withParsedProperties[A](properties: Option[String], f: Option[SchemaRegistryProperties] => A): A =
        f(properties.map(property => SchemaRegistryProperties(property)))

      (args.basicAuth, args.bearerToken, args.sslAuth) match {
        // Only basicAuth is set, so the registry uses BasicAuth with the given username and
        // password.
        case (Some(BasicAuth(username, password)), None, None) =>
          Right(
            withParsedProperties(
              args.properties,
              properties =>
                ValidIsSchemaRegistryReachableArgs.ConfluentLike(
                  args.url,
                  ConfluentLikeSchemaRegistrySecurity.BasicAuth(username, password),
                  properties,
                  args.ignoreUntrustedCertificate.getOrElse(false)
                )
            )
          )
        // Only bearerToken is set, so the registry uses BearerToken security.
        case (None, Some(BearerToken(token)), None) =>
          Right(
            withParsedProperties(
              args.properties,
              properties =>
                ValidIsSchemaRegistryReachableArgs.ConfluentLike(
                  args.url,
                  ConfluentLikeSchemaRegistrySecurity.BearerToken(token),
                  properties,
                  args.ignoreUntrustedCertificate.getOrElse(false)
                )
            )
          )
        // Only sslAuth is set, so its key and certificate chain become SSLAuth security.
        case (None, None, Some(SSLAuth(key, certificateChain))) =>
          Right(
            withParsedProperties(
              args.properties,
              properties =>
                ValidIsSchemaRegistryReachableArgs.ConfluentLike(
                  args.url,
                  ConfluentLikeSchemaRegistrySecurity.SSLAuth(key, certificateChain),
                  properties,
                  args.ignoreUntrustedCertificate.getOrElse(false)
                )
            )
          )
        case (None, None, None) =>
          Right(
            withParsedProperties(
              args.properties,
              properties =>
                ValidIsSchemaRegistryReachableArgs.ConfluentLike(
                  args.url,
                  ConfluentLikeSchemaRegistrySecurity.NoSecurity,
                  properties,
                  args.ignoreUntrustedCertificate.getOrElse(false)
                )
            )
          )
        // These three cases cover every pair of auth fields and are tried in order. When all three
        // are set, this first case matches, so the message names BasicAuth and BearerToken.
        case (Some(_), Some(_), _) =>
          Left(ParsingError("Security must not be configured with both BasicAuth and BearerToken"))
        case (Some(_), _, Some(_)) =>
          Left(ParsingError("Security must not be configured with both BasicAuth and SSLAuth"))
        case (_, Some(_), Some(_)) =>
          Left(ParsingError("Security must not be configured with both BearerToken and SSLAuth"))
      }
    }

    final case class ParsingError(message: String) extends RuntimeException(message)
  }

  /**
   * Raw Glue input; exactly one of the four security options must be set.
   */
  final case class IsGlueSchemaRegistryReachableQueryArgs(
      registryName: Option[RegistryName],
      amazonRegion: AmazonRegion,
      fromContextSecurity: Option[FromContext],
      fromRoleSecurity: Option[FromRole],
      credentialsSecurity: Option[Credentials],
      iamAnywhereSecurity: Option[IAMAnywhere]
  )

  object IsGlueSchemaRegistryReachableQueryArgs {
    implicit lazy val schema: Schema[Any, IsGlueSchemaRegistryReachableQueryArgs] =
      Schema.gen[Any, IsGlueSchemaRegistryReachableQueryArgs]
    implicit lazy val argBuilder: ArgBuilder[IsGlueSchemaRegistryReachableQueryArgs] =
      ArgBuilder.gen[IsGlueSchemaRegistryReachableQueryArgs]

    /**
     * Accepts exactly one Some among the four security options and builds a Glue value from it.
     * Any other combination, including none set, reaches the catch-all Left.
     */
    def parse(args: IsGlueSchemaRegistryReachableQueryArgs)
        : Either[ParsingError, ValidIsSchemaRegistryReachableArgs.Glue] = {
      (args.fromContextSecurity, args.fromRoleSecurity, args.credentialsSecurity, args.iamAnywhereSecurity) match {
        case (Some(fromContext), None, None, None) =>
          Right(ValidIsSchemaRegistryReachableArgs.Glue(args.registryName, args.amazonRegion, fromContext))
        case (None, Some(fromRole), None, None) =>
          Right(ValidIsSchemaRegistryReachableArgs.Glue(args.registryName, args.amazonRegion, fromRole))
        case (None, None, Some(credentials), None) =>
          Right(ValidIsSchemaRegistryReachableArgs.Glue(args.registryName, args.amazonRegion, credentials))
        case (None, None, None, Some(iamAnywhere)) =>
          Right(ValidIsSchemaRegistryReachableArgs.Glue(args.registryName, args.amazonRegion, iamAnywhere))
        case _ => Left(ParsingError(s"Security must not be configured with more than one strategy"))
      }
    }

    final case class ParsingError(message: String) extends RuntimeException(message)
  }

  /**
   * Root query fields; each function receives the parsed arguments and returns a SecureRequest.
   * The three reachability fields need SchemaRegistryService and CertificateRepository in the
   * environment.
   */
  final case class Queries(
      isSchemaRegistryReachable: IsSchemaRegistryReachableArgs => SecureRequest[
        SchemaRegistryService & CertificateRepository,
        Boolean
      ],
      isSchemaRegistryReachableV2: IsSchemaRegistryReachableArgs => SecureRequest[
        SchemaRegistryService & CertificateRepository,
        Unit
      ],
      isSchemaRegistryReachableById: IsSchemaRegistryReachableByIdArgs => SecureRequest[
        SchemaRegistryService & CertificateRepository,
        Unit
      ],
      confluentLikeSchemaRegistry: ConfluentLikeSchemaRegistryQueries,
      glueSchemaRegistry: GlueSchemaRegistryQueries
  )
  /**
   * Root mutation fields, grouped by registry kind.
   */
  final case class Mutations(
      confluentLikeSchemaRegistry: ConfluentLikeSchemaRegistryMutations,
      glueSchemaRegistry: GlueSchemaRegistryMutations
  )

  /**
   * Parses the arguments (a parsing error is a bad request), then yields the reachability call
   * itself, so that each query decides what an unreachable registry answers.
   */
  private def reachabilityCheck(args: IsSchemaRegistryReachableArgs)(user: ApiCaller.User)(service: SchemaRegistryService) =
    // Yields the reachability effect without running it, so the result is an effect of an effect;
    // each caller flatMaps it and handles the inner failure its own way. With timeout unset, the
    // call gets a one-shot limit of 5.seconds.
    for {
      valid <- ZIO
        .fromEither(IsSchemaRegistryReachableArgs.parse(args))
        .mapError(error => BadRequest(error.message, Some(error), "Invalid arguments"))
      // Certificates are fetched once per call for the caller's organization, then used both to
      // build the registry and, converted with KafkaServerCaPem.fromCert, as CA PEMs for the call.
      certificates <- ZIO.serviceWithZIO[CertificateRepository](_.findByOrganizationId(user.organizationId))
    } yield service.isReachable(
      valid.toSchemaRegistryWithCertificates(certificates),
      certificates.map(KafkaServerCaPem.fromCert),
      IsReachableOptions.oneShotCall(args.timeout.fold(5.seconds)(_.toDuration))
    )

  /**
   * Parses the schema text with the parser of its format; a failure becomes a BadRequest titled
   * "Invalid schema" carrying the original error as cause.
   */
  private def parseSchema(format: SchemaFormat, schema: NonEmptyString) =
    ZIO.fromEither(format.parse(schema)).mapError(error => BadRequest(error.getMessage, Some(error), "Invalid schema"))

  /**
   * Loads a Confluent-like registry scoped by the caller's organization and email; its failures
   * are mapped with errorInfo.
   */
  private def confluentLikeRegistry(id: SchemaRegistryId, user: ApiCaller.User) =
    ZIO.serviceWithZIO[ConfluentLikeSchemaRegistryService](_.getConfluentLikeSchemaRegistry(id, user.organizationId, user.userEmail)).errorInfo

  /**
   * Confluent-like query fields; each builds a SecureRequest from its arguments and the calling
   * user.
   */
  private val confluentLikeQueries = ConfluentLikeSchemaRegistryQueries(
    schemaRegistry = args => Utils.SecureRequest(user => confluentLikeRegistry(args.schemaRegistryId, user).flatMap(ConfluentLikeSchemaRegistryDto.fromCore(args.schemaRegistryId, _, user))),
    subjectsName = args => Utils.SecureRequest.serviceWith[ConfluentLikeSchemaRegistryService](user => service =>
      (for {
        // The steps run in sequence: the registry and the organization's certificates are needed
        // to connect, and the cluster id is needed to key the permission check.
        registry     <- service.getConfluentLikeSchemaRegistry(args.schemaRegistryId, user.organizationId, user.userEmail)
        certificates <- ZIO.serviceWithZIO[CertificateRepository](_.listOrganizationCertificateAsPem(user.organizationId))
        clusterId    <- ZIO.serviceWithZIO[KafkaClusterService](_.clusterIdOfSchemaRegistry(args.schemaRegistryId, user.organizationId, user.userEmail))
        // The subject names read from the registry are not returned as they are; the next step
        // filters them.
        subjects     <- service.getSubjects(ConfluentSchemaRegistryConnectionParams(registry, certificates), false)
        // Keeps only the subjects on which the user holds at least one permission, each checked as
        // a Subject resource of the registry's cluster; errorInfo then covers every step of the
        // chain.
        authorized   <- ZIO.serviceWithZIO[PlatformPermissionService](
          _.filterResourcesWithAtLeastOnePermission[SubjectName](user.organizationId, user.userEmail, subjects.toList)(Subject(_, Some(clusterId.toString)))
        )
      } yield authorized.toVector).errorInfo
    ),
    listSubjects = args => Utils.SecureRequest.serviceWith[ConfluentLikeSchemaRegistryListService](user => service =>
      service.list(user.organizationId, args.clusterId, user.userEmail, args.pageRequest, args.contains.getOrElse("")).errorInfo
    ),
    subject = args => Utils.SecureRequest(user => confluentLikeRegistry(args.schemaRegistryId, user).flatMap(SubjectDto.fromCore(_, args.subjectName, user.organizationId))),
    schema = args => Utils.SecureRequest.serviceWith[ConfluentLikeSchemaRegistryService](user => service =>
      service.schemaByVersion(args.schemaRegistryId, user.organizationId, user.userEmail)(args.subjectName, args.schemaVersion, true).mapC(ConfluentSchemaDto.from).errorInfo
    ),
    checkSchemaCompatibility = args => Utils.SecureRequest.serviceWith[ConfluentLikeSchemaRegistryService](user => service =>
      parseSchema(args.format, args.schema).flatMap(schema =>
        service.checkCompatibility(args.schemaRegistryId, user.organizationId, user.userEmail)(args.subjectName, schema).errorInfo
      )
    )
  )

  /**
   * Glue query fields. The schemaRegistry field reuses listSchemaNames and wraps the result in a
   * DTO. In the schema field, errorInfo is applied to the lookup before flatMap into
   * GlueSchemaDto.fromCore.
   */
  private val glueQueries = GlueSchemaRegistryQueries(
    schemaRegistry = args => Utils.SecureRequest.serviceWith[GlueSchemaRegistryService](user => service =>
      service.listSchemaNames(args.schemaRegistryId, user).map(GlueSchemaRegistryDto.fromCore).errorInfo
    ),
    schemaNames = args => Utils.SecureRequest.serviceWith[GlueSchemaRegistryService](user => service => service.listSchemaNames(args.schemaRegistryId, user).errorInfo),
    schemaNamesWithFormat = args => Utils.SecureRequest.serviceWith[GlueSchemaRegistryService](user => service =>
      service.listSchemaNamesWithFormat(args.schemaRegistryId, user).errorInfo
    ),
    schema = args => Utils.SecureRequest.serviceWith[GlueSchemaRegistryService](user => service =>
      service.getGlueSchemaRegistry(args.schemaRegistryId, user).errorInfo.flatMap(GlueSchemaDto.fromCore(_, args.schemaName))
    ),
    schemaDefinition = args => Utils.SecureRequest.serviceWith[GlueSchemaRegistryService](user => service =>
      service.schemaByVersion(args.schemaRegistryId, user)(args.schemaName, args.schemaVersion).mapC(SchemaDefinitionDto.from).errorInfo
    )
  )

  /**
   * The V1 field turns a failed reachability call into false with fold, while argument errors from
   * reachabilityCheck still fail the request as BadRequest. V2 instead passes the failure through
   * errorInfo, so the client sees why the registry is unreachable.
   */
  private val queries = Queries(
    isSchemaRegistryReachable = args => Utils.SecureRequest.serviceWith[SchemaRegistryService](user => service =>
      reachabilityCheck(args)(user)(service).flatMap(_.fold(_ => false, _ => true))
    ),
    isSchemaRegistryReachableV2 = args => Utils.SecureRequest.serviceWith[SchemaRegistryService](user => service =>
      reachabilityCheck(args)(user)(service).flatMap(_.errorInfo)
    ),
    isSchemaRegistryReachableById = args => Utils.SecureRequest.serviceWith[SchemaRegistryService](user => service =>
      (for {
        // The by-id check uses the stored registry definition instead of parsed arguments.
        registry     <- service.getSchemaRegistry(args.schemaRegistryId, user.organizationId, user.userEmail)
        certificates <- ZIO.serviceWithZIO[CertificateRepository](_.listOrganizationCertificateAsPem(user.organizationId))
        // Passes IsReachableOptions.empty, so no timeout is set here, unlike the inline queries.
        _            <- service.isReachable(registry, certificates, IsReachableOptions.empty)
      } yield ()).errorInfo
    ),
    confluentLikeSchemaRegistry = confluentLikeQueries,
    glueSchemaRegistry = glueQueries
  )

  /**
   * Confluent-like mutation fields; all but createSchema forward their arguments to the matching
   * service method.
   */
  private val confluentLikeMutations = ConfluentLikeSchemaRegistryMutations(
    createSchema = args => Utils.SecureRequest.serviceWith[ConfluentLikeSchemaRegistryService](user => service =>
      for {
        // Exactly one of subjectName and strategy must be set: a subject name becomes Left and a
        // strategy becomes Right. Both or neither fail as a BadRequest before the schema is
        // parsed.
        subjectOrStrategy <- (args.subjectName, args.strategy) match {
          case (Some(subjectName), None) => ZIO.succeed(Left(subjectName))
          case (None, Some(strategy))    => ZIO.succeed(Right(strategy))
          case _ => ZIO.fail(BadRequest("Either 'strategy' or 'subjectName' must be defined, but not both at the same time", title = "Invalid arguments"))
        }
        // The schema is parsed before the service is called, so invalid schema text never reaches
        // the registry.
        schema  <- parseSchema(args.format, args.schema)
        created <- service.createSchema(args.schemaRegistryId, user)(subjectOrStrategy, args.topic, args.isKey, schema).errorInfo
      } yield created match {
        case Left(incompatible) => CreateConfluentLikeSchemaAnswer.NewConfluentLikeSchemaIncompatible(incompatible.message)
        case Right(schema)      => CreateConfluentLikeSchemaAnswer.CreatedConfluentLikeSchema(schema.id, schema.subject, schema.schema)
      }
    ),
    updateCompatibility = args => Utils.SecureRequest.serviceWith[ConfluentLikeSchemaRegistryService](user => service =>
      service.updateCompatibility(args.schemaRegistryId, user)(args.compatibility).errorInfo
    ),
    updateSubjectsCompatibility = args => Utils.SecureRequest.serviceWith[ConfluentLikeSchemaRegistryService](user => service =>
      service.updateSubjectsCompatibility(args.schemaRegistryId, user)(args.subjects, args.compatibility).errorInfo
    ),
    softDeleteSubjects = args => Utils.SecureRequest.serviceWith[ConfluentLikeSchemaRegistryService](user => service =>
      service.softDeleteSubjects(args.schemaRegistryId, user)(args.subjects).errorInfo
    ),
    permanentDeleteSubjects = args => Utils.SecureRequest.serviceWith[ConfluentLikeSchemaRegistryService](user => service =>
      service.permanentDeleteSubjects(args.schemaRegistryId, user)(args.subjects).errorInfo
    ),
    softDeleteVersions = args => Utils.SecureRequest.serviceWith[ConfluentLikeSchemaRegistryService](user => service =>
      service.softDeleteVersions(args.schemaRegistryId, user)(args.versions).errorInfo
    ),
    permanentDeleteVersions = args => Utils.SecureRequest.serviceWith[ConfluentLikeSchemaRegistryService](user => service =>
      service.permanentDeleteVersions(args.schemaRegistryId, user)(args.versions).errorInfo
    )
  )

  /**
   * Glue mutation fields; each forwards its arguments to GlueSchemaRegistryService and maps
   * failures with errorInfo.
   */
  private val glueMutations = GlueSchemaRegistryMutations(
    createSchema = args => Utils.SecureRequest.serviceWith[GlueSchemaRegistryService](user => service =>
      service
        .createSchema(args.schemaRegistryId, user)(args.schemaName, args.schema, args.format, args.compatibility)
        .map(created => CreateGlueSchemaAnswer.CreatedGlueSchema(created.schemaName))
        .errorInfo
    ),
    registerSchemaVersion = args => Utils.SecureRequest.serviceWith[GlueSchemaRegistryService](user => service =>
      service.registerSchemaVersion(args.schemaRegistryId, user)(args.schemaName, args.schema).errorInfo
    ),
    deleteSchema = args => Utils.SecureRequest.serviceWith[GlueSchemaRegistryService](user => service =>
      service.deleteSchema(args.schemaRegistryId, user)(args.schemaName).errorInfo
    ),
    updateCompatibility = args => Utils.SecureRequest.serviceWith[GlueSchemaRegistryService](user => service =>
      (args.checkpoint, args.latest) match {
        // Exactly one of checkpoint and latest selects the compatibility checkpoint. For example,
        // checkpoint Some(3) with latest false gives Version(3), and None with true gives Latest.
        // Both set, or neither set, fail with InvalidUpdateGlueCompatibilityArgs.
        case (Some(version), false) => service.updateCompatibility(args.schemaRegistryId, user)(args.schemaName, args.compatibility, GlueCompatibilityCheckpoint.Version(version)).errorInfo
        case (None, true)           => service.updateCompatibility(args.schemaRegistryId, user)(args.schemaName, args.compatibility, GlueCompatibilityCheckpoint.Latest).errorInfo
        case _ => ZIO.fail(InvalidUpdateGlueCompatibilityArgs("Either 'checkpoint' or 'latest' must be set, but not both")).errorInfo
      }
    ),
    deleteSchemaVersion = args => Utils.SecureRequest.serviceWith[GlueSchemaRegistryService](user => service =>
      service.deleteSchemaVersion(args.schemaRegistryId, user)(args.schemaName, args.schemaVersion).errorInfo
    )
  )

  /**
   * Combines the root queries and both groups of mutations into the resolver used by the GraphQL
   * API.
   */
  val resolver = RootResolver(queries, Mutations(confluentLikeMutations, glueMutations))
}
