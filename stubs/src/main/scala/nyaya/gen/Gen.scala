// Stand-in for nyaya-gen's Gen (library not served for Scala 3 here): random generators over java.util.SplittableRandom.
package nyaya.gen

import java.util.SplittableRandom
import scala.collection.BuildFrom

/** A generator: draws a value from the random state of a run. */
final class Gen[+A](val run: Gen.Ctx => A) {

  def map[B](f: A => B): Gen[B] = new Gen(ctx => f(run(ctx)))

  def flatMap[B](f: A => Gen[B]): Gen[B] = new Gen(ctx => f(run(ctx)).run(ctx))

  /** Runs this generator, drops its value, then runs `next`. */
  def >>[B](next: Gen[B]): Gen[B] = new Gen(ctx => { run(ctx); next.run(ctx) })

  def list(ss: SizeSpec): Gen[List[A]] =
    new Gen(ctx => List.fill(ss.gen.run(ctx))(run(ctx)))

  /** A map from `size` drawn keys; keys drawn twice keep one entry. */
  def mapTo[K >: A, V](gv: Gen[V], ss: SizeSpec): Gen[Map[K, V]] =
    new Gen(ctx => Map.from(List.fill(ss.gen.run(ctx))((run(ctx): K) -> gv.run(ctx))))

  /** One value from a fresh random state. */
  def sample(): A = run(new Gen.Ctx(new SplittableRandom()))
}

object Gen {

  /** The random state of one run. */
  final class Ctx(var random: SplittableRandom)

  final case class Now(millis: Long)

  object Now {

    /** The current time, read on first use and kept. */
    lazy val genNowOnce: Gen[Now] = {
      lazy val now = Now(System.currentTimeMillis())
      new Gen(_ => now)
    }
  }

  final class DateTimeBuilder(genNow: Gen[Now]) {

    /** A date within one year either side of now. */
    def asDate: Gen[java.util.Date] = {
      val yearMillis = 365L * 24 * 3600 * 1000
      genNow.flatMap(now => chooseLong(now.millis - yearMillis, now.millis + yearMillis)).map(new java.util.Date(_))
    }
  }

  def dateTime(implicit genNow: Gen[Now]): DateTimeBuilder = new DateTimeBuilder(genNow)

  def pure[A](a: A): Gen[A] = new Gen(_ => a)

  def lazily[A](g: => Gen[A]): Gen[A] = {
    lazy val gen = g
    new Gen(ctx => gen.run(ctx))
  }

  /** Moves the run on to a new random state split from the current one. */
  val reseed: Gen[Unit] = new Gen(ctx => ctx.random = ctx.random.split())

  def chooseInt(low: Int, high: Int): Gen[Int] = chooseLong(low.toLong, high.toLong).map(_.toInt)

  /** A Long in [low, high], both ends included. */
  def chooseLong(low: Long, high: Long): Gen[Long] = new Gen(ctx =>
    if (low > high) throw new IllegalArgumentException(s"Empty range: $low to $high")
    else if (low == high) low
    else if (high < Long.MaxValue) ctx.random.nextLong(low, high + 1)
    else if (low > Long.MinValue) ctx.random.nextLong(low - 1, high) + 1
    else ctx.random.nextLong()
  )

  def chooseDouble(low: Double, high: Double): Gen[Double] = new Gen(ctx =>
    if (low > high) throw new IllegalArgumentException(s"Empty range: $low to $high")
    else if (low == high) low
    else ctx.random.nextDouble(low, high)
  )

  def chooseFloat(low: Float, high: Float): Gen[Float] =
    chooseDouble(low.toDouble, high.toDouble).map(d => d.toFloat.max(low).min(high))

  def choose[A](a: A, as: A*): Gen[A] = chooseIndexed_!((a +: as).toIndexedSeq)

  def chooseGen[A](g: Gen[A], gs: Gen[A]*): Gen[A] = choose(g, gs*).flatMap(identity)

