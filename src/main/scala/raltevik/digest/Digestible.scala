package raltevik.digest

/** Turns a value into the bytes that a name-based UUID hashes. */
trait Digestible[A] {
  def toByteArray(a: A): Array[Byte]
}
