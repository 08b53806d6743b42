/*
 * Models Kafka ACL resource types as an enumeratum enum and converts them to and from both the
 * Apache Kafka Java enum and the zio-kafka admin enum. Seven of the eight entries sit under
 * ResourceTypeForResourcePattern, which is the only type given Caliban GraphQL derivation, while
 * Any sits directly under ResourceType and so is left out of it. Each converter is a plain match
 * with one case per entry, so each pair of converters round-trips without loss: for example TOPIC
 * becomes Topic through fromJava and turns back into TOPIC through toJava. The values list feeds
 * the Circe and Tapir codecs mixed into the companion.
 */
package io.alrelin.devtools.api.core.model.acl

import caliban.schema.{ArgBuilder, Schema}
import enumeratum.{CirceEnum, Enum, EnumEntry}
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum

/**
 * Root of the enum; entries are serialised by their enumeratum entry name, which by default is the
 * object name, such as Topic.
 */
sealed trait ResourceType extends EnumEntry

case object ResourceType extends Enum[ResourceType] with CirceEnum[ResourceType] with TapirCodecEnumeratum {

  // Every resource type except Any, which only belongs to ResourceType itself
  sealed trait ResourceTypeForResourcePattern extends ResourceType

  object ResourceTypeForResourcePattern {
    case object Unknown         extends ResourceTypeForResourcePattern
    case object Topic           extends ResourceTypeForResourcePattern
    case object Group           extends ResourceTypeForResourcePattern
    case object Cluster         extends ResourceTypeForResourcePattern
    case object TransactionalId extends ResourceTypeForResourcePattern
    case object DelegationToken extends ResourceTypeForResourcePattern
    case object User            extends ResourceTypeForResourcePattern

    /**
     * The derived Caliban schema and argument builder let this narrower type appear in GraphQL
     * results and arguments, so a GraphQL client cannot pass Any wherever this type is expected.
     */
    implicit lazy val schema: Schema[scala.Any, ResourceTypeForResourcePattern] = Schema.Auto.derived
    implicit lazy val builder: ArgBuilder[ResourceTypeForResourcePattern]       = ArgBuilder.Auto.derived
  }

  /**
   * Wildcard entry that is a direct child of ResourceType, so a value typed as
   * ResourceTypeForResourcePattern can never hold it.
   */
  case object Any extends ResourceType

  /**
   * Returns the wide ResourceType because the Java ANY constant maps to Any; a constant not listed
   * here, or null, ends in a MatchError.
   */
  def fromJava(javaResourceType: org.apache.kafka.common.resource.ResourceType): ResourceType =
    javaResourceType match {
      case org.apache.kafka.common.resource.ResourceType.UNKNOWN           => ResourceTypeForResourcePattern.Unknown
      case org.apache.kafka.common.resource.ResourceType.ANY               => Any
      case org.apache.kafka.common.resource.ResourceType.TOPIC             => ResourceTypeForResourcePattern.Topic
      case org.apache.kafka.common.resource.ResourceType.GROUP             => ResourceTypeForResourcePattern.Group
      case org.apache.kafka.common.resource.ResourceType.CLUSTER           => ResourceTypeForResourcePattern.Cluster
      case org.apache.kafka.common.resource.ResourceType.TRANSACTIONAL_ID  => ResourceTypeForResourcePattern.TransactionalId
      case org.apache.kafka.common.resource.ResourceType.DELEGATION_TOKEN  => ResourceTypeForResourcePattern.DelegationToken
      case org.apache.kafka.common.resource.ResourceType.USER              => ResourceTypeForResourcePattern.User
    }

  /**
   * Mirrors fromJava for the zio-kafka enum, with the same one-to-one mapping of cases.
   */
  def fromKafka(resourceType: zio.kafka.admin.resource.ResourceType): ResourceType =
    resourceType match {
      case zio.kafka.admin.resource.ResourceType.Unknown          => ResourceTypeForResourcePattern.Unknown
      case zio.kafka.admin.resource.ResourceType.Any              => Any
      case zio.kafka.admin.resource.ResourceType.Topic            => ResourceTypeForResourcePattern.Topic
      case zio.kafka.admin.resource.ResourceType.Group            => ResourceTypeForResourcePattern.Group
      case zio.kafka.admin.resource.ResourceType.Cluster          => ResourceTypeForResourcePattern.Cluster
      case zio.kafka.admin.resource.ResourceType.TransactionalId  => ResourceTypeForResourcePattern.TransactionalId
      case zio.kafka.admin.resource.ResourceType.DelegationToken  => ResourceTypeForResourcePattern.DelegationToken
      case zio.kafka.admin.resource.ResourceType.User             => ResourceTypeForResourcePattern.User
    }

  /**
   * Inverse of fromJava; it is called as ResourceType.toJava(x), unlike toKafka, which is an
   * extension method.
   */
  def toJava(resourceType: ResourceType): org.apache.kafka.common.resource.ResourceType =
    resourceType match {
      case ResourceTypeForResourcePattern.Unknown           => org.apache.kafka.common.resource.ResourceType.UNKNOWN
      case ResourceTypeForResourcePattern.Topic             => org.apache.kafka.common.resource.ResourceType.TOPIC
      case ResourceTypeForResourcePattern.Group             => org.apache.kafka.common.resource.ResourceType.GROUP
      case ResourceTypeForResourcePattern.Cluster           => org.apache.kafka.common.resource.ResourceType.CLUSTER
      case ResourceTypeForResourcePattern.TransactionalId   => org.apache.kafka.common.resource.ResourceType.TRANSACTIONAL_ID
      case ResourceTypeForResourcePattern.DelegationToken   => org.apache.kafka.common.resource.ResourceType.DELEGATION_TOKEN
      case Any                                              => org.apache.kafka.common.resource.ResourceType.ANY
      case ResourceTypeForResourcePattern.User              => org.apache.kafka.common.resource.ResourceType.USER
    }

  /**
   * An extension method, so any ResourceType value, including a pattern subtype, can be written as
   * x.toKafka; it is the inverse of fromKafka.
   */
  extension (resourceType: ResourceType) def toKafka: zio.kafka.admin.resource.ResourceType =
    resourceType match {
      case ResourceTypeForResourcePattern.Unknown           => zio.kafka.admin.resource.ResourceType.Unknown
      case ResourceTypeForResourcePattern.Topic             => zio.kafka.admin.resource.ResourceType.Topic
      case ResourceTypeForResourcePattern.Group             => zio.kafka.admin.resource.ResourceType.Group
      case ResourceTypeForResourcePattern.Cluster           => zio.kafka.admin.resource.ResourceType.Cluster
      case ResourceTypeForResourcePattern.TransactionalId   => zio.kafka.admin.resource.ResourceType.TransactionalId
      case ResourceTypeForResourcePattern.DelegationToken   => zio.kafka.admin.resource.ResourceType.DelegationToken
      case Any                                              => zio.kafka.admin.resource.ResourceType.Any
      case ResourceTypeForResourcePattern.User              => zio.kafka.admin.resource.ResourceType.User
    }

  /**
   * findValues collects the case objects at compile time; the Circe and Tapir codecs look entries
   * up in this list by name, so an entry missing from it would not decode.
   */
  override val values: IndexedSeq[ResourceType] = findValues
}
