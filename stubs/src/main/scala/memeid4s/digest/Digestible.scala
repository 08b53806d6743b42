// Stand-in for memeid4s's Digestible typeclass (library not served for Scala 3 here).
package memeid4s.digest

/** Turns a value into the bytes that a name-based UUID hashes. */
trait Digestible[A] {
  def toByteArray(a: A): Array[Byte]
}
