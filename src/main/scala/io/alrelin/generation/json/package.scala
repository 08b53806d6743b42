/*
 * Generates random circe Json values with nyaya. A private weighted mix feeds the elements and
 * field values of arrays and objects, and those generators refer back to that mix. The recursion
 * tends to stop because scalar weights total 16 against 2 for containers.
 */
package io.alrelin.generation

import io.circe.Json
import nyaya.gen.{Gen, SizeSpec}

package object json {

  /**
   * The array and object generators read this val, so Gen.lazily defers them to break the
   * initialisation cycle.
   */
  private[json] val defaultJsonFrequencies: Gen[Json] = Gen.frequency(
    1 -> anyJsonNull,
    5 -> anyJsonBoolean,
    5 -> anyJsonNumber,
    5 -> anyJsonString,
    1 -> (Gen.reseed >> Gen.lazily(anyJsonArray)),
    1 -> (Gen.reseed >> Gen.lazily(anyJsonObject))
  )

  lazy val anyJsonKey: Gen[String]     = Gen.chooseInt(5, 15).flatMap(i => Gen.stringOf(Gen.alpha, i))
  lazy val anyJsonLong: Gen[Json]      = Gen.long.map(Json.fromLong)
  lazy val anyJsonDecimal: Gen[Json]   = Gen.double.map(d => Json.fromBigDecimal(BigDecimal.valueOf(d)))
  lazy val anyJsonNumber: Gen[Json]    = Gen.chooseGen(anyJsonLong, anyJsonDecimal)
  lazy val anyJsonNull: Gen[Json]      = Gen.pure(Json.Null)
  lazy val anyJsonBoolean: Gen[Json]   = Gen.boolean.map(Json.fromBoolean)
  lazy val anyJsonString: Gen[Json]    = Gen.chooseInt(0, 30).flatMap(i => Gen.stringOf(Gen.alphaNumeric, i)).map(Json.fromString)
  lazy val anyJsonArray: Gen[Json]     = defaultJsonFrequencies.list(SizeSpec.default).map(values => Json.arr(values: _*))
  /**
   * mapTo yields a map, so repeated keys collapse and an object can hold fewer fields than were
   * drawn.
   */
  lazy val anyJsonObject: Gen[Json]    = anyJsonKey.mapTo(defaultJsonFrequencies, SizeSpec.default).map(_.toList).map(fields => Json.obj(fields: _*))

  /**
   * The public entry point. Objects take 10 of the 20 weight units, so half of top-level values
   * are objects.
   */
  val anyJson: Gen[Json] = Gen.frequency(
    1 -> anyJsonNull,
    2 -> anyJsonBoolean,
    2 -> anyJsonNumber,
    2 -> anyJsonString,
    3 -> anyJsonArray,
    10 -> anyJsonObject
  )

}
