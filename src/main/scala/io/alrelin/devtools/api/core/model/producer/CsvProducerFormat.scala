/*
 * Turns each CSV cell string into a typed value according to a chosen format, reporting failures
 * as a Left with a readable message. Each format fixes its own result type T, so callers get a
 * value whose type depends on the format instance.
 */
package io.alrelin.devtools.api.core.model.producer

import enumeratum.{Enum, EnumEntry}
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName

import scala.collection.immutable

sealed trait CsvProducerFormat extends EnumEntry {
  type T
  def parse(value: String): Either[String, T]
}

object CsvProducerFormat extends Enum[CsvProducerFormat] {
  // Only the parameterless formats are listed here
  override def values: immutable.IndexedSeq[CsvProducerFormat] =
    // Enumeratum lookups such as withName only search this sequence, so the two schema-registry
    // case classes cannot be found by name.
    immutable.IndexedSeq(Json, String, Long, Double, Float, Null)

  case object Json extends CsvProducerFormat {
    override type T = io.circe.Json

    /**
     * A circe parsing failure is reduced to its message text.
     */
    override def parse(value: String): Either[String, T] = io.circe.parser.parse(value).left.map(_.message)
  }

  case object String extends CsvProducerFormat {
    override type T = java.lang.String

    override def parse(value: String): Either[String, T] = Right(value)
  }

  case object Long extends CsvProducerFormat {
    override type T = scala.Long

    override def parse(value: String): Either[String, T] =
      // For example, "42" gives Right(42L), while "4.2" or "" gives the Left message.
      value.toLongOption.toRight(s"Invalid data format. Long value expected, got $value")
  }

  case object Double extends CsvProducerFormat {
    override type T = scala.Double

    override def parse(value: String): Either[String, T] =
      value.toDoubleOption.toRight(s"Invalid data format. Double value expected, got $value")
  }

  case object Float extends CsvProducerFormat {
    override type T = scala.Float

    override def parse(value: String): Either[String, T] =
      value.toFloatOption.toRight(s"Invalid data format. Float value expected, got $value")
  }

  case object Null extends CsvProducerFormat {
    override type T = scala.Null

    /**
     * The input is ignored, so any cell, even non-empty text, yields Right(null).
     */
    override def parse(value: String): Either[String, T] = Right(null)
  }

  /**
   * Parses exactly like Json; the strategy and subject are only held as data here.
   */
  final case class AvroWithSchemaRegistry(strategy: SubjectNameStrategy, subject: SubjectName) extends CsvProducerFormat {
    override type T = io.circe.Json

    override def parse(value: String): Either[String, T] = io.circe.parser.parse(value).left.map(_.message)
  }

  final case class JsonWithSchemaRegistry(strategy: SubjectNameStrategy, subject: SubjectName) extends CsvProducerFormat {
    override type T = io.circe.Json

    override def parse(value: String): Either[String, T] = io.circe.parser.parse(value).left.map(_.message)
  }
}
