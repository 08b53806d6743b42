/*
 * Builds random Avro datums for a schema as nyaya Gen generators, walking the schema by type and
 * sending each node to a per-type generator whose ranges come from the schema's "arg.properties"
 * object, decoded with circe into prop structs. An immutable Accumulator, passed implicitly down
 * the recursion, counts how often each named record has been entered so that recursive schemas
 * stop. When that limit is reached, records throw, arrays and maps come out empty, and unions drop
 * the exceeded branches. The result is wrapped in AvroGen with its schema, and asJsonString then
 * renders it either through Avro's JSON encoder or as the shared genericData text.
 */
package io.alrelin.generation.avro

import io.alrelin.generation.Generators.{stringGeneratorCharset, doubleGenerator}
import Codecs._
import io.alrelin.generation.avro.AvroDataGenerator.DEFAULT_AVRO_MAX_RECURSION
import io.alrelin.generation.types.GenType.GenString.Charset
import io.alrelin.serde.deserializers.AlrelinGenericData
import io.alrelin.serde.serializers.JsonToAvro
import io.circe.Decoder
import nyaya.gen.{Gen, SizeSpec}
import org.apache.avro.Schema.Type
import org.apache.avro.generic.GenericData.EnumSymbol
import org.apache.avro.generic.GenericData.Fixed
import org.apache.avro.generic.{GenericData, GenericRecord, GenericRecordBuilder, GenericDatumWriter}
import org.apache.avro.{LogicalTypes, Schema}
import org.apache.avro.util.internal.JacksonUtils
import org.apache.avro.io.EncoderFactory
import zio.{Task, ZIO}
import java.nio.charset.StandardCharsets
import io.alrelin.generation.avro.AvroDataGenerator.genericData

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import scala.jdk.CollectionConverters._

/** Contains an Avro Datum along with its schema
  */
final case class AvroGen(datum: Any, schema: Schema) {

  /** Try to safely convert a datum to String output matching the schema in input, fallback on default Avro `toString` making the JSON more human friendly in case of failure. If the `toString` is actually a valid Json matching our input Schema, we use the Avro JSON encoder.
    */
  def asJsonString: Task[String] = {
    // The textual rendering from the shared genericData instance is both the fallback result and
    // the input fed back into the converter.
    val moreHumanFormat = genericData.toString(datum)
    // resurrect turns defects thrown inside the conversion into ordinary failures, so either
    // captures every outcome and any failure falls through to the human-readable text.
    JsonToAvro.convert(moreHumanFormat, schema, ZIO.none).resurrect.either.flatMap {
      // The Avro JSON encoder is used only when the text converts back into a GenericRecord and
      // that record is not equal to the datum; every other outcome returns the text.
      case Right(Right(data: GenericRecord)) if data != datum =>
        val outputStream = new ByteArrayOutputStream()
        val encoder      = EncoderFactory.get().jsonEncoder(schema, outputStream)
        val writer       = new GenericDatumWriter[Any](schema)
        writer.write(datum, encoder)
        // The encoder buffers its output, so without this flush the stream could still be empty or
        // partial when it is read.
        encoder.flush()
        ZIO.succeed(outputStream.toString(StandardCharsets.UTF_8))
      case _ => {
//        Right json not understood by our converter Left we failed to convert our String to Json, i.e. we need to fallback to human friendly version
        ZIO.succeed(moreHumanFormat)
      }
    }.map {finalResult => finalResult}
  }
}

/**
 * Thrown directly while the generator tree is being built, not inside a Gen, so a bad schema fails
 * at generateDataFromSchema time.
 */
final case class AvroGenerationError(msg: String) extends Throwable(msg)

object AvroDataGenerator {
  /**
   * exceeded means count > max, so with 1 a record enters at count 0, its nested copy at count 1,
   * and a third nesting (count 2) is refused.
   */
  val DEFAULT_AVRO_MAX_RECURSION = 1

  val genericData = new AlrelinGenericData
}

final class AvroDataGenerator(maxRecursion: Int = DEFAULT_AVRO_MAX_RECURSION) {

