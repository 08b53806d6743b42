// Stand-in for memeid's Bits helpers (library not served for Scala 3 here): bit operations on UUID halves.
package memeid

object Bits {

  /** Big-endian bytes of a Long. */
  def toBytes(value: Long): Array[Byte] = {
    val bytes = new Array[Byte](8)
    var i     = 0
    while (i < 8) {
      bytes(i) = (value >>> (56 - 8 * i)).toByte
      i += 1
    }
    bytes
  }

  /** Big-endian Long of the first (at most 8) bytes. */
  def fromBytes(bytes: Array[Byte]): Long =
    bytes.take(8).foldLeft(0L)((acc, b) => (acc << 8) | (b & 0xffL))

  /** Replaces the bits of `value` under `mask` with `byte` shifted left by `offset`. */
  def writeByte(mask: Long, offset: Long, value: Long, byte: Long): Long =
    (value & ~mask) | ((byte << offset) & mask)
}
