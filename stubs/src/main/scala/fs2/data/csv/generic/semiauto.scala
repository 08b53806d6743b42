// Stand-in for fs2-data-csv-generic's semiauto derivation (fs2-data not served for Scala 3 here): a case class decoded from a row by header names.
package fs2.data.csv.generic

import fs2.data.csv.{CellDecoder, CsvRow, CsvRowDecoder, DecoderError}

import scala.compiletime.{constValueTuple, summonAll}
import scala.deriving.Mirror

object semiauto {

  /** Each field reads the cell under the header of its name; a missing column is allowed only for an Option field. */
  inline def deriveCsvRowDecoder[T](using m: Mirror.ProductOf[T]): CsvRowDecoder[T, String] =
    new ByHeaders[T](
      constValueTuple[m.MirroredElemLabels].toList.asInstanceOf[List[String]],
      summonAll[Tuple.Map[m.MirroredElemTypes, CellDecoder]].toList.asInstanceOf[List[CellDecoder[Any]]],
      values => m.fromProduct(Tuple.fromArray(values.map(_.asInstanceOf[Object]).toArray))
    )

  final class ByHeaders[T](names: List[String], decoders: List[CellDecoder[Any]], make: Vector[Any] => T)
      extends CsvRowDecoder[T, String] {

    override def apply(row: CsvRow[String]): Either[DecoderError, T] =
      names
        .zip(decoders)
        .foldLeft[Either[DecoderError, Vector[Any]]](Right(Vector.empty)) { case (acc, (name, decoder)) =>
          acc.flatMap { done =>
            row(name) match {
              case Some(cell) => decoder(cell).map(done :+ _)
              case None =>
                decoder.absent.map(done :+ _).toRight(new DecoderError(s"Missing column $name on line ${row.line.getOrElse(-1L)}"))
            }
          }
        }
        .map(make)
  }
}
