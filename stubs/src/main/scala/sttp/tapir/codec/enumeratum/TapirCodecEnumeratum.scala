// Stand-in for tapir-enumeratum (not served for Scala 3 here): tapir Schema, Validator and plain Codec for enumeratum entries.
package sttp.tapir.codec.enumeratum

import _root_.enumeratum.{Enum, EnumEntry}
import _root_.enumeratum.values.{StringEnum, StringEnumEntry}
import sttp.tapir.{Codec, CodecFormat, DecodeResult, Schema, Validator}
import sttp.tapir.Schema.SName

/**
 * Instances exist only for EnumEntry and StringEnumEntry. tapir-enumeratum also gives Schema,
 * Validator and Codec instances for the numeric value enums such as IntEnumEntry.
 */
trait TapirCodecEnumeratum {

  private def sName(enumObject: AnyRef): Option[SName] =
    Some(SName(enumObject.getClass.getName.stripSuffix("$")))

  private def validatorEnumEntry[E <: EnumEntry](implicit e: Enum[E]): Validator.Enumeration[E] =
    Validator.enumeration(e.values.toList, v => Some(v.entryName), sName(e))

  implicit def schemaForEnumEntry[E <: EnumEntry](implicit e: Enum[E]): Schema[E] =
    Schema.string[E].validate(validatorEnumEntry[E])

  implicit def plainCodecEnumEntry[E <: EnumEntry](implicit e: Enum[E]): Codec[String, E, CodecFormat.TextPlain] =
    Codec.string
      .mapDecode(s => e.withNameOption(s).fold[DecodeResult[E]](DecodeResult.InvalidValue(Nil))(DecodeResult.Value(_)))(_.entryName)
      .schema(schemaForEnumEntry[E])

  private def validatorStringEnumEntry[E <: StringEnumEntry](implicit e: StringEnum[E]): Validator.Enumeration[E] =
    Validator.enumeration(e.values.toList, v => Some(v.value), sName(e))

  implicit def schemaForStringEnumEntry[E <: StringEnumEntry](implicit e: StringEnum[E]): Schema[E] =
    Schema.string[E].validate(validatorStringEnumEntry[E])

  implicit def plainCodecStringEnumEntry[E <: StringEnumEntry](implicit e: StringEnum[E]): Codec[String, E, CodecFormat.TextPlain] =
    Codec.string
      .mapDecode(s => e.withValueOpt(s).fold[DecodeResult[E]](DecodeResult.InvalidValue(Nil))(DecodeResult.Value(_)))(_.value)
      .schema(schemaForStringEnumEntry[E])
}
