/*
 * Defines the producer compression choices offered through the Caliban GraphQL API and converts
 * each one to the matching Kafka client compression type.
 */
package io.alrelin.devtools.api.core.model.producer

import org.apache.kafka.common.record.{CompressionType => KafkaCompressionType}
import enumeratum.EnumEntry
import enumeratum.Enum
import caliban.schema.Schema
import caliban.schema.ArgBuilder

sealed trait ProducerCompressionType extends EnumEntry

object ProducerCompressionType extends Enum[ProducerCompressionType] {
  /**
   * The derived schema and argument builder let GraphQL clients name these case objects as enum
   * values.
   */
  given Schema[Any, ProducerCompressionType] = Schema.Auto.derived
  given ArgBuilder[ProducerCompressionType]  = ArgBuilder.Auto.derived
  case object Gzip extends ProducerCompressionType
  case object Lz4 extends ProducerCompressionType
  case object Snappy extends ProducerCompressionType
  case object None extends ProducerCompressionType
  case object Zstd extends ProducerCompressionType

  /**
   * findValues gathers the case objects at compile time; a new case also needs its own branch in
   * toKafka.
   */
  override def values: IndexedSeq[ProducerCompressionType] =
    findValues

  def toKafka(compressionType: ProducerCompressionType): KafkaCompressionType =
    compressionType match
      case ProducerCompressionType.Gzip   => KafkaCompressionType.GZIP
      case ProducerCompressionType.Lz4    => KafkaCompressionType.LZ4
      case ProducerCompressionType.Snappy => KafkaCompressionType.SNAPPY
      // Qualified, so it means this enum's None, not Scala's Option None.
      case ProducerCompressionType.None   => KafkaCompressionType.NONE
      case ProducerCompressionType.Zstd   => KafkaCompressionType.ZSTD
}
