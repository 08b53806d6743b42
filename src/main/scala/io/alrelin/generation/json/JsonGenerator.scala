/*
 * Builds random JSON value generators from parsed JSON Schema objects by matching on the schema
 * kind and recursing into referenced, anyOf, array item and object property subschemas. Each
 * builder returns either a generation error or a Gen of circe Json, and a Left from any nested
 * schema rejects the whole schema. Some choices, such as the anyOf branch and how many optional
 * properties appear, are drawn once while the generator is built rather than on each sample. The
 * public entry point builds the generator, draws one sample, converts it back to the org.json form
 * the validator takes, and returns the generator only when that sample validates.
 */
package io.alrelin.generation.json

import com.github.curiousoddman.rgxgen.RgxGen
import io.circe.Json
import nyaya.gen.*
import org.everit.json.schema.*
import org.everit.json.schema.CombinedSchema.{ANY_CRITERION, ValidationCriterion}
import org.json.{JSONArray, JSONObject}
import zio.prelude.*

import java.time.temporal.ChronoUnit
import java.time.{Duration, ZoneOffset}
import scala.annotation.tailrec
import scala.jdk.CollectionConverters.*
import scala.math.BigDecimal.RoundingMode
import scala.util.Try

object JsonGenerator:

  /**
   * Sealed error family; extending RuntimeException gives every case a message that callers can
   * read through getMessage.
   */
  sealed abstract class JsonGenerationError(message: String) extends RuntimeException(message)
  final case class ValidValueImpossible(message: String)    extends JsonGenerationError(message)
  final case class UnsupportedSchema(message: String)       extends JsonGenerationError(message)
  final case class ValidationError(message: String)         extends JsonGenerationError(message)
  /**
   * The criterion is only put into the message; the code here only builds it with ANY_CRITERION.
   */
  final case class EmptySchemaListSchema(criterion: ValidationCriterion)
      extends JsonGenerationError(s"Empty list of schemas when using $criterion combined schema")

  /**
   * Draws a length between min and max first, then that many alphabetic characters.
   */
  private def genAlphaString(min: Int, max: Int): Gen[String] =
    Gen.chooseInt(min, max).flatMap(i => Gen.stringOf(Gen.alpha, i))

  /**
   * Numbers pass through their decimal string into BigDecimal, so an Integer 3 and a Double 3.0
   * both become JSON numbers; values that are neither boolean nor number become their toString as
   * a JSON string.
   */
  private def constToJson(value: Any): Json =
    value match
      case b: java.lang.Boolean => Json.fromBoolean(b)
      case n: java.lang.Number  => Json.fromBigDecimal(BigDecimal(n.toString))
      case other                => Json.fromString(other.toString)

  /*
   * Generate a Json generator from the provided schema. If it can generate a sample that does not
   * validate against the provided schema, it won't return a generator and instead yield an exception.
   */
  def generateFrom(schema: Schema): Either[JsonGenerationError, Gen[Json]] =
    // flatMap leaves builder errors untouched; validation runs only on a successfully built
    // generator.
    generateFromUnsafe(schema).flatMap { gen =>
      // Try turns whatever validate or the org.json conversion throws into ValidationError.
      // Integral numbers are validated as Long so integer schemas accept them, e.g. 5 as 5L, while
      // 2.5 falls back to Double; arrays and objects are printed to text and reparsed as JSONArray
      // or JSONObject.
      Try(
        gen
          .sample()
          .fold(
            schema.validate(null),
            bool => schema.validate(bool),
            number => number.toLong.map(l => schema.validate(l)).getOrElse(schema.validate(number.toDouble)),
            str => schema.validate(str),
            arr => schema.validate(new JSONArray(Json.fromValues(arr).noSpaces)),
            obj => schema.validate(new JSONObject(Json.fromJsonObject(obj).noSpaces))
          )
      ).toEither
        .bimap(
          err => ValidationError(err.getMessage),
          _ => gen
        ) // the validation returns Unit, so we need to "replace it" by the gen (the generator) if successful
    }

  @tailrec
  private def generateFromUnsafe(
      schema: Schema
  ): Either[JsonGenerationError, Gen[Json]] = // This is the JSON generator that we will return
    schema match
      case _: NullSchema            => Right(Gen.pure(Json.Null))
      case _: BooleanSchema         => Right(Gen.boolean.map(b => Json.fromBoolean(b)))
      case c: ConstSchema           => Right(Gen.pure(constToJson(c.getPermittedValue)))
      case enumSchema: EnumSchema   => Right(generate(enumSchema))
      case number: NumberSchema     => generate(number)
      case str: StringSchema        => generate(str)
      case array: ArraySchema       => generate(array)
      case obj: ObjectSchema        => generate(obj)
      case ref: ReferenceSchema     => generateFromUnsafe(ref.getReferredSchema)
      // Only anyOf is handled among combined schemas; allOf, oneOf and others reach the
      // unsupported case.
      case combined: CombinedSchema if combined.getCriterion == ANY_CRITERION =>
        generateAnyOf(combined.getSubschemas.asScala.toList)
      case unsupported =>
        Left(UnsupportedSchema(s"${unsupported.getClass.getSimpleName} is currently not supported"))

  private def generateAnyOf(schemas: List[Schema]): Either[JsonGenerationError, Gen[Json]] =
    schemas match
      case Nil => Left(EmptySchemaListSchema(ANY_CRITERION))
      case head :: tail =>
        // One subschema is sampled here, while building, and the returned generator covers only
        // that branch.
        generateFromUnsafe(Gen.choose(head, tail*).sample())

  private def generate(schema: EnumSchema): Gen[Json] =
    // Picks an index from 0 to size - 1; String.valueOf renders every value, so an enum value of 1
    // comes out as the string "1".
    Gen
      .chooseInt(0, schema.getPossibleValues.size() - 1)
      .map(position => String.valueOf(schema.getPossibleValuesAsList.get(position))) // Everything is a string
      .map(Json.fromString)

  private def generate(schema: NumberSchema): Either[JsonGenerationError, Gen[Json]] =
    // requiresInteger selects the integer path; otherwise bounds and multiples are handled as
    // doubles.
    if schema.requiresInteger() then
      // integer specific logic
      val min = Option(schema.getMinimum)
        .fold(Int.MinValue.toLong)(_.longValue()) // There is no specification of the default minimum for an integer
      val max                       = Option(schema.getMaximum).fold(Int.MaxValue.toLong)(_.longValue())
      // Exclusive bounds are read as flags and shift the limit by one, e.g. an exclusive minimum
      // of 0 becomes 1.
      val adjustedMin               = if schema.isExclusiveMinimum then min + 1 else min
      val adjustedMax               = if schema.isExclusiveMaximum then max - 1 else max
      // multipleOf is read as an int and defaults to 1, which leaves every integer in range
      // eligible.
      val multipleOf                = Option(schema.getMultipleOf).fold(1)(_.intValue())
      // The minimum is divided rounding up and the maximum rounding down, so no multiple is out of
      // bounds. Example: min 7 and multipleOf 5 give 2, which yields 10. Max 23 gives 4, which
      // yields 20, and max -7 gives -2, which yields -10.
      val normalizedMin             = -Math.floorDiv(-adjustedMin, multipleOf.toLong)
      val normalizedMax             = Math.floorDiv(adjustedMax, multipleOf.toLong)
      // Each drawn long is multiplied back by multipleOf, e.g. min 7, max 23 and multipleOf 5 draw
      // 2 to 4 and yield 10, 15 or 20.
      if min > max then
        Left(ValidValueImpossible(s"Impossible to generate a long because min ($min) > max ($max)"))
      else Right(Gen.chooseLong(normalizedMin, normalizedMax).map(l => Json.fromLong(l * multipleOf)))
    else
      // floating point specific logic
      val min = Option(schema.getMinimum)
        .fold(Float.MinValue.toDouble)(_.doubleValue()) // There is no specification of the default min for floating point
      // Without explicit bounds the range is plus or minus Float.MaxValue, widened to double.
      val max         = Option(schema.getMaximum).fold(Float.MaxValue.toDouble)(_.doubleValue())
      // Exclusive bounds move to the adjacent representable double, e.g. an exclusive maximum of
      // 1.0 becomes the largest double below 1.0.
      val adjustedMin = if schema.isExclusiveMinimum then Math.nextUp(min) else min
      val adjustedMax = if schema.isExclusiveMaximum then Math.nextDown(max) else max
      if min > max then
        Left(ValidValueImpossible(s"Impossible to generate a double because min ($min) > max ($max)"))
      else
        // Without multipleOf a double is drawn directly in the adjusted range, and
        // fromDoubleOrNull gives JSON null for a non-finite value.
        Option(schema.getMultipleOf)
          .map { multipleOf =>
            // The bounds are divided by the multiple, the minimum quotient rounded up and the
            // maximum rounded down, so each k * multiple stays in range: min 0.3, max 1.0 and
            // multiple 0.25 give 2 to 4, hence 0.5, 0.75 or 1.0.
            val multiple      = BigDecimal(multipleOf.doubleValue())
            val normalizedMin = BigDecimal(adjustedMin) / multiple
            val normalizedMax = BigDecimal(adjustedMax) / multiple

            Right(
              Gen
                .chooseLong(
                  normalizedMin.setScale(0, RoundingMode.UP).longValue,
                  normalizedMax.setScale(0, RoundingMode.DOWN).longValue
                )
                .map(l => Json.fromBigDecimal(multiple * l))
            )
          }
          .getOrElse(
            Right(Gen.chooseDouble(adjustedMin, adjustedMax).map(Json.fromDoubleOrNull))
          )

  private def generateFromFormat(format: String): Either[JsonGenerationError, Gen[Json]] =
    // The date-time, time and date formats share this UTC timestamp generator anchored on
    // Gen.Now.genNowOnce and print it in ISO form.
    val genOffsetDateTime = Gen.dateTime(Gen.Now.genNowOnce).asDate.map(_.toInstant.atOffset(ZoneOffset.UTC))
    format match
      case "date-time" => Right(genOffsetDateTime.map(date => Json.fromString(date.toString)))
      case "time"      => Right(genOffsetDateTime.map(date => Json.fromString(date.toOffsetTime.toString)))
      case "date"      => Right(genOffsetDateTime.map(date => Json.fromString(date.toLocalDate.toString)))
      // A positive millisecond count becomes an ISO-8601 duration, e.g. 1500 becomes PT1.5S.
      case "duration"  => Right(Gen.positiveLong.map(Duration.of(_, ChronoUnit.MILLIS).toString).map(Json.fromString))
      case "email" =>
        Right(genAlphaString(1, 30).flatMap(uName => genAlphaString(1, 10).map(sName => Json.fromString(s"$uName@$sName.com"))))
      case "hostname" => Right(genAlphaString(1, 30).map(Json.fromString))
      case "uri"      => Right(genAlphaString(1, 30).map(value => s"https://$value.com").map(Json.fromString))
      case "uuid"     => Right(Gen.uuid.map(_.toString).map(Json.fromString))
      case "ipv4" =>
        // Four independent octets from 0 to 255 joined by dots.
        val genIpPart = Gen.chooseInt(0, 255)
        Right(
          genIpPart.flatMap(a =>
            genIpPart.flatMap(b =>
              genIpPart.flatMap(c =>
                genIpPart.map(d => Json.fromString(s"$a.$b.$c.$d"))
              )
            )
          )
        )
      case "ipv6" =>
        // TODO Generate a real IPv6
        Right(Gen.pure(Json.fromString("::1")))
      // Any format name not listed is rejected instead of producing unformatted text.
      case unsupported => Left(UnsupportedSchema(s"$unsupported string format is currently not supported"))

  /**
   * The match treats the format name "unnamed-format" as no format, so pattern, format and length
   * bounds are each supported only on their own.
   */
  private def generate(schema: StringSchema): Either[JsonGenerationError, Gen[Json]] =
    (
      Option(schema.getPattern),
      schema.getFormatValidator.formatName(),
      Option(schema.getMinLength),
      Option(schema.getMaxLength)
    ) match
      case (Some(pattern), "unnamed-format", None, None) =>
        // RgxGen generates a single string while building, and Gen.pure returns it on every
        // sample.
        Right(Gen.pure(Json.fromString(RgxGen.parse(pattern.pattern()).generate())))
      case (None, format, None, None) if format != "unnamed-format" => generateFromFormat(format)
      case (None, "unnamed-format", min, max) =>
        // Missing bounds default to lengths from 1 to 1000.
        val minValue = min.fold(1)(_.intValue())
        val maxValue = max.fold(1000)(_.intValue())
        Right(genAlphaString(minValue, maxValue).map(Json.fromString))
      // Mixed options, e.g. a pattern with minLength or a format with maxLength, are rejected.
      case (pattern, format, min, max) =>
        Left(UnsupportedSchema(s"String schema with options ($pattern, $format, $min, $max) is currently not supported"))

  private def generate(schema: ObjectSchema): Either[JsonGenerationError, Gen[Json]] =
    // patternProperties and propertyNames are rejected before any property is generated.
    if schema.getPatternProperties.asScala.nonEmpty then Left(UnsupportedSchema("pattern properties are currently not supported"))
    else if schema.getPropertyNameSchema ne null then Left(UnsupportedSchema("property names are currently not supported"))
    else {
      val mandatoryProps = schema.getRequiredProperties.asScala.toList
      val allProps       = schema.getPropertySchemas.asScala
      // Optional properties are the declared ones minus the required ones; a required name with no
      // declaration stays mandatory.
      val optionalProps  = allProps.keys.toList.diff(mandatoryProps)
      val min            = Option(schema.getMinProperties).fold(0)(_.intValue())
      val max            = Option(schema.getMaxProperties).fold(Int.MaxValue)(_.intValue())
      // Fails early when the limits cannot be met: more required properties than maxProperties, or
      // fewer declared properties than minProperties.
      if max < mandatoryProps.length then
        Left(ValidValueImpossible(s"More required properties (${mandatoryProps.length}) than specified max ($max)"))
      else if min > allProps.size then Left(ValidValueImpossible(s"Less properties (${allProps.size}) than specified min ($min)"))
      else
        // The optional count is at least what minProperties still needs and at most what
        // maxProperties leaves room for: 2 required, 3 optional, min 4 and max 4 allow exactly 2.
        val minMissingPros       = math.max(0, min - mandatoryProps.length)
        val maxMissingProps      = math.min(optionalProps.length, max - mandatoryProps.length)
        val numberOfMissingProps = Gen.chooseInt(minMissingPros, maxMissingProps).sample()
        // Which optional properties appear comes from scala.util.Random, not from the Gen, and is
        // fixed for every sample of this generator.
        val missingProps         = scala.util.Random.shuffle(optionalProps).take(numberOfMissingProps)
        (missingProps ::: mandatoryProps)
          .forEach { propertyName =>
            // A required name with no property schema yields an error here.
            allProps.get(propertyName) match
              // Each property's generator is paired with its name; forEach gathers the Eithers, so
              // one Left fails the object, and Gen.sequence then merges the pairs into the fields
              // of a single object.
              case Some(propertySchema) => generateFromUnsafe(propertySchema).map(_.map(json => propertyName -> json))
              case None => Left(ValidValueImpossible(s"No schema for required property $propertyName"))
          }
          .map(gens => Gen.sequence(gens).map(fields => Json.fromFields(fields)))

      // TODO take into account "dependent required"
    }

  private def generate(schema: ArraySchema): Either[JsonGenerationError, Gen[Json]] =
    val gens: Either[JsonGenerationError, Gen[List[Json]]] =
      // Tuple-style item schemas give an array with one element per schema, in order.
      Option(schema.getItemSchemas)
        .map { items =>
          items
            .asScala
            .toList
            .forEach(generateFromUnsafe)
            .map(Gen.sequence[List, Json])
        }
        .orElse(
          Option(schema.getAllItemSchema).map { allItem =>
            // Absent minItems or maxItems default to 1 and 10.
            val min   = Option(schema.getMinItems).fold(1)(_.intValue())
            val max   = Option(schema.getMaxItems).fold(10)(_.intValue())
            // The length is drawn for each generated array, between min and max.
            // By default it is 1 to 10.
            val range = min to max
            generateFromUnsafe(allItem).map(_.list(range))
          }
        )
        .getOrElse {
          // That's actually valid to have no specified items
          val min   = Option(schema.getMinItems).fold(1)(_.intValue())
          val max   = Option(schema.getMaxItems).fold(10)(_.intValue())
          val range = min to max
          // With no item schema, elements are plain JSON integers.
          Right(Gen.int.map(Json.fromInt).list(range))
        }

    // TODO handle "contains"

    gens.map(_.map(Json.fromValues))
