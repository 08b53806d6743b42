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
import zio.prelude.BicovariantOps

object SchemaRegistryResolver {

  /**
   * This is the validated form of the reachability arguments. It can only be built once the
   * mutual-exclusion checks in the parse methods have passed.
   */
  sealed trait ValidIsSchemaRegistryReachableArgs { self =>
    /**
     * Each case copies its fields one-to-one into the matching SchemaRegistry variant.
     */
    def toSchemaRegistry: SchemaRegistry = self match {
      case ConfluentLike(url, security, properties, ignoreUntrustedCertificate) =>
        SchemaRegistry.ConfluentLike(url, security, properties, ignoreUntrustedCertificate)
      case Glue(registryName, region, security) => SchemaRegistry.Glue(registryName, region, security)
    }
    def toSchemaRegistryWithCertificates(certificates: List[io.alrelin.admin.domain.models.Certificate])
        : SchemaRegistry =
      self match {
        case ConfluentLike(url, security, properties, ignoreUntrustedCertificate) =>
          SchemaRegistry.ConfluentLike(url, security, properties, ignoreUntrustedCertificate)
        case Glue(registryName, region, security) => SchemaRegistry.Glue(registryName, region, security)
      }
  }
  object ValidIsSchemaRegistryReachableArgs {
    final case class ConfluentLike(
        url: SchemaRegistryUrl,
        security: ConfluentLikeSchemaRegistrySecurity,
        properties: Option[SchemaRegistryProperties],
        ignoreUntrustedCertificate: Boolean
    ) extends ValidIsSchemaRegistryReachableArgs
    final case class Glue(registryName: Option[RegistryName], region: AmazonRegion, security: AmazonSecurity)
        extends ValidIsSchemaRegistryReachableArgs
  }
  final case class IsSchemaRegistryReachableByIdArgs(schemaRegistryId: SchemaRegistryId)
  object IsSchemaRegistryReachableByIdArgs {
    /**
     * The instances are lazy so that the derived schema and arg builder are created on first use.
     * This avoids forward-reference nulls while the companion object is still initialising.
     */
    implicit lazy val schema: Schema[Any, IsSchemaRegistryReachableByIdArgs] =
      Schema.gen[Any, IsSchemaRegistryReachableByIdArgs]
    implicit lazy val argBuilder: ArgBuilder[IsSchemaRegistryReachableByIdArgs] =
      ArgBuilder.gen[IsSchemaRegistryReachableByIdArgs]
  }

  /**
   * The confluent and glue fields are checked against each other only in parse, not by the GraphQL
   * schema itself.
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
     * Exactly one of confluent and glue must be set. Neither set and both set fall into the same
     * Left, even though the message only names the both-set case.
     */
    def parse(args: IsSchemaRegistryReachableArgs): Either[ParsingError, ValidIsSchemaRegistryReachableArgs] = {
      (args.confluent, args.glue) match {
        case (Some(confluent), None) =>
          // The nested parser's ParsingError is a different class from this one, so only its
          // message is carried over into the outer error type.
          IsConfluentLikeSchemaRegistryReachableQueryArgs.parse(confluent).leftMap(error => ParsingError(error.message))
        case (None, Some(glue)) =>
          IsGlueSchemaRegistryReachableQueryArgs.parse(glue).leftMap(error => ParsingError(error.message))
        case _ => Left(ParsingError("Args must be Confluent or Glue, but not both"))
      }
    }
    /**
     * Each args object defines its own ParsingError. Extending RuntimeException lets the value be
     * raised as a failure as well as carried in an Either.
     */
    final case class ParsingError(message: String) extends RuntimeException(message)
  }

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

      // The properties string is only wrapped, with no failure branch, so properties can never
      // turn a valid security choice into a Left.
      def withParsedProperties[A](properties: Option[String], f: Option[SchemaRegistryProperties] => A): A =
        f(properties.map(property => SchemaRegistryProperties(property)))

      (args.basicAuth, args.bearerToken, args.sslAuth) match {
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
        // These three cases are reached only when two or more security options are set, so
        // together with the cases above the match is exhaustive. When all three are set, this
        // first case wins, and the error names BasicAuth and BearerToken.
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
     * Exactly one of the four security strategies must be set. Giving none also falls through to
     * the catch-all Left, whose message speaks of more than one.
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
        // Any other combination ends here, including the all-absent case.
        case _ => Left(ParsingError(s"Security must not be configured with more than one strategy"))
      }
    }

    final case class ParsingError(message: String) extends RuntimeException(message)
  }

  /**
   * isSchemaRegistryReachable returns a Boolean, while the V2 and ById variants return Unit. All
   * three require the same SchemaRegistryService and CertificateRepository environment.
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
  final case class Mutations(
      confluentLikeSchemaRegistry: ConfluentLikeSchemaRegistryMutations,
      glueSchemaRegistry: GlueSchemaRegistryMutations
  )
}
