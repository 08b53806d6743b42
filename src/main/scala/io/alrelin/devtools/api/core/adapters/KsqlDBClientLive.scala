/*
 * Talks to ksqlDB over HTTP through an sttp backend. Statements are POSTed to `/ksql`, server info
 * comes from GET `/info`, and queries stream from `/query-stream`. For statements, the wanted
 * field is decoded from the first entity in the returned JSON list. A failing answer becomes
 * KsqlDBClientException when its body decodes as a ksqlDB error, otherwise KsqlDBHttpException.
 */
package io.alrelin.devtools.api.core.adapters

import io.alrelin.devtools.api.core.adapters.KsqlDBClient._
import io.circe.parser.parse
import io.circe.syntax._
import io.circe.{Decoder, Json}
import sttp.capabilities.WebSockets
import sttp.capabilities.zio.ZioStreams
import sttp.client3._
import sttp.model.{MediaType, StatusCode}
import zio.stream.{ZPipeline, ZStream}
import zio.{Task, ZIO}

import scala.concurrent.duration.Duration

/** `baseRequest` carries the authentication; `url` is the server's base address. */
final class KsqlDBClientLive(
    backend: SttpBackend[Task, ZioStreams & WebSockets],
    baseRequest: RequestT[Empty, Either[String, String], Any],
    url: String
) extends KsqlDBClient {

  private val base = url.stripSuffix("/")

  /**
   * Tries the ksqlDB error shape first so callers can match on the server's message. Any other
   * body is kept whole in the fallback exception.
   */
  private def error(code: StatusCode, body: String): Throwable =
    parse(body).flatMap(_.as[KsqlDBError]) match {
      case Right(e) => KsqlDBClientException(e, code)
      case Left(_)  => KsqlDBHttpException(code, body)
    }

  /**
   * A Left body comes from a non-2xx status. A Right body that is not valid JSON fails the task
   * with the parse error.
   */
  private def orFail(response: Response[Either[String, String]]): Task[Json] =
    response.body match {
      case Right(body) => ZIO.fromEither(parse(body))
      case Left(body)  => ZIO.fail(error(response.code, body))
    }

  /** Runs statements; the answer is the server's list of entities, one a statement. */
  private def statement(ksql: String): Task[Json] =
    baseRequest
      .post(uri"$base/ksql")
      .header("Accept", "application/vnd.ksql.v1+json")
      .contentType(MediaType.ApplicationJson)
      .body(Json.obj("ksql" -> ksql.asJson, "streamsProperties" -> Json.obj()).noSpaces)
      .send(backend)
      .flatMap(orFail)

  /**
   * `downN(0)` takes the first element of the top-level array. A missing element or field, or a
   * type mismatch, fails the task. For example, with "SHOW STREAMS;" and field `streams`, it
   * returns the list under `streams` in the first entity.
   */
  private def first[A: Decoder](ksql: String, field: String): Task[A] =
    statement(ksql).flatMap(json => ZIO.fromEither(json.hcursor.downN(0).get[A](field)))

  /** None when the statement fails on an unknown name. */
  private def ifKnown[A](call: Task[A], notFound: String): Task[Option[A]] =
    // Only a KsqlDBClientException with a 4xx status whose message contains `notFound` becomes
    // None. Every other failure, 5xx included, passes through unchanged.
    call.map(Some(_)).catchSome {
      case KsqlDBClientException(KsqlDBError(message), code) if code.isClientError && message.contains(notFound) =>
        ZIO.none
    }

  /**
   * Wraps the name in backticks and doubles any backtick inside it, e.g. a`b becomes `a``b`.
   */
  private def quoted(name: String): String = s"`${name.replace("`", "``")}`"

  override def serverInfo(): Task[ServerInfo] =
    baseRequest
      .get(uri"$base/info")
      .send(backend)
      .flatMap(orFail)
      .flatMap(json => ZIO.fromEither(json.hcursor.get[ServerInfo]("KsqlServerInfo")))

  override def showStreamsExtended(): Task[List[SourceDescription]] =
    first[List[SourceDescription]]("SHOW STREAMS EXTENDED;", "sourceDescriptions")

  override def showTablesExtended(): Task[List[SourceDescription]] =
    first[List[SourceDescription]]("SHOW TABLES EXTENDED;", "sourceDescriptions")

  override def getStreams(): Task[List[SourceInfo]] = first[List[SourceInfo]]("SHOW STREAMS;", "streams")

  override def getTables(): Task[List[SourceInfo]] = first[List[SourceInfo]]("SHOW TABLES;", "tables")

  override def getQueries(): Task[List[QueryInfo]] = first[List[QueryInfo]]("SHOW QUERIES;", "queries")

  override def describeSource(name: String): Task[Option[SourceDescription]] =
    // A failure message containing "Could not find" counts as an unknown source.
    ifKnown(first[SourceDescription](s"DESCRIBE ${quoted(name)} EXTENDED;", "sourceDescription"), "Could not find")

  override def explainQuery(queryId: String): Task[Option[QueryDescription]] =
    // A failure message containing "does not exist" counts as an unknown query.
    ifKnown(first[QueryDescription](s"EXPLAIN $queryId;", "queryDescription"), "does not exist")

  override def deleteSource(name: String, sourceType: String): Task[Unit] =
    // `sourceType` is inserted as given, and the server's answer is discarded.
    statement(s"DROP $sourceType ${quoted(name)};").unit

  override def terminateQuery(queryId: String): Task[Unit] = statement(s"TERMINATE $queryId;").unit

  override def executeStatement(ksql: String): Task[Unit] = statement(ksql).unit

  /**
   * The infinite read timeout keeps long-running push queries open. `asStreamUnsafe` hands over
   * the body unread, and a non-2xx answer arrives as its String body.
   */
  override def executeQuery(sql: String, properties: Map[String, String]): Task[Either[String, ZStream[Any, Throwable, Byte]]] =
    baseRequest
      .post(uri"$base/query-stream")
      .header("Accept", "application/vnd.ksqlapi.delimited.v1")
      .contentType(MediaType.ApplicationJson)
      .body(Json.obj("sql" -> sql.asJson, "properties" -> properties.asJson).noSpaces)
      .readTimeout(Duration.Inf)
      .response(asStreamUnsafe(ZioStreams))
      .send(backend)
      .flatMap { response =>
        // Re-frames the bytes as UTF-8 lines, drops blank and whitespace-only lines, and ends
        // every kept line with a newline. For example, `a\n\n b\n` becomes `a\n b\n`.
        response.body match {
          case Right(stream) =>
            // An idle push query sends blank lines to keep the connection open
            ZIO.right(
              stream
                .via(ZPipeline.utf8Decode >>> ZPipeline.splitLines)
                .filter(_.trim.nonEmpty)
                .map(_ + "\n")
                .via(ZPipeline.utf8Encode)
            )
          // A query error is returned as a Left, not a failed task: the server's message when the
          // body is a ksqlDB error, otherwise the raw body.
          case Left(body) =>
            ZIO.left(parse(body).flatMap(_.as[KsqlDBError]).fold(_ => body, _.message))
        }
      }
}
