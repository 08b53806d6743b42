/*
 * Derives name-based UUIDs by hashing the namespace's two halves and the name bytes with SHA-1.
 * The first sixteen digest bytes are split into two longs, fixed fields are overwritten, and the
 * result is wrapped as a memeid UUID.
 */
package memeid4s.v0_6_0

import memeid.Bits.*
import memeid4s.digest.Digestible

import java.util
import java.nio.charset.StandardCharsets.UTF_8

// Copy paste from memeid 0.6.0
object UUID {

  object V5 {

    private val maskHashed: Long   = 0x0030000000000000L
    private val offsetHashed: Long = 52L

    def from(namespace: memeid4s.UUID, name: String): memeid4s.UUID =
      from(namespace, name.getBytes(UTF_8))

    def from[A](namespace: memeid4s.UUID, nameBytes: Array[Byte]): memeid4s.UUID = {
      val md = java.security.MessageDigest.getInstance("SHA1")
      md.update(toBytes(namespace.getMostSignificantBits))
      md.update(toBytes(namespace.getLeastSignificantBits))
      md.update(nameBytes)
      val bytes = md.digest

      val rawMsb = fromBytes(util.Arrays.copyOfRange(bytes, 0, 8))
      val rawLsb = fromBytes(util.Arrays.copyOfRange(bytes, 8, 16))

      // Writes 5 into the high half under the given mask and offset, which is the version field
      // for V5 UUIDs.
      val msb = writeByte(
        0x000000000000f000L,
        12L,
        rawMsb,
        5L
      )

      // Writes 2 into the low half under maskHashed at offsetHashed.
      val lsb = writeByte(maskHashed, offsetHashed, rawLsb, 2L)

      memeid.UUID.fromUUID(new java.util.UUID(msb, lsb))
    }

    def apply[A](namespace: memeid4s.UUID, local: A)(implicit D: Digestible[A]): memeid4s.UUID =
      from(namespace, D.toByteArray(local))
  }
}