  /** Passing recursive calls the state of how many times a certain schema has been called on its children.
    * This is then used to bail if the schema is deemed to be recursed to much
    *
    * @param schema Schema we need to generate data for
    */
  def generateDataFromSchema(schema: Schema): Gen[AvroGen] =
    // Each call starts a fresh Accumulator, so recursion counts never carry over between top-level
    // generations.
    generateRecursive(schema)(new Accumulator(maxRecursion)).map {datum => AvroGen(datum = datum, schema = schema)}

  private def generateRecursive(schema: Schema)(implicit acc: Accumulator): Gen[Any] = {

    schema.getType match {
      case Type.RECORD  => generateRecord(schema)
      case Type.UNION   => generateUnion(schema)
      case Type.ARRAY   => generateArray(schema)
      case Type.MAP     => generateMap(schema)
      case Type.ENUM    => generateEnum(schema)
      case Type.STRING  => generateString(schema)
      case Type.INT     => generateInt(schema)
      case Type.LONG    => generateLong(schema)
      case Type.FLOAT   => generateFloat(schema)
      case Type.DOUBLE  => generateDouble(schema)
      case Type.BOOLEAN => generateBoolean(schema)
      case Type.BYTES  => generateBytes(schema)
      case Type.FIXED  => generateFixed(schema)
      case Type.NULL   => Gen.pure(null)
      // Any schema type not listed here aborts generation with an error.
      case t           => throw AvroGenerationError(s"Unrecognized schema type $t")
    }
  }

  private def generateRecord(schema: Schema)(implicit acc: Accumulator): Gen[GenericData.Record] = {

    // Throws rather than building a partial record; unions filter exceeded branches beforehand, so
    // a recursive record under a nullable union ends on its other branch instead.
    if (acc.exceeded(schema))
      throw AvroGenerationError("Reached max recursion depth")
    else {
      // Every field receives the same newAcc, so counts track nesting depth along one path, not
      // how many times a record appears among siblings.
      val newAcc = acc.add(schema)
      val generators: IndexedSeq[Gen[(Schema.Field, Any)]] = schema.getFields.asScala.toIndexedSeq.map {
        field => generateRecursive(field.schema())(newAcc).map(value => field -> value)
      }

      // Gen.sequence keeps the field order, so each value stays paired with its own Field when the
      // builder is filled.
      val sequence: Gen[IndexedSeq[(Schema.Field, Any)]] = Gen.sequence(generators)

      sequence.map {fieldAndValueList =>
        val builder = new GenericRecordBuilder(schema)
        fieldAndValueList.foreach { case (field, value) => builder.set(field, value) }
        builder.build()
      }
    }
  }

  private def generateUnion(schema: Schema)(implicit acc: Accumulator): Gen[Any] = {
    // Only records are ever added to the accumulator, so primitive branches such as null always
    // survive this filter.
    schema.getTypes.asScala.toList.filterNot(acc.exceeded).map(generateRecursive(_)) match {
      // An empty list means either the union had no branches at all or every branch hit the
      // recursion limit, and the error message tells these apart.
      case Nil =>
        if (schema.getTypes.size() == 0)
          throw AvroGenerationError("Empty union")
        else
          throw AvroGenerationError("Reached max recursion depth")
      case head :: Nil => head
      case head :: second :: rest =>
        // Picks one of the remaining branches, each equally likely.
        Gen.chooseGen(head, second :: rest: _*)
    }
  }

  private def generateEnum(schema: Schema): Gen[EnumSymbol] =
    Gen.chooseIndexed_!(
      schema.getEnumSymbols.asScala.toIndexedSeq.map(new GenericData.EnumSymbol(schema, _))
    )

  private def generateMap(schema: Schema)(implicit acc: Accumulator): Gen[java.util.Map[String, Any]] = {
    // Once the value type has reached the limit, an empty map is returned instead of failing.
    if (acc.exceeded(schema.getValueType))
      Gen.pure(new java.util.HashMap[String, Any]())
    else
      // Keys are drawn from the map's own string props and paired with generated values; duplicate
      // keys collapse, so the map can hold fewer entries than were drawn.
      genStringWithCharset(getPropsAsStruct(schema, StringProps()))
        .mapTo(generateRecursive(schema.getValueType), SizeSpec.default)
        .map(_.asJava)
  }

