package io.alrelin.admin.api.common

import io.circe.{Decoder, Encoder, Json}
import io.circe.syntax.*

/** The error body of the REST API; each case answers with its own status (EndpointImplicitHelpers). */
sealed trait ErrorInfo {
  def title: String
  def msg: Option[String]
}

object ErrorInfo {
  final case class BadRequest(title: String, msg: Option[String] = None)     extends ErrorInfo
  final case class Unauthorized(title: String, msg: Option[String] = None)   extends ErrorInfo
  final case class Forbidden(title: String, msg: Option[String] = None)      extends ErrorInfo
  final case class NotFound(title: String, msg: Option[String] = None)       extends ErrorInfo
  final case class Conflict(title: String, msg: Option[String] = None)       extends ErrorInfo
  final case class TooManyRequest(title: String, msg: Option[String] = None) extends ErrorInfo
  final case class ServerError(title: String, msg: Option[String] = None)    extends ErrorInfo

  given Encoder[ErrorInfo] = e => Json.obj("title" := e.title, "msg" := e.msg)

  private def decoder[E <: ErrorInfo](make: (String, Option[String]) => E): Decoder[E] =
    Decoder.forProduct2[E, String, Option[String]]("title", "msg")(make)

  given Decoder[BadRequest]     = decoder(BadRequest.apply)
  given Decoder[Unauthorized]   = decoder(Unauthorized.apply)
  given Decoder[Forbidden]      = decoder(Forbidden.apply)
  given Decoder[NotFound]       = decoder(NotFound.apply)
  given Decoder[Conflict]       = decoder(Conflict.apply)
  given Decoder[TooManyRequest] = decoder(TooManyRequest.apply)
  given Decoder[ServerError]    = decoder(ServerError.apply)
}
