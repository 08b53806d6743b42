// Stand-in for memeid4s's package object (library not served for Scala 3 here): its UUID type is memeid's.
package object memeid4s {
  type UUID = memeid.UUID
}
