/*
 * Sealed set of producer modes: Manual holds no settings, while Automatic holds an optional timer,
 * halt duration and count cap.
 */
package io.alrelin.devtools.api.core.model.producer

import io.alrelin.devtools.api.common.types.primitives.PosInt
import zio.Duration

sealed trait ProducerMode

object ProducerMode {
  case object Manual extends ProducerMode
  final case class Automatic(timerOptions: Option[TimerOptions], haltAfter: Option[Duration], maxCount: Option[PosInt])
      extends ProducerMode
}
