/*
 * Describes how a consume request filters records: by a structured target, by JavaScript predicate
 * scripts, or by both.
 */
package io.alrelin.devtools.api.core.model.consumer

import io.alrelin.consumer.kafka.filter.js.model.Predicate
import io.alrelin.consumer.kafka.filter.FilterTarget

/**
 * Sealed, so pattern matches over filters can be checked for exhaustiveness.
 */
sealed trait ConsumeFilter

object ConsumeFilter {
  final case class StructuredFilter(filterTarget: FilterTarget) extends ConsumeFilter

  final case class JSFilter(jsCode: Predicate.JsScripts) extends ConsumeFilter

  /**
   * Carries a structured target and scripts together.
   */
  final case class StructuredAndThenJSFilter(filterTarget: FilterTarget, jsCode: Predicate.JsScripts)
      extends ConsumeFilter
}
