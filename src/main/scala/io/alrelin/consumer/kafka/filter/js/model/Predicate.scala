package io.alrelin.consumer.kafka.filter.js.model

import zio.prelude.{Assertion, Subtype}

import scala.collection.immutable.SeqMap

object Predicate {
  type JsScriptName = String
  type JsScriptCode = String

  /** Named JavaScript filters, run in the given order; at least one. */
  object JsScripts extends Subtype[SeqMap[JsScriptName, JsScriptCode]] {
    override def assertion: Assertion[SeqMap[JsScriptName, JsScriptCode]] = Assertion.notEqualTo(SeqMap.empty[JsScriptName, JsScriptCode])
  }
  type JsScripts = JsScripts.Type
}
