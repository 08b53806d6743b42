// Stand-in for fs2-data-json-circe's builder (fs2-data not served for Scala 3 here): makes circe Json values.
package fs2.data.json.circe

import fs2.data.json.Builder
import io.circe.{Json, JsonNumber}

implicit object CirceBuilder extends Builder[Json] {
  override def makeObject(fields: Iterable[(String, Json)]): Json = Json.fromFields(fields)
  override def makeArray(values: Iterable[Json]): Json            = Json.fromValues(values)
  override def makeNull: Json                                     = Json.Null
  override def makeTrue: Json                                     = Json.True
  override def makeFalse: Json                                    = Json.False
  override def makeString(s: String): Json                        = Json.fromString(s)
  override def makeNumber(n: String): Json =
    JsonNumber.fromString(n).map(Json.fromJsonNumber).getOrElse(throw new fs2.data.json.JsonException(s"Invalid number: $n"))
}
