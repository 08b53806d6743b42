/*
 * Builds nyaya generators for random JSON test data and two helpers for bounded doubles and
 * strings. Values are drawn from a weighted table covering null, booleans, numbers, strings,
 * nested arrays and nested objects. Objects pair generated field names with values from that
 * table. The only public generator, anyJson, always yields an object. Nesting is reachable only
 * through Gen.lazily and lazy vals, which keeps the recursion between the table and the object
 * generator from running at initialisation.
 */
package io.alrelin.devtools.api.core.model.producer

import io.circe.Json
import io.alrelin.devtools.api.common.types.extensions.RichGen
import nyaya.gen.{Gen, SizeSpec}

import scala.math.BigDecimal.RoundingMode

object generators {
  /**
   * Weights total 35, so about 1 draw in 35 is null, 10 in 35 a number, and 3 in 35 a nested
   * object.
   */
  private val jsonFrequencies = Gen.frequency(
    (1, anyJsonNull),
    (10, anyJsonBoolean),
    (10, anyJsonNumber),
    (10, anyJsonString),
    (1, Gen.reseed >> Gen.lazily(anyJsonArray)),
    (3, Gen.reseed >> Gen.lazily(anyJsonObject))
  )

  private val prefixes = List(
        "customer", "order", "product", "user", "transaction",
        "account", "payment", "session", "report", "invoice",
        "ticket", "device", "notification", "employee", "project",
        "shipment", "supplier", "service", "record", "profile",
        "review", "booking", "event", "message", "list"
      )

  private val types = List(
      "ID", "quantity", "price", "date", "status", "total",
      "balance", "count", "time", "level", "rate", "score",
      "duration", "limit", "index", "mode", "state", "size",
      "number", "ratio", "position", "flag", "percentage", "volume",
      "frequency"
    )

  private lazy val anyPrefixes = Gen.choose_!(prefixes)
  private lazy val anyTypes = Gen.choose_!(types)

  /**
   * For example, "order" with "ID" gives "order_id".
   */
  private lazy val anyFieldName = anyPrefixes.flatMap(prefix => anyTypes.map(typeSuffix => s"${prefix}_${typeSuffix.toLowerCase}"))

  /**
   * The modulo keeps values between 0 and 49999.
   */
  private lazy val anyJsonShort = Gen.positiveInt.map(x => Json.fromInt(x % 50000))

  /**
   * Scale 2 with RoundingMode.DOWN truncates toward zero, so 3.14159 becomes 3.14.
   */
  private lazy val anyJsonDecimal: Gen[Json] = Gen.positiveFloat.map( d =>
    Json.fromBigDecimal(BigDecimal.valueOf(d).setScale(2, RoundingMode.DOWN)))

  private lazy val anyJsonNumber: Gen[Json] = Gen.chooseGen(
    anyJsonShort, anyJsonDecimal
  )

  private lazy val anyJsonNull: Gen[Json] = Gen.pure(Json.Null)

  private lazy val anyJsonBoolean: Gen[Json] = Gen.boolean.map(Json.fromBoolean)

  private lazy val anyJsonString: Gen[Json] = Gen.alphaNumeric.string1(SizeSpec.default).map(Json.fromString)

  private lazy val anyJsonArray: Gen[Json] = {
    for {
      // One element generator is picked per array and reused for every element, so each array
      // holds a single kind of value and has 2 to 5 elements.
      elem <- Gen.choose(anyJsonShort, anyJsonNumber, anyJsonString)
      values <- elem.list(SizeSpec.autoFromSeq(2 to 5))
    } yield Json.fromValues(values)
  }

  private lazy val anyJsonObject: Gen[Json] =
    // Each object gets between 3 and 7 generated keys, with values from the weighted table, so it
    // may nest.
    anyFieldName.mapTo(jsonFrequencies, SizeSpec.OneOf(3 to 7))
      .map(_.toList)
      .map(Json.obj(_: _*))

  val anyJson: Gen[Json] =
    anyJsonObject

  def doubleGenerator(min: Double, max: Double): Gen[Double] = {
    // the width of the range overflows to infinity
    def isInfinity(min: Double, max: Double) =
      // For example, min = -Double.MaxValue and max = Double.MaxValue give a width that overflows
      // to infinity.
      max - min == Double.PositiveInfinity || min - max == Double.NegativeInfinity

    if (isInfinity(min, max)) {
      // In that example the midpoint is 0, so each half has a finite width and is picked with
      // equal chance.
      val middle = (min + max) / 2
      Gen.chooseGen(
        Gen.chooseDouble(middle, max),
        Gen.chooseDouble(min, middle)
      )
    } else {
      Gen.chooseDouble(min, max)
    }
  }

  def stringGenerator[Out](minLength: Int, maxLength: Int)(charGen: Gen[Char]): Gen[Out] = {
    Gen
      .chooseInt(minLength, maxLength)
      .flatMap(n => Gen.stringOf(charGen, SizeSpec.autoFromInt(n)))
      .coerce[Out]
  }
}
