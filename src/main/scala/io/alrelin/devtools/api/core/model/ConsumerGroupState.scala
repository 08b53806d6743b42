/*
 * Models six consumer group states as an enumeratum enum whose entry names are the case object
 * names. The companion gives that one type codecs for JSON (Circe), HTTP parameters (Tapir),
 * GraphQL (Caliban) and database columns (doobie), and converts each state to zio-kafka's
 * admin-client state.
 */
package io.alrelin.devtools.api.core.model

import caliban.schema.Schema
import enumeratum._
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum
import zio.kafka.admin.AdminClient.{ConsumerGroupState => ZioConsumerGroupState}
sealed trait ConsumerGroupState extends EnumEntry

object ConsumerGroupState
    extends Enum[ConsumerGroupState]
    with CirceEnum[ConsumerGroupState]
    with TapirCodecEnumeratum {

  implicit lazy val schema: Schema[Any, ConsumerGroupState] = {
    import caliban.schema.Schema.auto._

    Schema.gen[Any, ConsumerGroupState]
  }

  implicit lazy val doobieMeta: doobie.Meta[ConsumerGroupState] =
    // Reading matches names case-insensitively, so "stable" decodes to Stable, and unknown text
    // fails with an error message; writing stores the exact entry name.
    doobie.Meta[String].tiemap(string => withNameInsensitiveOption(string).toRight(s"$string is not a valid ConsumerGroupState"))(_.entryName)

  def toZioKafka(state: ConsumerGroupState): ZioConsumerGroupState =
    // The match covers each case object, so adding a state needs a branch here.
    state match {
      case Unknown => ZioConsumerGroupState.Unknown
      case PreparingRebalance => ZioConsumerGroupState.PreparingRebalance
      case CompletingRebalance => ZioConsumerGroupState.CompletingRebalance
      case Stable => ZioConsumerGroupState.Stable
      case Dead => ZioConsumerGroupState.Dead
      case Empty => ZioConsumerGroupState.Empty
    }

  /**
   * findValues gathers the case objects below in declaration order.
   */
  override def values: IndexedSeq[ConsumerGroupState] = findValues

  case object Unknown extends ConsumerGroupState
  case object PreparingRebalance extends ConsumerGroupState
  case object CompletingRebalance extends ConsumerGroupState
  case object Stable extends ConsumerGroupState
  case object Dead extends ConsumerGroupState
  case object Empty extends ConsumerGroupState
}
