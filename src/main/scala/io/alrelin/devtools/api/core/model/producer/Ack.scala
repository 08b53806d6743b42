/*
 * Enumerates producer acknowledgement levels, lets GraphQL expose and accept them through Caliban,
 * and maps each one to a Kafka acks setting.
 */
package io.alrelin.devtools.api.core.model.producer

import caliban.schema.{ArgBuilder, Schema}
import enumeratum.{Enum, EnumEntry}

sealed trait Ack extends EnumEntry

object Ack extends Enum[Ack] {

  implicit lazy val schema: Schema[Any, Ack]       = Schema.Auto.derived
  implicit lazy val argBuilder: ArgBuilder[Ack] = ArgBuilder.Auto.derived

  case object None   extends Ack
  case object Leader extends Ack
  case object All    extends Ack

  override def values: IndexedSeq[Ack] = findValues

  /**
   * The match covers every case of the sealed trait, so the compiler warns if a new level is added
   * without a mapping; for example, Leader yields "1".
   */
  def toKafkaConfig(ack: Ack): String =
    ack match {
      case Ack.None   => "0"
      case Ack.Leader => "1"
      case Ack.All    => "all"
    }
}
