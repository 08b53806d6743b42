// Stand-in hosts: the small HTTP layer (JDK com.sun.net.httpserver) shared by the stand-in servers.
package standins

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import io.circe.Json

import java.io.OutputStream
import java.net.{InetAddress, InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets.UTF_8
import java.util.concurrent.Executors

final case class Req(ex: HttpExchange, method: String, path: List[String], query: Map[String, String], body: String) {
  def header(name: String): Option[String] = Option(ex.getRequestHeaders.getFirst(name))
  def flag(name: String): Boolean          = query.get(name).exists(_.equalsIgnoreCase("true"))
  def json: Json =
    if (body.isBlank) Json.obj()
    else
      io.circe.parser.parse(body).fold(
        e => throw Fail(Http.json(400, Json.obj("error_code" -> Json.fromInt(400), "message" -> Json.fromString(e.getMessage)))),
        identity
      )
}

sealed trait Resp
final case class Full(status: Int, body: String, contentType: String, headers: Map[String, String] = Map.empty) extends Resp
final case class Streamed(status: Int, contentType: String, write: OutputStream => Unit)                        extends Resp

/** Thrown by a handler to answer at once with the given response. */
final case class Fail(resp: Full) extends RuntimeException(resp.body, null, false, false)

object Http {
  def json(status: Int, body: Json, contentType: String = "application/json"): Full =
    Full(status, body.dropNullValues.noSpaces, contentType)

  def str(v: Option[String]): Json = v.fold(Json.Null)(Json.fromString)

  private def decode(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), UTF_8)

  def serve(name: String, port: Int)(handle: Req => Resp): HttpServer = {
    val host   = sys.env.getOrElse("STANDINS_HOST", "localhost")
    val server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(host), port), 0)
    server.setExecutor(Executors.newCachedThreadPool())
    server.createContext(
      "/",
      (ex: HttpExchange) =>
        try {
          val uri   = ex.getRequestURI
          val path  = uri.getRawPath.split('/').toList.filter(_.nonEmpty).map(decode)
          val query = Option(uri.getRawQuery).toList
            .flatMap(_.split('&'))
            .filter(_.nonEmpty)
            .map { kv =>
              val (k, v) = kv.span(_ != '=')
              URLDecoder.decode(k, UTF_8) -> URLDecoder.decode(v.drop(1), UTF_8)
            }
            .toMap
          val body = new String(ex.getRequestBody.readAllBytes(), UTF_8)
          val resp =
            try handle(Req(ex, ex.getRequestMethod.toUpperCase, path, query, body))
            catch {
              case Fail(r)      => r
              case e: Exception =>
                System.err.println(s"[$name] ${ex.getRequestMethod} $uri failed: $e")
                json(500, Json.obj("error_code" -> Json.fromInt(50001), "message" -> Json.fromString(String.valueOf(e.getMessage))))
            }
          resp match {
            case Full(status, body, contentType, headers) =>
              val bytes = body.getBytes(UTF_8)
              ex.getResponseHeaders.set("Content-Type", contentType)
              headers.foreach { case (k, v) => ex.getResponseHeaders.set(k, v) }
              if (status == 204) ex.sendResponseHeaders(204, -1)
              else {
                ex.sendResponseHeaders(status, if (bytes.isEmpty) -1 else bytes.length.toLong)
                if (bytes.nonEmpty) ex.getResponseBody.write(bytes)
              }
            case Streamed(status, contentType, write) =>
              ex.getResponseHeaders.set("Content-Type", contentType)
              ex.sendResponseHeaders(status, 0)
              write(ex.getResponseBody)
          }
        } catch { case e: java.io.IOException => () /* client went away */ }
        finally ex.close()
    )
    server.start()
    System.err.println(s"[$name] listening on $host:$port")
    server
  }
}
