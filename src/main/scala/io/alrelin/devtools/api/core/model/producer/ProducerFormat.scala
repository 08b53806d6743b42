/*
 * Enumerates the key and value formats a producer can use, as an enumeratum enum whose Caliban
 * schema and argument builder are derived so these values can be returned from and accepted by the
 * GraphQL API.
 */
package io.alrelin.devtools.api.core.model.producer

import caliban.schema.{ArgBuilder, Schema}
import enumeratum._

sealed trait ProducerFormat extends EnumEntry

object ProducerFormat extends Enum[ProducerFormat] {
  implicit lazy val schema: Schema[Any, ProducerFormat]     = Schema.Auto.derived
  implicit lazy val argBuilder: ArgBuilder[ProducerFormat]  = ArgBuilder.Auto.derived

  /**
   * The findValues macro gathers every case object below in declaration order, so adding one
   * extends values with no further change.
   */
  override def values: IndexedSeq[ProducerFormat] = findValues

  case object Json extends ProducerFormat
  case object String extends ProducerFormat
  case object Long extends ProducerFormat
  case object Double extends ProducerFormat
  case object Float extends ProducerFormat
  case object Bytes extends ProducerFormat
  case object Null extends ProducerFormat
  case object AvroWithSchemaRegistry extends ProducerFormat
  case object JsonWithSchemaRegistry extends ProducerFormat
  case object ProtobufWithSchemaRegistry extends ProducerFormat
}
