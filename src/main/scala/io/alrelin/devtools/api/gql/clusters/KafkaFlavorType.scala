/*
 * Turns a cluster's optional KafkaFlavor into a flat string enum that Caliban exposes as a GraphQL
 * enum. Only which variant the flavor is survives; its fields are dropped, and a missing flavor
 * becomes Unknown.
 */
package io.alrelin.devtools.api.gql.clusters

import caliban.schema.Schema
import enumeratum.values.*
import io.alrelin.consoleplus.model.KafkaFlavor

/*
  Enumeration mirroring the cluster's KafkaFlavor, so that Caliban derives it as a GraphQL enum.
 */
sealed abstract class KafkaFlavorType(val value: String) extends StringEnumEntry

object KafkaFlavorType extends StringEnum[KafkaFlavorType] {
  case object Gateway   extends KafkaFlavorType("Gateway")
  case object Aiven     extends KafkaFlavorType("Aiven")
  case object Confluent extends KafkaFlavorType("Confluent")
  case object Unknown   extends KafkaFlavorType("Unknown")

  /**
   * findValues gathers the case objects above, and each object's string value equals its name.
   */
  val values: IndexedSeq[KafkaFlavorType] = findValues

  /**
   * For example, Some(KafkaFlavor.Aiven(a, b, c)) gives Aiven whatever its three fields hold, and
   * None gives Unknown.
   */
  def apply(kafkaFlavor: Option[KafkaFlavor]): KafkaFlavorType =
    kafkaFlavor match {
      case Some(KafkaFlavor.Aiven(_,_,_))     => Aiven
      case Some(KafkaFlavor.Gateway(_, _, _, _, _)) => Gateway
      case Some(KafkaFlavor.Confluent(_, _, _, _)) => Confluent
      case None                               => Unknown
    }
  /**
   * Being implicit, this derived schema is found wherever a GraphQL type has a KafkaFlavorType
   * field.
   */
  implicit lazy val calibanSchema: Schema[Any, KafkaFlavorType] = Schema.Auto.derived
}
