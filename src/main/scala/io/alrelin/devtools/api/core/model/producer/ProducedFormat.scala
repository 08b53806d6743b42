/*
 * Lists the formats a produced value can take, from plain scalars and raw bytes to JSON, Avro and
 * Protobuf. enumeratum builds the value list from the case objects, Circe codecs use the entry
 * names, and Caliban derives a GraphQL schema.
 */
package io.alrelin.devtools.api.core.model.producer

import caliban.schema.Schema
import enumeratum._

sealed trait ProducedFormat extends EnumEntry

object ProducedFormat extends Enum[ProducedFormat] with CirceEnum[ProducedFormat] {
  implicit lazy val schema: Schema[Any, ProducedFormat] = Schema.Auto.derived

  case object Null     extends ProducedFormat
  case object String   extends ProducedFormat
  case object Long     extends ProducedFormat
  case object Double   extends ProducedFormat
  case object Float    extends ProducedFormat
  case object Bytes    extends ProducedFormat
  case object Json     extends ProducedFormat
  case object Avro     extends ProducedFormat
  case object Protobuf extends ProducedFormat

  override def values: IndexedSeq[ProducedFormat] = findValues
}
