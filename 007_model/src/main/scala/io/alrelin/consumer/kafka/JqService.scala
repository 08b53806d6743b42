package io.alrelin.consumer.kafka

import io.circe.{Json, parser}

/**
 * Projects JSON text with a jq path: `.`, `.field`, `.["any key"]`, `[index]`, chained, e.g.
 * `.a.b[0].["c d"]`. A missing field or index gives null, as in jq.
 */
object JqService {
  private val step = """\.([A-Za-z_][A-Za-z0-9_]*)|\.?\["((?:[^"\\]|\\.)*)"\]|\.?\[(\d+)\]|\.""".r

  def projectAsJson(projection: String, value: String): Either[Throwable, String] =
    parser.parse(value).flatMap(project(projection, _)).map(_.noSpaces)

  def project(projection: String, json: Json): Either[Throwable, Json] =
    parse(projection.trim).map(_.foldLeft(json)((j, s) => s(j)))

  private def parse(projection: String): Either[Throwable, List[Json => Json]] = {
    val matches = step.findAllMatchIn(projection).toList
    if (projection.isEmpty || matches.map(_.matched).mkString != projection)
      Left(new IllegalArgumentException(s"Unsupported projection: $projection"))
    else
      Right(matches.map { m =>
        if (m.group(1) != null) field(m.group(1))
        else if (m.group(2) != null) field(m.group(2).replaceAll("""\\(.)""", "$1"))
        else if (m.group(3) != null) (j: Json) => j.asArray.flatMap(_.lift(m.group(3).toInt)).getOrElse(Json.Null)
        else identity[Json]
      })
  }

  private def field(name: String): Json => Json = j => j.asObject.flatMap(_(name)).getOrElse(Json.Null)
}
