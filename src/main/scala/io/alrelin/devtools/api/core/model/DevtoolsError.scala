package io.alrelin.devtools.api.core.model

// Base error class for all Devtools errors
// Serves two purposes, displaying content (potentially nice) messages to users
// and containing more verbose messages and potentially un-serializable causes for server logs
abstract class DevtoolsError(val internalMessage: String, val publicMessage: Option[PublicErrorMessage] = None, val errorCause: Option[Throwable] = None) extends RuntimeException(internalMessage, errorCause.orNull) {

  // Besides the primary constructor (simple message, all the context is included in the message)
  // it can be created with
  // 1. public message, and potentially an un-serializable error cause
  def this(publicMessage: PublicErrorMessage, errorCause: Throwable) = {
    // Option turns a null cause into None, which orNull passes on as no cause.
    this(publicMessage.description, Some(publicMessage), Option(errorCause))
  }

  // 2. public message only
  def this(publicMessage: PublicErrorMessage) = {
    // The public description doubles as the internal log message.
    this(publicMessage.description, Some(publicMessage), None)
  }

}

final case class PublicErrorMessage(
    title: String,   // short label for the error
    description: String, //longer explanation for the error
    help: String = "" // guidance on what the user can do
) {
  def simplified: String = {
    // Without help, no separator is appended.
    if (help.isEmpty)
      description
    else
       // E.g. "Not found" and "Check the name" give "Not found. Check the name"; trim strips only
       // outer whitespace.
       s"${description}. ${help}".trim
  }
}