  private def generateTimeMicros(schema: Schema): Gen[Long] = {
    val props = getPropsAsStruct(schema, TimeMicrosProps())
    Gen.chooseLong(props.min, props.max)
  }

  private def generateSimpleLong(schema: Schema): Gen[Long] = {
    // Timestamp logical types share these defaults, so without props a TimestampMillis value lands
    // between 0 and 10000 ms after the epoch.
    val props = getPropsAsStruct(schema, LongProps(min = 0L, max = 10000L))
    Gen.chooseLong(props.min, props.max)
  }

  private def generateLong(schema: Schema): Gen[Long] =
    Option(schema.getLogicalType).flatMap {
      case _: LogicalTypes.TimeMicros             => Some(generateTimeMicros(schema))
      case _: LogicalTypes.LocalTimestampMicros   => Some(generateSimpleLong(schema))
      case _: LogicalTypes.LocalTimestampMillis   => Some(generateSimpleLong(schema))
      case _: LogicalTypes.TimestampMicros        => Some(generateSimpleLong(schema))
      case _: LogicalTypes.TimestampMillis        => Some(generateSimpleLong(schema))
      case _                                      => None
    }.getOrElse(generateSimpleLong(schema))

  private def generateEpochDay(schema: Schema): Gen[Int] = {
    val props = getPropsAsStruct(schema, DateProps())
    // toEpochDay gives a Long that is narrowed to Int; the range bounds come from DateProps dates.
    Gen.chooseInt(props.min.toEpochDay.intValue, props.max.toEpochDay.intValue)
  }

  private def generateTimeMillis(schema: Schema): Gen[Int] = {
    val props = getPropsAsStruct(schema, TimeMillisProps())
    Gen.chooseInt(props.min, props.max)
  }

  private def generateSimpleInt(schema: Schema): Gen[Int] = {
    val props = getPropsAsStruct(schema, IntProps(min = 0, max = 10000))
    Gen.chooseInt(props.min, props.max)
  }

  private def generateInt(schema: Schema): Gen[Int] =
    Option(schema.getLogicalType).flatMap {
      case _: LogicalTypes.Date       => Some(generateEpochDay(schema))
      case _: LogicalTypes.TimeMillis => Some(generateTimeMillis(schema))
      case _                          => None // logical type not supported
      // Should never happen as other logical types are only valid
      // with Schema.Type Long/Bytes/Fixed
    }.getOrElse(generateSimpleInt(schema))

  private def generateFloat(schema: Schema): Gen[Float] = {
    val props = getPropsAsStruct(schema, FloatProps(min = 0f, max = 10000f))
    Gen.chooseFloat(props.min, props.max)
  }

  private def generateDouble(schema: Schema): Gen[Double] = {
    val props = getPropsAsStruct(schema, DoubleProps(min = 0d, max = 10000d))
    doubleGenerator(props.min, props.max)
  }

  private def generateBoolean(schema: Schema): Gen[Boolean] = {
    val props = getPropsAsStruct(schema, BooleanProps())
    // The odds are used only when strictly between 0 and 1; the result is true when the draw
    // exceeds them, so odds 0.3 give true about 70% of the time.
    props.odds
      .filter(odds => odds > 0d && odds < 1d)
      .map { odds =>
        Gen.chooseDouble(0, 1).map(_ > odds)
      }
      .getOrElse(Gen.boolean)
  }

  private def generateArray(schema: Schema)(implicit acc: Accumulator): Gen[java.util.ArrayList[Any]] = {
    if (acc.exceeded(schema.getElementType))
      Gen.pure(new java.util.ArrayList[Any]())
    else {
      val props = getPropsAsStruct(schema, ArrayProps())
      for {
        // The element count is drawn first, then exactly n elements are generated for it.
        n  <- Gen.chooseInt(props.min, props.max)
        xs <- generateRecursive(schema.getElementType).list(SizeSpec.autoFromInt(n))
      } yield {
        val al = new java.util.ArrayList[Any]();
        xs.foreach(al.add)
        al
      }
    }
  }

