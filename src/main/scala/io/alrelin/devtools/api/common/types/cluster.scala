/*
 * Declares the Kafka-facing value types as zio-prelude subtypes, each paired with a `Type` alias.
 * Types with range or character rules carry assertions. ExtendedSub derives their codecs, schemas
 * and orderings from the underlying type. Values built through `make`, or through a decoder or
 * argument builder from ExtendedSub, must pass the assertion; `wrap`, used here by DiskUsage,
 * skips it. It also holds a SHA-256 hash wrapper that GraphQL sees as a plain string.
 */
package io.alrelin.devtools.api.common.types

import io.alrelin.devtools.api.common.model.TopicPartition
import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.{Assertion, Subtype}

/** Kafka names and numbers. Types read back from brokers as they are carry no assertion. */
object cluster {
  /** Kafka's legal topic characters. */
  object TopicName extends Subtype[String] with ExtendedSub[String] {
    /**
     * Every character must be a letter, digit, dot, underscore or hyphen. The empty string fails
     * and no maximum length is set here.
     */
    override inline def assertion: Assertion[String] = Assertion.matches("[a-zA-Z0-9._-]+")
  }
  type TopicName = TopicName.Type

  /** A topic name in which `*` and `?` are wildcards. */
  object TopicNamePattern extends Subtype[String] with ExtendedSub[String] {
    /**
     * The same set as TopicName plus `*` and `?`, so any valid topic name is also a valid pattern.
     * For example, `orders.*` passes and `orders/x` fails.
     */
    override inline def assertion: Assertion[String] = Assertion.matches("[a-zA-Z0-9._*?-]+")
  }
  type TopicNamePattern = TopicNamePattern.Type

  object PartitionId extends Subtype[Int] with ExtendedSub[Int] {
    /**
     * Zero is a valid id, so only negatives fail.
     */
    override inline def assertion: Assertion[Int] = Assertion.greaterThanOrEqualTo(0)
  }
  type PartitionId = PartitionId.Type

  object PartitionsCount extends Subtype[Int] with ExtendedSub[Int] {
    /**
     * Unlike PartitionId, zero fails here, so the smallest count is 1.
     */
    override inline def assertion: Assertion[Int] = Assertion.greaterThan(0)
  }
  type PartitionsCount = PartitionsCount.Type

  object ReplicationFactor extends Subtype[Int] with ExtendedSub[Int] {
    /**
     * `between` is inclusive, so 1 and 32767 pass. The upper bound is what lets shortNumber narrow
     * to Short.
     */
    override inline def assertion: Assertion[Int] = Assertion.between(1, Short.MaxValue.toInt)

    /**
     * `toShort` keeps the exact value for anything that passed the assertion, e.g. 3 gives 3.
     */
    extension (self: ReplicationFactor) def shortNumber: Short = self.toShort
  }
  type ReplicationFactor = ReplicationFactor.Type

  object NodeId extends Subtype[Int] with ExtendedSub[Int] {
    /**
     * Zero is accepted, so only negative ids fail.
     */
    override inline def assertion: Assertion[Int] = Assertion.greaterThanOrEqualTo(0)
  }
  type NodeId = NodeId.Type

  /** Offsets are never negative; Kafka's -1 for "unknown" fails the assertion. */
  object Offset extends Subtype[Long] with ExtendedSub[Long] {
    override inline def assertion: Assertion[Long] = Assertion.greaterThanOrEqualTo(0L)
  }
  type Offset = Offset.Type

  /**
   * The map itself has no assertion, so an empty map is accepted. Only its Offset values carry a
   * check.
   */
  object BeginningOffsets extends Subtype[Map[TopicPartition, Offset]] with ExtendedSub[Map[TopicPartition, Offset]]
  type BeginningOffsets = BeginningOffsets.Type

  object EndOffsets extends Subtype[Map[TopicPartition, Offset]] with ExtendedSub[Map[TopicPartition, Offset]]
  type EndOffsets = EndOffsets.Type

  /**
   * Like the id and assignor types below, this has no assertion, so the empty string is accepted
   * too.
   */
  object ConsumerGroupName extends Subtype[String] with ExtendedSub[String]
  type ConsumerGroupName = ConsumerGroupName.Type

  object MemberId extends Subtype[String] with ExtendedSub[String]
  type MemberId = MemberId.Type

  object ClientId extends Subtype[String] with ExtendedSub[String]
  type ClientId = ClientId.Type

  object GroupInstanceId extends Subtype[String] with ExtendedSub[String]
  type GroupInstanceId = GroupInstanceId.Type

