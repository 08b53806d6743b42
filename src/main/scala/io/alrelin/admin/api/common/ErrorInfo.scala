/*
 * Defines the REST error body as seven cases that share a title and an optional msg. There is one
 * circe encoder for all of them, a decoder per case, and a tapir output that ties each case to its
 * HTTP status. Encoding writes title and msg, with msg null when absent. On the server the runtime
 * class of the value picks the variant; on a client the response status does.
 */
package io.alrelin.admin.api.common

import io.circe.{Decoder, Encoder, Json}
import io.circe.syntax.*
import sttp.model.StatusCode
import sttp.tapir.{EndpointOutput, Schema, oneOf, oneOfVariant}
import sttp.tapir.json.circe.jsonBody
import scala.reflect.ClassTag

/** The error body of the REST API; each case answers with its own status (output). */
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

  /**
   * One encoder serves the whole trait, and variant reuses it for each case, so every error body
   * has the same two fields.
   */
  given Encoder[ErrorInfo] = e => Json.obj("title" := e.title, "msg" := e.msg)

  /**
   * Reads both fields by name; a missing or null msg becomes None.
   */
  private def decoder[E <: ErrorInfo](make: (String, Option[String]) => E): Decoder[E] =
    Decoder.forProduct2[E, String, Option[String]]("title", "msg")(make)

  given Decoder[BadRequest]     = decoder(BadRequest.apply)
  given Decoder[Unauthorized]   = decoder(Unauthorized.apply)
  given Decoder[Forbidden]      = decoder(Forbidden.apply)
  given Decoder[NotFound]       = decoder(NotFound.apply)
  given Decoder[Conflict]       = decoder(Conflict.apply)
  given Decoder[TooManyRequest] = decoder(TooManyRequest.apply)
  given Decoder[ServerError]    = decoder(ServerError.apply)

  /**
   * Builds one branch of oneOf. The ClassTag lets tapir match a value to its case, and the given
   * status is sent with it.
   */
  private def variant[E <: ErrorInfo: ClassTag: Decoder](status: StatusCode) = {
    given Encoder[E] = Encoder[ErrorInfo].contramap(identity)
    given Schema[E]  = Schema.derived[BadRequest].as[E] // every case has the same fields
    oneOfVariant[E](status, jsonBody[E])
  }

  /** The error output of every REST endpoint. */
  val output: EndpointOutput[ErrorInfo] = oneOf[ErrorInfo](
    variant[BadRequest](StatusCode.BadRequest),
    variant[Unauthorized](StatusCode.Unauthorized),
    variant[Forbidden](StatusCode.Forbidden),
    variant[NotFound](StatusCode.NotFound),
    variant[Conflict](StatusCode.Conflict),
    variant[TooManyRequest](StatusCode.TooManyRequests),
    variant[ServerError](StatusCode.InternalServerError)
  )
}
