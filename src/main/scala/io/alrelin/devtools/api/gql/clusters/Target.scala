/*
 * Four enumeratum case objects, with Caliban schema and argument builder derived so the enum can
 * appear in GraphQL output and as an input argument.
 */
package io.alrelin.devtools.api.gql.clusters

import caliban.schema.{ArgBuilder, Schema}
import enumeratum.{Enum, EnumEntry}

sealed trait Target extends EnumEntry
object Target extends Enum[Target] {
  case object Key extends Target
  case object Value extends Target
  case object HeaderKey extends Target
  case object HeaderValue extends Target

  implicit lazy val schema: Schema[Any, Target]    = Schema.Auto.derived
  implicit lazy val argBuilder: ArgBuilder[Target] = ArgBuilder.Auto.derived

  /**
   * findValues is an enumeratum macro that collects the case objects declared in this object, so a
   * new case is listed without editing this line.
   */
  override def values: IndexedSeq[Target] = findValues
}
