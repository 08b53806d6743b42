package io.alrelin.devtools.api.common.types

import caliban.CalibanError.ExecutionError
import caliban.schema.{ArgBuilder, Schema}
import io.circe.{Decoder, Encoder, KeyDecoder, KeyEncoder}
import nyaya.gen.Gen
import zio.UIO
import zio.prelude.{Covariant, Newtype, Subtype}

object extensions {

  /**
   * Helpers for a zio-prelude Newtype companion. The type class instances are derived from those
   * of the underlying type; decoders and argument builders run the assertion. Their names differ
   * from `schema`, `argBuilder` and `Ordering`, which some companions declare themselves.
   */
  trait Extended[A] { self: Newtype[A] =>

    /** Throws an IllegalArgumentException when the assertion fails. */
    def unsafe(value: A): Type =
      make(value).toEither.fold(errors => throw new IllegalArgumentException(errors.mkString(", ")), identity)

    def unsafeFrom(value: A): Type = unsafe(value)

    def unsafeAll[F[+_]: Covariant](values: F[A]): F[Type] = Covariant[F].map((a: A) => unsafe(a))(values)

    extension (wrapped: Type) def value: A = unwrap(wrapped)

    given extendedCalibanSchema[R](using schema: Schema[R, A]): Schema[R, Type] = schema.contramap(unwrap)

    given extendedArgBuilder(using builder: ArgBuilder[A]): ArgBuilder[Type] =
      builder.flatMap(a => make(a).toEitherWith(errors => ExecutionError(errors.mkString(", "))))

    given extendedEncoder(using encoder: Encoder[A]): Encoder[Type] = encoder.contramap(unwrap)

    given extendedDecoder(using decoder: Decoder[A]): Decoder[Type] =
      decoder.emap(a => make(a).toEitherWith(_.mkString(", ")))

    given extendedKeyEncoder(using encoder: KeyEncoder[A]): KeyEncoder[Type] = encoder.contramap(unwrap)

    given extendedKeyDecoder(using decoder: KeyDecoder[A]): KeyDecoder[Type] =
      KeyDecoder.instance(key => decoder(key).flatMap(make(_).toOption))

    given extendedOrdering(using ordering: Ordering[A]): Ordering[Type] = ordering.on(unwrap)

    given extendedMeta(using meta: doobie.Meta[A]): doobie.Meta[Type] = meta.timap(wrap)(unwrap)

    given extendedTapirSchema(using schema: sttp.tapir.Schema[A]): sttp.tapir.Schema[Type] = schema.map(make(_).toOption)(unwrap)

    given extendedTapirCodec(using codec: sttp.tapir.Codec[String, A, sttp.tapir.CodecFormat.TextPlain])
        : sttp.tapir.Codec[String, Type, sttp.tapir.CodecFormat.TextPlain] =
      codec.mapDecode(a => make(a).toEither.fold(e => sttp.tapir.DecodeResult.Error(a.toString, IllegalArgumentException(e.mkString(", "))), sttp.tapir.DecodeResult.Value(_)))(unwrap)
  }

  /** The same helpers for a Subtype companion. */
  trait ExtendedSub[A] extends Extended[A] { self: Subtype[A] => }

  /** Random version 4 UUIDs for a Newtype over `memeid4s.UUID`. */
  trait UUIDGenerator { self: Newtype[memeid4s.UUID] =>
    def random: UIO[Type] = zio.Random.nextUUID.map(uuid => wrap(memeid.UUID.fromUUID(uuid)))
  }

  implicit class RichGen[A](private val self: Gen[A]) extends AnyVal {
    def coerce[Out]: Gen[Out] = io.alrelin.generation.extensions.coerce(self)[Out]
  }

  /** An unchecked cast of the value type, like `RichGen.coerce`. */
  implicit class RichSerializer[R, A](private val self: zio.kafka.serde.Serializer[R, A]) extends AnyVal {
    def coerce[B]: zio.kafka.serde.Serializer[R, B] = self.asInstanceOf[zio.kafka.serde.Serializer[R, B]]
  }
}
