/*
 * Identifiers for connectors and their tasks, as zio-prelude subtypes with ExtendedSub codecs.
 * Names and class names reject only the empty string. Task ids accept zero and above.
 */
package io.alrelin.devtools.api.common.types

import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.{Assertion, Subtype}

object kafkaconnect {
  object ConnectorName extends Subtype[String] with ExtendedSub[String] {
    override inline def assertion: Assertion[String] = !Assertion.isEmptyString
  }
  type ConnectorName = ConnectorName.Type

  object TaskId extends Subtype[Int] with ExtendedSub[Int] {
    override inline def assertion: Assertion[Int] = Assertion.greaterThanOrEqualTo(0)
  }
  type TaskId = TaskId.Type

  object ConnectorClassName extends Subtype[String] with ExtendedSub[String] {
    override inline def assertion: Assertion[String] = !Assertion.isEmptyString
  }
  type ConnectorClassName = ConnectorClassName.Type
}
