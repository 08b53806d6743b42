// Stand-in for tapir-zio-prelude (not served for Scala 3 here): tapir Schema and plain Codec for a zio-prelude newtype, from those of its base type.
package sttp.tapir.codec.zio.prelude.newtype

import _root_.zio.prelude.Newtype
import sttp.tapir.{Codec, CodecFormat, DecodeResult, Schema}

trait TapirNewtypeSupport[A] { self: Newtype[A] =>

  implicit def tapirNewtypeSchema(implicit schema: Schema[A]): Schema[Type] =
    schema.map(a => make(a).toOption)(unwrap)

  /** Decoding checks the newtype's assertion; a rejected value is an invalid value. */
  implicit def tapirNewtypePlainCodec(implicit codec: Codec[String, A, CodecFormat.TextPlain]): Codec[String, Type, CodecFormat.TextPlain] =
    codec.mapDecode(a =>
      make(a).toEither.fold(errors => DecodeResult.Error(a.toString, new IllegalArgumentException(errors.mkString(", "))), DecodeResult.Value(_))
    )(unwrap)
}
