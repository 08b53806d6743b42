package io.alrelin.consumer.kafka

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import io.circe.{Json, parser}
import net.thisptr.jackson.jq.{BuiltinFunctionLoader, JsonQuery, Scope, Versions}

import scala.collection.mutable.ListBuffer
import scala.jdk.CollectionConverters.*
import scala.util.Try

/**
 * Projects JSON text with a jq program (jq 1.6, on jackson-jq), e.g. `.a.b[0]`, `{id: .id}` or
 * `.items | map(.price)`. A program with several outputs gives them as one JSON array.
 */
object JqService {
  private val mapper = new ObjectMapper()
  private val builtins = {
    val scope = Scope.newEmptyScope()
    BuiltinFunctionLoader.getInstance().loadFunctions(Versions.JQ_1_6, scope)
    scope
  }

  def projectAsJson(projection: String, value: String): Either[Throwable, String] =
    parser.parse(value).flatMap(project(projection, _)).map(_.noSpaces)

  def project(projection: String, json: Json): Either[Throwable, Json] =
    Try {
      val outputs = ListBuffer.empty[JsonNode]
      JsonQuery.compile(projection, Versions.JQ_1_6).apply(Scope.newChildScope(builtins), mapper.readTree(json.noSpaces), outputs += _)
      outputs.toList match {
        case List(one) => one
        case several   => mapper.createArrayNode().addAll(several.asJava)
      }
    }.toEither.flatMap(node => parser.parse(mapper.writeValueAsString(node)))
}
