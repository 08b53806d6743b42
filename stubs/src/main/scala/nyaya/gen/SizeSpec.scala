// Stand-in for nyaya-gen's SizeSpec (library not served for Scala 3 here): how many elements a collection generator draws.
package nyaya.gen

import scala.language.implicitConversions

sealed trait SizeSpec {
  def gen: Gen[Int]
}

object SizeSpec {

  /** Sizes from 0 to 8, small enough that recursive generators (JSON in JSON) stay finite. */
  val default: SizeSpec = OneOf(0 to 8)

  final case class Exactly(size: Int) extends SizeSpec {
    override def gen: Gen[Int] = Gen.pure(size.max(0))
  }

  /** One of the given sizes, equally likely; an empty set of sizes means size 0. */
  final case class OneOf(sizes: IndexedSeq[Int]) extends SizeSpec {
    override def gen: Gen[Int] =
      if (sizes.isEmpty) Gen.pure(0) else Gen.chooseIndexed_!(sizes).map(_.max(0))
  }

  implicit def autoFromInt(size: Int): SizeSpec                = Exactly(size)
  implicit def autoFromSeq(sizes: IndexedSeq[Int]): SizeSpec   = OneOf(sizes)
}
