/*
 * Models data-masking policies for the API. Three enums (Compliance, Kind, Impact) map by entry
 * name to JSON, Tapir schemas and database strings. Zio-prelude subtypes wrap policy names and
 * group ids. Sealed ADTs describe which resources a policy includes and which users it excludes.
 * Policy holds a policy's settings, and PolicyWithName pairs them with a name through its
 * companion's apply.
 */
package io.alrelin.devtools.api.common.types

import doobie.Meta
import enumeratum.{CirceEnum, Enum, EnumEntry}
import io.circe.derivation.{Configuration, ConfiguredCodec}
import io.circe.{Codec, Decoder, Encoder, KeyDecoder, KeyEncoder}
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.values.Email
import io.alrelin.datamasking.core.{FieldName, Rule}
import io.alrelin.devtools.api.common.types.cluster.TopicNamePattern
import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum
import sttp.tapir.codec.zio.prelude.newtype.TapirNewtypeSupport
import zio.prelude.Subtype

object datamasking {
  /**
   * Every ConfiguredCodec.derived below picks up this default Configuration, so changing it
   * changes the JSON shape of PolicyScope, Resource and User, including how their sum-type cases
   * are tagged.
   */
  private given Configuration = Configuration.default

  sealed trait Compliance extends EnumEntry

  case object Compliance extends Enum[Compliance] with CirceEnum[Compliance] with TapirCodecEnumeratum {
    override def values: IndexedSeq[Compliance] = findValues
    case object `GDPR` extends Compliance
    case object `PCI_DSS` extends Compliance

    implicit val doobieMeta: Meta[Compliance] =
      // Reads are case-insensitive, so a stored "pci_dss" decodes to PCI_DSS. Writes store the
      // exact entry name, which is the backquoted object name. An unknown string fails the read
      // with the "is not a valid Compliance" message.
      Meta[String].tiemap(s => Compliance.withNameInsensitiveOption(s).toRight(s"${s} is not a valid Compliance"))(_.entryName)
  }

  sealed trait Kind extends EnumEntry

  case object Kind extends Enum[Kind] with CirceEnum[Kind] with TapirCodecEnumeratum {
    override def values: IndexedSeq[Kind] = findValues
    case object `PII` extends Kind
    case object `FINANCIAL` extends Kind

    /**
     * Same mapping as Compliance: "pii" reads as PII and is written back as "PII".
     */
    implicit val doobieMeta: Meta[Kind] = Meta[String].tiemap(s => Kind.withNameInsensitiveOption(s).toRight(s"${s} is not a valid Kind"))(_.entryName)
  }

  sealed trait Impact extends EnumEntry

  case object Impact extends Enum[Impact] with CirceEnum[Impact] with TapirCodecEnumeratum {
    override def values: IndexedSeq[Impact] = findValues

    case object `LOW` extends Impact
    case object `HIGH` extends Impact
    case object `CRITICAL` extends Impact

    /**
     * An unrecognised value such as "MEDIUM" fails the read rather than falling back to a default
     * level.
     */
    implicit val doobieMeta: Meta[Impact] = Meta[String].tiemap(s => Impact.withNameInsensitiveOption(s).toRight(s"${s} is not a valid Impact"))(_.entryName)
  }

  object PolicyName extends Subtype[String] with ExtendedSub[String] {
    /**
     * Prefixes the raw name without escaping, e.g. a policy named "ssn" yields
     * "platform:/datamasking/ssn".
     */
    extension (self: Type) def toCRN: String = s"platform:/datamasking/${self.value}"
  }
  type PolicyName = PolicyName.Type

  /**
   * The two lists hold different kinds of value: include takes Resource cases and exclude takes
   * User cases.
   */
  final case class PolicyScope(include: List[Resource], exclude: List[User])

  object PolicyScope {
    implicit val policyScopeCodec: Codec[PolicyScope] = ConfiguredCodec.derived
  }

  sealed trait Resource extends Product with Serializable

  object Resource {
    case object All extends Resource

    final case class Cluster(id: ClusterId) extends Resource

    final case class Topic(name: TopicNamePattern) extends Resource

    final case class ClusterTopic(clusterId: ClusterId, topicName: TopicNamePattern) extends Resource

    implicit val codec: Codec[Resource] = ConfiguredCodec.derived
  }

  object GroupId extends Subtype[Int] with TapirNewtypeSupport[Int] {
    /**
     * GroupId is encoded as a bare JSON number, e.g. 42, and decoding rejects non-integers.
     */
    implicit val groupIdCodec: Codec[GroupId] = wrapAll(Codec.from(Decoder.decodeInt, Encoder.encodeInt))
    /**
     * The key codecs let GroupId serve as a JSON object key, written as the integer's decimal
     * string, e.g. 42 becomes "42".
     */
    implicit val groupIdKeyCodec: KeyEncoder[GroupId] = wrapAll(KeyEncoder.encodeKeyInt)
    implicit val groupIdKeyDecoder: KeyDecoder[GroupId] = wrapAll(KeyDecoder.decodeKeyInt)
  }

  type GroupId = GroupId.Type

  sealed trait User extends Product with Serializable

  object User {
    final case class Group(id: GroupId) extends User

    final case class Single(email: Email) extends User

    implicit val codec: Codec[User] = ConfiguredCodec.derived
  }

  final case class Policy(
      compliance: Compliance,
      maskingRule: Rule,
      kind: Kind,
      impact: Impact,
      fields: Set[FieldName],
      scope: Option[PolicyScope]
  )

  final case class PolicyWithName(
      name: PolicyName,
      compliance: Compliance,
      maskingRule: Rule,
      kind: Kind,
      impact: Impact,
      fields: Set[FieldName],
      scope: Option[PolicyScope]
  )

  object PolicyWithName {
    /**
     * Copies each Policy field next to the given name, so a field added to both case classes must
     * also be copied here.
     */
    def apply(policyName: PolicyName, policy: Policy): PolicyWithName = PolicyWithName(
      name = policyName,
      compliance = policy.compliance,
      maskingRule = policy.maskingRule,
      kind = policy.kind,
      impact = policy.impact,
      fields = policy.fields,
      scope = policy.scope
    )
  }
}
