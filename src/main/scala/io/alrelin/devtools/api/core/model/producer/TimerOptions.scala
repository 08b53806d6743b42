/*
 * Pairs a required interval with an optional jitter, both typed as TimerDuration.
 */
package io.alrelin.devtools.api.core.model.producer

import io.alrelin.devtools.api.common.types.producer.TimerDuration

final case class TimerOptions(interval: TimerDuration, jitter: Option[TimerDuration])
