/*
 * Shapes GraphQL error replies: it swaps Caliban's generic "Effect failure" text for a plainer
 * one, and builds an extensions object with code, title, optional message and optional cleaned
 * stack trace.
 */
package io.alrelin.devtools.api

import caliban.ResponseValue
import caliban.ResponseValue.ObjectValue
import caliban.Value.{NullValue, StringValue}
import io.alrelin.errors.ConsoleError

object ErrorHandler {
  def replaceUselessCalibanMessage(msg: String) = {
    if (msg == "Effect failure") {
      "Request failed"
    } else {
      msg
    }
  }

  def extensions(
      errorCode: String,
      errorTitle: String,
      errorMessage: Option[String],
      cause: Option[Throwable]
  ): Option[ResponseValue.ObjectValue] =
    // A missing message or trace becomes NullValue, so all four keys always appear; line
    // separators in the trace become \n, and the trace is trimmed.
    Some(
      ObjectValue(
        List(
          "errorCode"    -> StringValue(errorCode),
          "errorTitle"   -> StringValue(errorTitle),
          "errorMessage" -> errorMessage.fold[caliban.Value](NullValue)(StringValue.apply),
          "stacktrace" -> cause
            .flatMap(ConsoleError.cleanStackTrace)
            .fold[caliban.Value](NullValue)(trace =>
              StringValue(trace.replaceAll(System.lineSeparator(), "\n").trim)
            )
        )
      )
    )
}
