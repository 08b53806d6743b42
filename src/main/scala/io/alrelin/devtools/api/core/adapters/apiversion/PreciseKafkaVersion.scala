/*
 * Models a three-part Kafka version parsed from "major.minor.patch" text, sorted numerically, and
 * narrowed to a KafkaVersion that keeps only major and minor.
 */
package io.alrelin.devtools.api.core.adapters.apiversion

import io.alrelin.devtools.api.common.types.cluster.KafkaVersion

import scala.util.{Failure, Success, Try}

final case class PreciseKafkaVersion(major: Int, minor: Int, patch: Int) {
  /**
   * Patch is dropped: 3.5.1 and 3.5.2 both become "3.5.x"; the greater form adds "+".
   */
  def toKafkaVersion: KafkaVersion                  = KafkaVersion.unsafe(s"$major.$minor.x")
  def toGreaterKafkaVersion: KafkaVersion           = KafkaVersion.unsafe(s"+$major.$minor.x")
  override def toString: String                     = s"$major.$minor.$patch"
}

object PreciseKafkaVersion {
  import io.alrelin.devtools.api.common.LanguageExtensions.StringOfInt

  /**
   * Tuple ordering compares major, then minor, then patch as numbers, so 3.10.0 sorts after 3.9.9.
   */
  given ord: Ordering[PreciseKafkaVersion] = Ordering.by(v => (v.major, v.minor, v.patch))

  def parse(str: String): Try[PreciseKafkaVersion] =
    str match {
      // Text without two dots, or pieces StringOfInt rejects, fail with the same
      // IllegalArgumentException message.
      case s"$a.$b.$c" =>
        (a, b, c) match {
          case (StringOfInt(major), StringOfInt(minor), StringOfInt(patch)) =>
            Success(PreciseKafkaVersion(major, minor, patch))
          case _                                                            =>
            Failure(
              new IllegalArgumentException(
                s"$str is not a valid Kafka version. The expected format is 'major.minor.patch'"
              )
            )
        }
      case _           =>
        Failure(new IllegalArgumentException(s"$str is not a valid Kafka version. The expected format is 'major.minor.patch'"))
    }
}
