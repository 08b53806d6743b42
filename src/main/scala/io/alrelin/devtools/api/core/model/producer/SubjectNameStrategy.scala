/*
 * Defines the subject-naming choices a producer request can carry. Derived Caliban schema and
 * argument builders expose them to GraphQL, and toConfluent turns each into a new serializer
 * strategy instance.
 */
package io.alrelin.devtools.api.core.model.producer

import caliban.schema.{ArgBuilder, Schema}
import enumeratum.{Enum, EnumEntry}

import scala.collection.immutable

sealed trait SubjectNameStrategy extends EnumEntry {
  import io.confluent.kafka.serializers.subject

  /** The serializer-side strategy of the same name. */
  def toConfluent: subject.strategy.SubjectNameStrategy = this match {
    case SubjectNameStrategy.TopicName       => new subject.TopicNameStrategy()
    case SubjectNameStrategy.RecordName      => new subject.RecordNameStrategy()
    // RecordTopicName maps to TopicRecordNameStrategy, whose name puts the words in the other
    // order.
    case SubjectNameStrategy.RecordTopicName => new subject.TopicRecordNameStrategy()
  }
}

object SubjectNameStrategy extends Enum[SubjectNameStrategy] {
  case object TopicName       extends SubjectNameStrategy
  case object RecordName      extends SubjectNameStrategy
  case object RecordTopicName extends SubjectNameStrategy

  /**
   * findValues collects the case objects declared above, in declaration order. Any new object also
   * needs its own toConfluent case.
   */
  val values: immutable.IndexedSeq[SubjectNameStrategy] = findValues

  implicit lazy val schema: Schema[Any, SubjectNameStrategy] = Schema.Auto.derived[SubjectNameStrategy]
  implicit lazy val argBuilder: ArgBuilder[SubjectNameStrategy] = ArgBuilder.Auto.derived[SubjectNameStrategy]
}