  /** Throws on an empty collection. */
  def choose_![A](as: IterableOnce[A]): Gen[A] = chooseIndexed_!(as.iterator.toIndexedSeq)

  /** Throws on an empty collection. */
  def chooseIndexed_![A](as: IndexedSeq[A]): Gen[A] = {
    if (as.isEmpty) throw new IllegalArgumentException("Nothing to choose from")
    new Gen(ctx => as(ctx.random.nextInt(as.size)))
  }

  /** Picks a generator with probability proportional to its weight. */
  def frequency[A](x: (Int, Gen[A]), xs: (Int, Gen[A])*): Gen[A] = {
    val all   = (x +: xs).filter(_._1 > 0).toIndexedSeq
    val total = all.map(_._1.toLong).sum
    if (total <= 0) throw new IllegalArgumentException("No positive weight")
    new Gen(ctx => {
      var n = ctx.random.nextLong(total)
      val i = all.indexWhere { case (w, _) => n -= w; n < 0 }
      all(i)._2.run(ctx)
    })
  }

  def sequence[T[X] <: Iterable[X], A](gs: T[Gen[A]])(implicit bf: BuildFrom[T[Gen[A]], A, T[A]]): Gen[T[A]] =
    new Gen(ctx => bf.fromSpecific(gs)(gs.iterator.map(_.run(ctx))))

  def stringOf(cs: Gen[Char], ss: SizeSpec): Gen[String] =
    new Gen(ctx => {
      val n  = ss.gen.run(ctx)
      val sb = new java.lang.StringBuilder(n)
      for (_ <- 0 until n) sb.append(cs.run(ctx))
      sb.toString
    })

  implicit final class GenCharExt(private val cs: Gen[Char]) extends AnyVal {

    /** A string of at least one character. */
    def string1(ss: SizeSpec): Gen[String] = ss.gen.flatMap(n => stringOf(cs, SizeSpec.Exactly(n.max(1))))
  }

  val boolean: Gen[Boolean] = new Gen(_.random.nextBoolean())
  val byte: Gen[Byte]       = new Gen(_.random.nextInt(256).toByte)
  val int: Gen[Int]         = new Gen(_.random.nextInt())
  val long: Gen[Long]       = new Gen(_.random.nextLong())

  /** Any finite double. */
  val double: Gen[Double] = new Gen(ctx => {
    var d = java.lang.Double.longBitsToDouble(ctx.random.nextLong())
    while (d.isNaN || d.isInfinite) d = java.lang.Double.longBitsToDouble(ctx.random.nextLong())
    d
  })

  val positiveInt: Gen[Int]   = chooseInt(1, Int.MaxValue)
  val positiveLong: Gen[Long] = chooseLong(1L, Long.MaxValue)

  /** Any finite float above zero. */
  val positiveFloat: Gen[Float] = new Gen(ctx => {
    var f = java.lang.Float.intBitsToFloat(ctx.random.nextInt() & 0x7fffffff)
    while (f == 0f || f.isNaN || f.isInfinite) f = java.lang.Float.intBitsToFloat(ctx.random.nextInt() & 0x7fffffff)
    f
  })

  val uuid: Gen[java.util.UUID] = new Gen(ctx => new java.util.UUID(ctx.random.nextLong(), ctx.random.nextLong()))

  private def charsOf(s: String): Gen[Char] = chooseIndexed_!(s.toIndexedSeq)

  private val letters = ('a' to 'z').mkString + ('A' to 'Z').mkString

  val alpha: Gen[Char]        = charsOf(letters)
  val alphaNumeric: Gen[Char] = charsOf(letters + ('0' to '9').mkString)

  /** Printable ASCII, space to tilde. */
  val ascii: Gen[Char] = chooseInt(32, 126).map(_.toChar)

  /** Any Unicode BMP character that is not half of a surrogate pair. */
  val unicode: Gen[Char] = new Gen(ctx => {
    var c = ctx.random.nextInt(0x10000).toChar
    while (Character.isSurrogate(c)) c = ctx.random.nextInt(0x10000).toChar
    c
  })
}