  object PartitionAssignor extends Subtype[String] with ExtendedSub[String]
  type PartitionAssignor = PartitionAssignor.Type

  object HostName extends Subtype[String] with ExtendedSub[String] {
    /**
     * Only the empty string fails; a name made only of spaces passes.
     */
    override inline def assertion: Assertion[String] = !Assertion.isEmptyString
  }
  type HostName = HostName.Type

  object Rack extends Subtype[String] with ExtendedSub[String]
  type Rack = Rack.Type

  object LogDirPath extends Subtype[String] with ExtendedSub[String]
  type LogDirPath = LogDirPath.Type

  /** A broker version as found from its API versions, e.g. "3.5.x", or "+3.5.x" for that or newer. */
  object KafkaVersion extends Subtype[String] with ExtendedSub[String]
  /**
   * The format in the comment above is not enforced: any string passes.
   */
  type KafkaVersion = KafkaVersion.Type

  object KafkaClusterId extends Subtype[String] with ExtendedSub[String]
  type KafkaClusterId = KafkaClusterId.Type

  /**
   * Config keys and values for topics and brokers are taken as they are, empty included.
   */
  object TopicConfigKey extends Subtype[String] with ExtendedSub[String]
  type TopicConfigKey = TopicConfigKey.Type

  object TopicConfigValue extends Subtype[String] with ExtendedSub[String]
  type TopicConfigValue = TopicConfigValue.Type

  object BrokerConfigKey extends Subtype[String] with ExtendedSub[String]
  type BrokerConfigKey = BrokerConfigKey.Type

  object BrokerConfigValue extends Subtype[String] with ExtendedSub[String]
  type BrokerConfigValue = BrokerConfigValue.Type

  /** Bytes on disk. */
  object DiskUsage extends Subtype[BigInt] with ExtendedSub[BigInt] {
    /**
     * Uses BigInt, so totals over many disks cannot overflow.
     */
    override inline def assertion: Assertion[BigInt] = Assertion.greaterThanOrEqualTo(BigInt(0))

    /**
     * Built with `wrap`, which skips the assertion; zero passes it anyway.
     */
    val zero: DiskUsage = wrap(BigInt(0))

    /**
     * Uses `wrap` too: two non-negative values always add to a non-negative one, e.g. 5 and 7 give
     * 12.
     */
    def plus(a: DiskUsage, b: DiskUsage): DiskUsage = wrap(a + b)

    /**
     * Lets Sum-wrapped usages be combined with zio-prelude's associative operator by delegating to
     * `plus`. No identity is given here, so this instance alone gives no total for an empty
     * collection.
     */
    given zio.prelude.Associative[zio.prelude.newtypes.Sum[DiskUsage]] =
      // `Sum` is a subtype of its base, so `a` and `b` can be passed straight to `plus`.
      zio.prelude.Associative.make((a, b) => zio.prelude.newtypes.Sum(plus(a, b)))
  }
  type DiskUsage = DiskUsage.Type

  /** How far a broker's count is from the average: -1 for none, 0 for the average. */
  object Skew extends Subtype[Double] with ExtendedSub[Double]
  /**
   * No assertion, so the -1 sentinel and any other Double, negatives included, are accepted.
   */
  type Skew = Skew.Type

  object KafkaConnectName extends Subtype[String] with ExtendedSub[String]
  type KafkaConnectName = KafkaConnectName.Type

  /** A client private key in PEM form. */
  object AccessKeyPem extends Subtype[String] with ExtendedSub[String]
  type AccessKeyPem = AccessKeyPem.Type

  /** The SHA-256 hex digest of a value of A, sent in place of the value itself. */
  final case class SegmentHash[A](hash: String)
  /**
   * `A` is only a marker type; nothing ties the hashed string to it.
   */
  object SegmentHash {
    /**
     * Encodes the string as UTF-8 and digests it with SHA-256. Each of the 32 bytes is written as
     * two lowercase hex digits, giving 64 characters. Equal strings always give equal hashes.
     */
    def hash[A](value: String): SegmentHash[A] =
      SegmentHash(
        java.security.MessageDigest
          .getInstance("SHA-256")
          .digest(value.getBytes(java.nio.charset.StandardCharsets.UTF_8))
          .map("%02x".format(_))
          .mkString
      )

    /**
     * For every `A`, GraphQL sees only the hex string.
     */
    given segmentHashSchema[A]: caliban.schema.Schema[Any, SegmentHash[A]] = caliban.schema.Schema.stringSchema.contramap(_.hash)
  }
}
