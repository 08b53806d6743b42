/*
 * Models the schema registry attached to a cluster, which is either a Confluent-compatible HTTP
 * registry or an AWS Glue registry, together with how clients authenticate to each.
 * ConfluentLikeSchemaRegistrySecurity turns credentials into registry client properties. The
 * AmazonSecurity extension maps stored AWS settings onto the shared AWS credential type.
 */
package io.alrelin.core.domain.cluster

import io.alrelin.core.domain.clusters.values.{AmazonRegion, KafkaAccessCertPem, RegistryName, parseProperties}
import io.alrelin.devtools.api.common.types.cluster.AccessKeyPem
import io.alrelin.devtools.api.common.types.extensions.{Extended, ExtendedSub}
import io.alrelin.libs.primitives.prelude.types.NonEmptyString
import zio.prelude.{Newtype, Subtype}

/**
 * Sealed over the two registry kinds, so the compiler checks matches on it for exhaustiveness.
 */
sealed trait SchemaRegistry

object SchemaRegistry {
  final case class ConfluentLike(
      url: ConfluentLike.SchemaRegistryUrl,
      security: ConfluentLikeSchemaRegistrySecurity,
      properties: Option[ConfluentLike.SchemaRegistryProperties],
      ignoreUntrustedCertificate: Boolean
  ) extends SchemaRegistry

  object ConfluentLike {
    object SchemaRegistryUrl extends Subtype[String] with ExtendedSub[String]
    type SchemaRegistryUrl = SchemaRegistryUrl.Type

    /** Registry client properties, as stored: the text of a Java properties file. */
    object SchemaRegistryProperties extends Subtype[String] with ExtendedSub[String] {
      /**
       * Parsed with java.util.Properties; the values are the parsed strings, typed as AnyRef,
       * which is the same value type toProperties returns.
       */
      def propertiesMap(properties: SchemaRegistryProperties): Map[String, AnyRef] = parseProperties(properties)
    }
    type SchemaRegistryProperties = SchemaRegistryProperties.Type
  }

  /** An AWS Glue registry; without a name the account's default registry is used. */
  final case class Glue(registryName: Option[RegistryName], region: AmazonRegion, security: AmazonSecurity)
      extends SchemaRegistry
}

/**
 * Pairs a registry with its stored id, since SchemaRegistry itself carries no id.
 */
final case class SchemaRegistryWithId(id: SchemaRegistryWithId.SchemaRegistryId, schemaRegistry: SchemaRegistry)

object SchemaRegistryWithId {
  object SchemaRegistryId extends Newtype[java.util.UUID] with Extended[java.util.UUID]
  type SchemaRegistryId = SchemaRegistryId.Type
}

sealed trait ConfluentLikeSchemaRegistrySecurity {

  /** The registry client settings for this security. */
  def toProperties: Map[String, AnyRef] = this match {
    case ConfluentLikeSchemaRegistrySecurity.BasicAuth(username, password) =>
      // User info is joined as username:password, so user svc with password pw gives "svc:pw".
      Map("basic.auth.credentials.source" -> "USER_INFO", "basic.auth.user.info" -> s"${username.value}:$password")
    case ConfluentLikeSchemaRegistrySecurity.BearerToken(token) =>
      Map("bearer.auth.credentials.source" -> "STATIC_TOKEN", "bearer.auth.token" -> token.value)
    // The SSL and no-security modes add no client properties here; the SSL key and certificate do
    // not appear in this map.
    case ConfluentLikeSchemaRegistrySecurity.SSLAuth(_, _) | ConfluentLikeSchemaRegistrySecurity.NoSecurity => Map.empty
  }
}

object ConfluentLikeSchemaRegistrySecurity {
  final case class BasicAuth(username: NonEmptyString, password: String)                extends ConfluentLikeSchemaRegistrySecurity
  final case class BearerToken(token: NonEmptyString)                                    extends ConfluentLikeSchemaRegistrySecurity
  final case class SSLAuth(accessKey: AccessKeyPem, accessCert: KafkaAccessCertPem)     extends ConfluentLikeSchemaRegistrySecurity
  case object NoSecurity                                                                 extends ConfluentLikeSchemaRegistrySecurity
}

/** How a client authenticates to AWS (MSK IAM, Glue). */
sealed trait AmazonSecurity

object AmazonSecurity {
  /** The default credential chain, or the named profile. */
  final case class FromContext(profile: Option[String]) extends AmazonSecurity
  final case class FromRole(role: String) extends AmazonSecurity
  final case class Credentials(accessKeyId: NonEmptyString, secretKey: NonEmptyString) extends AmazonSecurity
  final case class IAMAnywhere(trustAnchorArn: String, profileArn: String, roleArn: String) extends AmazonSecurity

  extension (security: AmazonSecurity) {
    /**
     * Each stored mode maps to exactly one AwsCredentials case, with the NonEmptyString values
     * unwrapped to plain strings.
     */
    def toDomain: io.alrelin.aws.AwsCredentials = security match {
      case FromContext(profile)               => io.alrelin.aws.AwsCredentials.DefaultChain(profile)
      case FromRole(role)                     => io.alrelin.aws.AwsCredentials.AssumeRole(role)
      case Credentials(accessKeyId, secretKey) => io.alrelin.aws.AwsCredentials.Static(accessKeyId.value, secretKey.value)
      // IAM Anywhere does not fail here: it becomes an Unsupported value carrying the message, and
      // whatever uses the credentials decides what to do with it.
      case _: IAMAnywhere                     => io.alrelin.aws.AwsCredentials.Unsupported("IAM anywhere authentication is not supported yet")
    }
  }
}
