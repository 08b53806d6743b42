// Stand-in for memeid's UUID (library not served for Scala 3 here): a UUID value over java.util.UUID.
package memeid

final class UUID private (val asJava: java.util.UUID) {
  def getMostSignificantBits: Long  = asJava.getMostSignificantBits
  def getLeastSignificantBits: Long = asJava.getLeastSignificantBits

  override def equals(other: Any): Boolean = other match {
    case that: UUID => asJava == that.asJava
    case _          => false
  }
  override def hashCode: Int      = asJava.hashCode
  override def toString: String   = asJava.toString
}

object UUID {
  def fromUUID(uuid: java.util.UUID): UUID = new UUID(uuid)

  /** Throws IllegalArgumentException on a string that is not a UUID. */
  def fromString(s: String): UUID = new UUID(java.util.UUID.fromString(s))
}
