// Stand-in for fs2-data-csv's row types and decoders (fs2-data not served for Scala 3 here).
package fs2.data.csv

import cats.data.NonEmptyList

/** A parsed CSV row; `line` is the 1-based line it starts on. */
final case class Row(values: NonEmptyList[String], line: Option[Long])

/** A row with the header of each of its cells. */
final case class CsvRow[Header](values: NonEmptyList[String], headers: NonEmptyList[Header], line: Option[Long]) {
  def apply(header: Header): Option[String] = headers.toList.indexOf(header) match {
    case -1 => None
    case i  => values.toList.lift(i)
  }
}

class CsvException(message: String) extends Exception(message)

final class DecoderError(message: String) extends CsvException(message)

/** Decodes one cell; `absent` is the value of a cell whose column is missing, when that is allowed. */
trait CellDecoder[T] {
  def apply(cell: String): Either[DecoderError, T]
  def absent: Option[T] = None
}

object CellDecoder {
  given CellDecoder[String] = cell => Right(cell)

  /** An empty or missing cell is None. */
  given [T](using d: CellDecoder[T]): CellDecoder[Option[T]] with {
    override def apply(cell: String): Either[DecoderError, Option[T]] = if (cell.isEmpty) Right(None) else d(cell).map(Some(_))
    override def absent: Option[Option[T]]                           = Some(None)
  }
}

trait CsvRowDecoder[T, Header] {
  def apply(row: CsvRow[Header]): Either[DecoderError, T]
}
