/*
 * Collects the circe codecs and tapir schemas for the service-account, API key, Aiven ACL, ksqlDB
 * and Kafka ACL models, so that the endpoint objects can import them with one given import. Most
 * are derived. The ACL sub-enums get codecs that reuse the parent enum's names but refuse entries
 * outside the subtype, and they are documented as plain strings. A map keyed by ACL operation has
 * its own key codecs and schema, and AclPrincipal gets a text codec so that it can be a path
 * segment.
 */
package io.alrelin.api.public

import enumeratum.EnumEntry
import io.alrelin.core.domain.cluster.KsqlDBSecurity
import io.alrelin.devtools.api.common.model.KsqlDBConnectionParams
import io.alrelin.devtools.api.core.model.acl.*
import io.alrelin.devtools.api.core.model.acl.AclOperation.AclOperationForAccessControlEntry
import io.alrelin.devtools.api.core.model.acl.AclPermissionType.AclPermissionTypeForAccessControlEntry
import io.alrelin.devtools.api.core.model.acl.PatternType.PatternTypeForResourcePattern
import io.alrelin.devtools.api.core.model.acl.ResourceType.ResourceTypeForResourcePattern
import io.alrelin.devtools.api.core.model.aiven.{AivenAcl, AivenSchemaRegistryAcl}
import io.alrelin.devtools.api.core.model.confluent.{ApiKey, CreateApiKey, CreateServiceAccount, ServiceAccount}
import io.circe.{Codec, Decoder, Encoder, KeyDecoder, KeyEncoder}
import sttp.tapir.{CodecFormat, DecodeResult, Schema}

import scala.reflect.ClassTag

/** JSON codecs and tapir schemas of the service models that the REST bodies carry. */
private[public] object ModelCodecs {
  given Codec.AsObject[ServiceAccount]       = Codec.AsObject.derived
  given Schema[ServiceAccount]               = Schema.derived
  given Codec.AsObject[CreateServiceAccount] = Codec.AsObject.derived
  given Schema[CreateServiceAccount]         = Schema.derived
  given Codec.AsObject[ApiKey]               = Codec.AsObject.derived
  given Schema[ApiKey]                       = Schema.derived
  given Codec.AsObject[CreateApiKey]         = Codec.AsObject.derived
  given Schema[CreateApiKey]                 = Schema.derived

  given Codec.AsObject[AivenAcl]               = Codec.AsObject.derived
  given Schema[AivenAcl]                       = Schema.derived
  given Codec.AsObject[AivenSchemaRegistryAcl] = Codec.AsObject.derived
  given Schema[AivenSchemaRegistryAcl]         = Schema.derived

  given Codec.AsObject[KsqlDBSecurity]         = Codec.AsObject.derived
  given Schema[KsqlDBSecurity]                 = Schema.derived
  given Codec.AsObject[KsqlDBConnectionParams] = Codec.AsObject.derived
  given Schema[KsqlDBConnectionParams]         = Schema.derived

  /** The entries of an enum subtype, by the parent enum's names; other entries are refused. */
  private def subEnum[P <: EnumEntry, S <: P: ClassTag](using encoder: Encoder[P], decoder: Decoder[P]): Codec[S] =
    // Decoding runs the parent decoder, then keeps the value only if it is an instance of S, which
    // is checked at runtime through the ClassTag. A parent entry outside the subtype fails with
    // "<entryName> is not allowed here". Encoding widens S to P and uses the parent encoder, so
    // the names round-trip.
    Codec.from(decoder.emap { case s: S => Right(s); case p => Left(s"${p.entryName} is not allowed here") }, encoder.contramap(identity))

  given Codec[AclOperationForAccessControlEntry]      = subEnum[AclOperation, AclOperationForAccessControlEntry]
  given Codec[AclPermissionTypeForAccessControlEntry] = subEnum[AclPermissionType, AclPermissionTypeForAccessControlEntry]
  given Codec[ResourceTypeForResourcePattern]         = subEnum[ResourceType, ResourceTypeForResourcePattern]
  given Codec[PatternTypeForResourcePattern]          = subEnum[PatternType, PatternTypeForResourcePattern]
  /**
   * These schemas are plain strings, so the docs do not list which names each subtype allows.
   */
  given Schema[AclOperationForAccessControlEntry]      = Schema.string
  given Schema[AclPermissionTypeForAccessControlEntry] = Schema.string
  given Schema[ResourceTypeForResourcePattern]         = Schema.string
  given Schema[PatternTypeForResourcePattern]          = Schema.string

  given KeyEncoder[AclOperationForAccessControlEntry] = _.entryName
  /**
   * An unknown name, or a name outside the subtype, gives None, and circe then rejects that map
   * key.
   */
  given KeyDecoder[AclOperationForAccessControlEntry] = KeyDecoder.instance(key =>
    AclOperation.withNameOption(key).collect { case operation: AclOperationForAccessControlEntry => operation }
  )
  /**
   * Keys in the schema are named by entryName, the same as the KeyEncoder above.
   */
  given Schema[Map[AclOperationForAccessControlEntry, AclPermissionTypeForAccessControlEntry]] =
    Schema.schemaForMap[AclOperationForAccessControlEntry, AclPermissionTypeForAccessControlEntry](_.entryName)

  given Codec.AsObject[AclPrincipal]                 = Codec.AsObject.derived
  given Schema[AclPrincipal]                         = Schema.derived
  given Codec.AsObject[ResourcePattern]              = Codec.AsObject.derived
  given Schema[ResourcePattern]                      = Schema.derived
  given Codec.AsObject[AccessControlEntry]           = Codec.AsObject.derived
  given Schema[AccessControlEntry]                   = Schema.derived
  given Codec.AsObject[AclBinding]                   = Codec.AsObject.derived
  given Schema[AclBinding]                           = Schema.derived
  given Codec.AsObject[AllAclForPrincipal.AclLine]   = Codec.AsObject.derived
  given Schema[AllAclForPrincipal.AclLine]           = Schema.derived
  given Codec.AsObject[AllAclForPrincipal]           = Codec.AsObject.derived
  given Schema[AllAclForPrincipal]                   = Schema.derived

  /** A principal in a path, in Kafka's `Type:name` form. */
  given sttp.tapir.Codec[String, AclPrincipal, CodecFormat.TextPlain] =
    // A parse failure becomes a tapir decode error carrying the exception's message. Encoding uses
    // toJavaString, so the segment round-trips in the same form.
    sttp.tapir.Codec.string.mapDecode(s => DecodeResult.fromEitherString(s, AclPrincipal.fromJavaString(s).toEither.left.map(_.getMessage)))(_.toJavaString)
}
