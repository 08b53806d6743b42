/*
 * Models the ACL operations as one enumeratum enum and converts each of them to and from the
 * Apache Kafka Java enum and the zio-kafka admin enum. The operations that can appear in an access
 * control entry sit under the nested sealed trait AclOperationForAccessControlEntry, which also
 * carries the Caliban GraphQL schema and argument builder. Any extends AclOperation directly
 * instead. The four converters each list the same fifteen values, so converting a value out and
 * back through either library returns the same entry.
 */
package io.alrelin.devtools.api.core.model.acl

import caliban.schema.ArgBuilder
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum
import enumeratum.EnumEntry
import enumeratum.CirceEnum

/**
 * Every operation value extends this sealed trait, so the pattern matches in toJava and toKafka
 * are checked for exhaustiveness against all of its subtypes.
 */
sealed trait AclOperation extends EnumEntry

/**
 * Mixing in CirceEnum and TapirCodecEnumeratum gives JSON and tapir codecs. Both resolve an entry
 * by looking up its entryName in values.
 */
case object AclOperation extends enumeratum.Enum[AclOperation] with CirceEnum[AclOperation] with TapirCodecEnumeratum:

  // message AccessControlEntry representation
  sealed trait AclOperationForAccessControlEntry extends AclOperation
  /**
   * Grouping these fourteen objects under their own sealed trait lets the derived GraphQL schema
   * and ArgBuilder cover exactly them and leave Any out.
   */
  object AclOperationForAccessControlEntry:
    case object Unknown           extends AclOperationForAccessControlEntry
    case object All               extends AclOperationForAccessControlEntry
    case object Read              extends AclOperationForAccessControlEntry
    case object Write             extends AclOperationForAccessControlEntry
    case object Create            extends AclOperationForAccessControlEntry
    case object Delete            extends AclOperationForAccessControlEntry
    case object Alter             extends AclOperationForAccessControlEntry
    case object Describe          extends AclOperationForAccessControlEntry
    case object ClusterAction     extends AclOperationForAccessControlEntry
    case object DescribeConfigs   extends AclOperationForAccessControlEntry
    case object AlterConfigs      extends AclOperationForAccessControlEntry
    case object IdempotentWrite   extends AclOperationForAccessControlEntry
    case object CreateTokens      extends AclOperationForAccessControlEntry
    case object DescribeTokens    extends AclOperationForAccessControlEntry

    /**
     * The schema is derived for the sub-trait rather than for AclOperation. GraphQL output of this
     * type can therefore only be one of the fourteen entries listed above.
     */
    given schema: caliban.schema.Schema[scala.Any, AclOperationForAccessControlEntry] = caliban.schema.Schema.Auto.derived
    given builder: ArgBuilder[AclOperationForAccessControlEntry] = ArgBuilder.Auto.derived

  /**
   * This object mirrors Kafka's ANY operation, which Kafka uses for matching in ACL filters. It
   * extends only AclOperation, so it is absent from the GraphQL types derived above while every
   * converter still handles it.
   */
  object Any extends AclOperation

  import AclOperationForAccessControlEntry.*

  /**
   * The findValues macro builds this sequence, which the circe and tapir codecs search by
   * entryName when decoding.
   */
  override val values: IndexedSeq[AclOperation] = findValues

  /**
   * Maps each Java constant to the entry with the same meaning; for example, DESCRIBE_CONFIGS
   * becomes DescribeConfigs. A null argument equals none of the stable identifiers, so it matches
   * no case and raises a MatchError.
   */
  def fromJava(javaAclOperation: org.apache.kafka.common.acl.AclOperation): AclOperation = javaAclOperation match
    case org.apache.kafka.common.acl.AclOperation.UNKNOWN          => Unknown
    case org.apache.kafka.common.acl.AclOperation.ANY              => AclOperation.Any
    case org.apache.kafka.common.acl.AclOperation.ALL              => All
    case org.apache.kafka.common.acl.AclOperation.READ             => Read
    case org.apache.kafka.common.acl.AclOperation.WRITE            => Write
    case org.apache.kafka.common.acl.AclOperation.CREATE           => Create
    case org.apache.kafka.common.acl.AclOperation.DELETE           => Delete
    case org.apache.kafka.common.acl.AclOperation.ALTER            => Alter
    case org.apache.kafka.common.acl.AclOperation.DESCRIBE         => Describe
    case org.apache.kafka.common.acl.AclOperation.CLUSTER_ACTION   => ClusterAction
    case org.apache.kafka.common.acl.AclOperation.DESCRIBE_CONFIGS => DescribeConfigs
    case org.apache.kafka.common.acl.AclOperation.ALTER_CONFIGS    => AlterConfigs
    case org.apache.kafka.common.acl.AclOperation.IDEMPOTENT_WRITE => IdempotentWrite
    case org.apache.kafka.common.acl.AclOperation.CREATE_TOKENS    => CreateTokens
    case org.apache.kafka.common.acl.AclOperation.DESCRIBE_TOKENS  => DescribeTokens

  /**
   * This is the zio-kafka counterpart of fromJava, and it maps the same fifteen values case by
   * case. Keep both methods in step when adding an operation.
   */
  def fromKafka(aclOperation: zio.kafka.admin.acl.AclOperation): AclOperation = aclOperation match
    case zio.kafka.admin.acl.AclOperation.Unknown         => Unknown
    case zio.kafka.admin.acl.AclOperation.Any             => AclOperation.Any
    case zio.kafka.admin.acl.AclOperation.All             => All
    case zio.kafka.admin.acl.AclOperation.Read            => Read
    case zio.kafka.admin.acl.AclOperation.Write           => Write
    case zio.kafka.admin.acl.AclOperation.Create          => Create
    case zio.kafka.admin.acl.AclOperation.Delete          => Delete
    case zio.kafka.admin.acl.AclOperation.Alter           => Alter
    case zio.kafka.admin.acl.AclOperation.Describe        => Describe
    case zio.kafka.admin.acl.AclOperation.ClusterAction   => ClusterAction
    case zio.kafka.admin.acl.AclOperation.DescribeConfigs => DescribeConfigs
    case zio.kafka.admin.acl.AclOperation.AlterConfigs    => AlterConfigs
    case zio.kafka.admin.acl.AclOperation.IdempotentWrite => IdempotentWrite
    case zio.kafka.admin.acl.AclOperation.CreateTokens    => CreateTokens
    case zio.kafka.admin.acl.AclOperation.DescribeTokens  => DescribeTokens

  /**
   * This is the inverse of fromJava: for every entry x, fromJava(toJava(x)) returns x.
   * AclOperation.Any is written out in full here and in toKafka because the sealed match must name
   * that object explicitly.
   */
  def toJava(aclOperation: AclOperation): org.apache.kafka.common.acl.AclOperation = aclOperation match
    case Unknown           => org.apache.kafka.common.acl.AclOperation.UNKNOWN
    case All               => org.apache.kafka.common.acl.AclOperation.ALL
    case AclOperation.Any  => org.apache.kafka.common.acl.AclOperation.ANY
    case Read              => org.apache.kafka.common.acl.AclOperation.READ
    case Write             => org.apache.kafka.common.acl.AclOperation.WRITE
    case Create            => org.apache.kafka.common.acl.AclOperation.CREATE
    case Delete            => org.apache.kafka.common.acl.AclOperation.DELETE
    case Alter             => org.apache.kafka.common.acl.AclOperation.ALTER
    case Describe          => org.apache.kafka.common.acl.AclOperation.DESCRIBE
    case ClusterAction     => org.apache.kafka.common.acl.AclOperation.CLUSTER_ACTION
    case DescribeConfigs   => org.apache.kafka.common.acl.AclOperation.DESCRIBE_CONFIGS
    case AlterConfigs      => org.apache.kafka.common.acl.AclOperation.ALTER_CONFIGS
    case IdempotentWrite   => org.apache.kafka.common.acl.AclOperation.IDEMPOTENT_WRITE
    case CreateTokens      => org.apache.kafka.common.acl.AclOperation.CREATE_TOKENS
    case DescribeTokens    => org.apache.kafka.common.acl.AclOperation.DESCRIBE_TOKENS

  /**
   * Because this is an extension method, callers write op.toKafka rather than passing op as an
   * argument. It is the inverse of fromKafka, so for example Read.toKafka yields zio-kafka's Read,
   * which fromKafka maps back to Read.
   */
  extension (aclOperation: AclOperation) def toKafka: zio.kafka.admin.acl.AclOperation = aclOperation match
    case Unknown           => zio.kafka.admin.acl.AclOperation.Unknown
    case All               => zio.kafka.admin.acl.AclOperation.All
    case AclOperation.Any  => zio.kafka.admin.acl.AclOperation.Any
    case Read              => zio.kafka.admin.acl.AclOperation.Read
    case Write             => zio.kafka.admin.acl.AclOperation.Write
    case Create            => zio.kafka.admin.acl.AclOperation.Create
    case Delete            => zio.kafka.admin.acl.AclOperation.Delete
    case Alter             => zio.kafka.admin.acl.AclOperation.Alter
    case Describe          => zio.kafka.admin.acl.AclOperation.Describe
    case ClusterAction     => zio.kafka.admin.acl.AclOperation.ClusterAction
    case DescribeConfigs   => zio.kafka.admin.acl.AclOperation.DescribeConfigs
    case AlterConfigs      => zio.kafka.admin.acl.AclOperation.AlterConfigs
    case IdempotentWrite   => zio.kafka.admin.acl.AclOperation.IdempotentWrite
    case CreateTokens      => zio.kafka.admin.acl.AclOperation.CreateTokens
    case DescribeTokens    => zio.kafka.admin.acl.AclOperation.DescribeTokens
