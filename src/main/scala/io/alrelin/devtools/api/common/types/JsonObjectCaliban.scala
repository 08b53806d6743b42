/*
 * Carries JsonObject through GraphQL as a string: output is compact JSON text, and input is parsed
 * back into an object.
 */
package io.alrelin.devtools.api.common.types

import caliban.CalibanError.ExecutionError
import caliban.schema.{ArgBuilder, Schema}
import io.circe.{Json, JsonObject}
import io.circe.parser.parse as parseJson

object JsonObjectCaliban {
  implicit lazy val jsonObjectCalibanSchema: Schema[Any, JsonObject]       = Schema.stringSchema.contramap(Json.fromJsonObject(_).noSpaces)
  implicit lazy val jsonObjectCalibanArgBuilder: ArgBuilder[JsonObject] =
    // JSON that parses but is not an object, such as "[1]", fails with "Expected json object".
    ArgBuilder.string.flatMap { s =>
      parseJson(s)
        .left
        .map(e => ExecutionError(e.message))
        .flatMap(_.asObject.toRight(ExecutionError("Expected json object")))
    }
}
