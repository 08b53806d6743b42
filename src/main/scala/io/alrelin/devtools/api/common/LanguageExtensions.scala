package io.alrelin.devtools.api.common

import zio.ZIO
import zio.prelude.{Covariant, Newtype, NonEmptyList, NonEmptySet}
import zio.stream.ZStream

object LanguageExtensions {

  /** Maps the elements inside the collection or option an effect returns. */
  extension [R, E, F[+_]: Covariant, A](self: ZIO[R, E, F[A]])
    def mapC[B](f: A => B): ZIO[R, E, F[B]] = self.map(fa => Covariant[F].map(f)(fa))

  /** Runs `f` on the value when there is one; None stays None. */
  extension [R, E, A](self: ZIO[R, E, Option[A]])
    def flatForEach[R1 <: R, E1 >: E, B](f: A => ZIO[R1, E1, B]): ZIO[R1, E1, Option[B]] =
      self.flatMap(ZIO.foreach(_)(f))

  /** A stream of the effect's one value. */
  extension [R, E, A](self: ZIO[R, E, A]) def toStream(): ZStream[R, E, A] = ZStream.fromZIO(self)

  /** Throws an IllegalArgumentException on an empty collection. */
  extension (self: NonEmptyList.type)
    def unsafe[A](values: Iterable[A]): NonEmptyList[A] =
      NonEmptyList.fromIterableOption(values).getOrElse(throw new IllegalArgumentException("Empty list"))

  /** Throws an IllegalArgumentException on an empty collection. */
  extension (self: NonEmptySet.type)
    def unsafe[A](values: Iterable[A]): NonEmptySet[A] =
      NonEmptySet.fromIterableOption(values).getOrElse(throw new IllegalArgumentException("Empty set"))

  /** Left with `onError` when building the value throws a non-fatal exception. */
  extension (self: Either.type)
    def catchAllBoth[E, A](onError: Throwable => E, value: => A): Either[E, A] =
      try Right(value)
      catch { case scala.util.control.NonFatal(e) => Left(onError(e)) }

  extension [A](self: List[A]) def sumBy(f: A => Int): Int = self.foldLeft(0)(_ + f(_))

  object StringOfInt {
    def unapply(s: String): Option[Int] = s.toIntOption
  }

  /** None when the Java value is null or fails the companion's assertion. */
  def fromJava[A](companion: Newtype[A], value: A): Option[companion.Type] =
    Option(value).flatMap(companion.make(_).toOption)
}