  private def genStringWithCharset(props: StringProps): Gen[String] =
    stringGeneratorCharset(props.min, props.max)(props.charset)

  private def generateString(schema: Schema): Gen[String] =
    Option(schema.getLogicalType).map(_.getName) match {
      // The uuid logical type ignores any props and always yields a random UUID string.
      case Some("uuid") => Gen.uuid.map(_.toString)
      case _ =>
        genStringWithCharset(
          getPropsAsStruct(schema, StringProps(charset = Charset.Alphanumeric))
        )
    }

  def generateDecimal(decimalLogicalType: LogicalTypes.Decimal): Gen[Array[Byte]] = {
    val precision = decimalLogicalType.getPrecision
    for {
      // Precision 4 draws a magnitude from 0 to 10000 that is truncated to an integer and given a
      // random sign; the scale is not applied, so this is the unscaled value.
      big      <- Gen.chooseDouble(0, Math.pow(10, precision.toDouble))
      positive <- Gen.boolean
    } yield {
      val bigInteger = BigDecimal(big).toBigInt.bigInteger
      if (positive) bigInteger else bigInteger.negate()
    }
  }.map(_.toByteArray)

  private def generateFixed(schema: Schema): Gen[Fixed] =
    (Option(schema.getLogicalType).flatMap {
      case decimalLogicalType: LogicalTypes.Decimal =>
        // toByteArray gives a minimal two's-complement big-endian array, which is widened here to
        // the fixed width.
        Some(generateDecimal(decimalLogicalType).map(padToFixedSize(_, schema.getFixedSize)))
      case _                                        => None
    }.getOrElse(Gen.byte.list(SizeSpec.autoFromInt(schema.getFixedSize)).map(_.toArray))
      .map { bytes =>
        // Without a decimal logical type, exactly getFixedSize random bytes are generated.
        new Fixed(schema, bytes)
      })

  // Sign-extends a two's-complement big-endian value to the given size.
  private def padToFixedSize(bytes: Array[Byte], size: Int): Array[Byte] = {
    // For example, [0x85] (−123) at size 4 becomes FF FF FF 85, and [0x01, 0x00] becomes 00 00 01
    // 00.
    val pad: Byte = if (bytes.nonEmpty && bytes(0) < 0) -1 else 0
    Array.fill[Byte](size - bytes.length)(pad) ++ bytes
  }

  private def generateBytes(schema: Schema) = {
    // Props are decoded even for decimals, but the length range is used only for plain bytes.
    val props = getPropsAsStruct(schema, ByteProps(min = 0, max = 20))

    Option(schema.getLogicalType).flatMap {
      case decimalLogicalType: LogicalTypes.Decimal => Some(generateDecimal(decimalLogicalType).map(ByteBuffer.wrap))
      case _                                        => None
    }.getOrElse(
      Gen.byte
        .list(
          SizeSpec.autoFromSeq(
            props.min to props.max
          )
        )
        .map(bs => ByteBuffer.wrap(bs.toArray))
    )
  }

  def getPropsAsStruct[A](schema: Schema, default: A)(implicit decoder: Decoder[A]): A =
    (for {
      // A missing property, a null JSON node or a failed decode all fall back silently to the
      // given default.
      obj  <- Option(schema.getObjectProp("arg.properties"))
      json <- Option(JacksonUtils.toJsonNode(obj))
      conf <- jacksonToCirce(json).as[A].toOption
    } yield conf).getOrElse(default)

}

/*
 * Used to keep the count of the number of times a schema generator was called recursively
 * */
final private[avro] class Accumulator(max: Int, map: Map[String, Int] = Map.empty) {
  /**
   * Returns a new instance and leaves this one untouched, which is why sibling fields do not see
   * each other's increments.
   */
  def add(schema: Schema): Accumulator = new Accumulator(
    max,
    map.updatedWith(schema.getName) {
      case Some(count) => Some(count + 1)
      case None        => Some(1)
    }
  )
  /**
   * Counts are keyed by schema.getName alone, so different schemas that share a name also share a
   * count.
   */
  def count(schema: Schema): Int       = map.getOrElse(schema.getName, 0)
  def exceeded(schema: Schema): Boolean =
    count(schema) > max
}
