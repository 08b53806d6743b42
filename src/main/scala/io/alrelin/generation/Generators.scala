/*
 * Builds nyaya random generators from GeneratorOptions descriptions. generator matches each option
 * case and hands off to a numeric, string, byte, JSON, Avro or Protobuf generator. Strings pick a
 * length first, then fill it from a charset-specific character generator. Every branch is cast
 * with coerce so the result fits the path-dependent type opts.T.
 */
package io.alrelin.generation

import io.alrelin.generation.avro.AvroDataGenerator
import io.alrelin.generation.extensions.*
import io.alrelin.generation.json.{*, given}
import io.alrelin.generation.protobuf.ProtobufGenerator
import io.alrelin.generation.types.GenType
import io.alrelin.generation.types.GenType.GenString.Charset
import io.alrelin.generation.types.{ConstType, GeneratorOptions}
import nyaya.gen.{Gen, SizeSpec}

object Generators {

  def doubleGenerator(min: Double, max: Double): Gen[Double] = {
    // If the gap between the two items is infinite, generate in two parts.
    def isInfinity(min: Double, max: Double): Boolean =
      (max - min) == Double.PositiveInfinity || (min - max) == Double.NegativeInfinity

    // When max - min overflows, as with min = -Double.MaxValue and max = Double.MaxValue, the
    // range is split at middle = 0 and one of the two finite halves is chosen before a value is
    // drawn.
    if isInfinity(min, max) then {
      val middle = (min + max) / 2
      Gen.chooseGen(
        Gen.chooseDouble(middle, max),
        Gen.chooseDouble(min, middle)
      )
    } else {
      Gen.chooseDouble(min, max)
    }
  }

  @inline
  def stringGenerator(
      minLength: Int,
      maxLength: Int
  )(charGen: Gen[Char]): Gen[String] =
    // The length is drawn once and that exact size is passed to stringOf, so the result stays
    // within minLength to maxLength.
    Gen.chooseInt(minLength, maxLength).flatMap { i =>
      Gen.stringOf(charGen, SizeSpec.autoFromInt(i))
    }

  @inline
  def stringGeneratorCharset(minLength: Int, maxLength: Int)(
      charset: Charset
  ): Gen[String] =
    charset match {
      case Charset.ASCII =>
        stringGenerator(minLength, maxLength)(Gen.ascii)
      case Charset.Alphanumeric =>
        stringGenerator(minLength, maxLength)(Gen.alphaNumeric)
      case Charset.UTF8 =>
        stringGenerator(minLength, maxLength)(Gen.unicode)
    }

  def generator(opts: GeneratorOptions): Gen[opts.T] =
    opts match {
      case const: ConstType    => Gen.pure(const.value).coerce
      case GenType.GenString(charset, minLength, maxLength) =>
        stringGeneratorCharset(minLength, maxLength)(charset).coerce
      case GenType.GenLong(min, max)   => Gen.chooseLong(min, max).coerce
      case GenType.GenFloat(min, max)  => Gen.chooseFloat(min, max).coerce
      case GenType.GenDouble(min, max) => doubleGenerator(min, max).coerce
      // min and max bound each byte value, and minL and maxL bound the array length; toByte wraps
      // values outside -128..127, so 200 becomes -56.
      case GenType.GenBytes(min, max, minL, maxL) =>
        Gen
          .chooseInt(minL, maxL)
          .flatMap(size =>
            Gen
              .chooseInt(min, max)
              .map(_.toByte)
              .list(SizeSpec.autoFromInt(size))
              .map(_.toArray)
          )
          .coerce
      case GenType.Null    => Gen.pure(null).coerce
      case GenType.AnyJson => anyJson.coerce
      case GenType.Avro(schema, recursionLimit) =>
        new AvroDataGenerator(recursionLimit)
          .generateDataFromSchema(schema)
          .coerce
      case GenType.Protobuf(descriptor, makeAllRequired) =>
        new ProtobufGenerator(makeAllRequired).generate(descriptor).coerce
    }

}
