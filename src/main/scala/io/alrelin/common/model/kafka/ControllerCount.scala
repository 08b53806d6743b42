/*
 * Declares ControllerCount as a subtype of Int, so it can be used wherever an Int is expected.
 */
package io.alrelin.common.model.kafka

import zio.prelude.Subtype

object ControllerCount extends Subtype[Int]
type ControllerCount = ControllerCount.Type
