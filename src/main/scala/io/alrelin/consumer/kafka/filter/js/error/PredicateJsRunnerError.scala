package io.alrelin.consumer.kafka.filter.js.error

import io.alrelin.consumer.kafka.filter.js.model.Predicate.JsScriptName

import scala.collection.immutable.SeqMap

sealed abstract class PredicateJsRunnerError(message: String, cause: Throwable = null) extends Exception(message, cause)

object PredicateJsRunnerError {
  /** The scripts that do not compile, each with the engine's error. */
  final case class SyntaxError(invalidScripts: SeqMap[JsScriptName, String])
      extends PredicateJsRunnerError(
        invalidScripts.map { case (name, error) => s"Invalid JavaScript filter '$name': $error" }.mkString("\n")
      )

  /** The JavaScript engine could not be set up. */
  final case class ContextError(cause: Throwable)
      extends PredicateJsRunnerError(s"Unable to set up the JavaScript engine: ${cause.getMessage}", cause)
}
