/*
 * Turns a byte stream of semicolon-separated CSV, decoded as UTF-8, into a stream of key/value
 * pairs. The first parsed row is treated as the header and searched for the exact column names
 * "key" and "value". Their positions are carried through the stream as state and applied to every
 * later row. Parser failures become CsvParsingError, and a missing header name or a row too short
 * for either position fails the stream with its own CsvError.
 */
package io.alrelin.devtools.api.core.service

import fs2.data.csv.generic.semiauto.deriveCsvRowDecoder
import fs2.data.csv.{CsvRowDecoder, Row, lowlevel}
import fs2.text.utf8
import zio.interop.catz.asyncInstance
import zio.stream.interop.fs2z._
import zio.stream.{Stream, ZStream}
import zio.{IO, ZIO}

object CsvStreamer {
  final case class KeyAndValue(key: Option[String], value: Option[String])

  implicit val myRowDecoder: CsvRowDecoder[KeyAndValue, String] = deriveCsvRowDecoder[KeyAndValue]

  def toColumnAndLine(stream: Stream[Nothing, Byte]): ZStream[Any, CsvError, KeyAndValue] =
    stream.toFs2Stream
      .through(utf8.decode)
      .through(lowlevel.rows[zio.Task, String](';'))
      .toZStream()
      .mapError(e => CsvError.CsvParsingError(e.getMessage))
      // The first row is the header: it gives the key and value column positions used for every following row.
      .mapAccumZIO(Option.empty[ColumnIndex]) {
        // A header row emits an empty stream and sets the state to Some, so each later row takes
        // the second case; the flatten below merges the emitted streams.
        case (None, row) => findColumn(row).map(header => Some(header) -> ZStream.empty)
        case (Some(columnIndex), row) => findKeyAndValue(columnIndex, row).map(kv => Some(columnIndex) -> ZStream.succeed(kv))
      }
      .flatten

  sealed abstract class CsvError(message: String) extends Throwable(message)

  object CsvError {
    final case class NoKeyHeader(lineNumber: Long, headerLine: String) extends CsvError(s"Missing header `key` on line $lineNumber: `$headerLine``")

    final case class NoValueHeader(lineNumber: Long, headerLine: String) extends CsvError(s"Missing header `value` on line $lineNumber: `$headerLine``")

    final case class KeyIndexNotFound(line: String) extends CsvError(s"Line $line does not contains key column")

    final case class ValueIndexNotFound(line: String) extends CsvError(s"Line $line does not contains value column")

    final case class CsvParsingError(message: String) extends CsvError(message)
  }

  /**
   * Zero-based positions of the two columns within the header row.
   */
  private final case class ColumnIndex(key: Int, value: Int)

  private def buildErrorLineMessage(row: Row): String =
    // Rows without a known line number show -1.
    s"On line number ${row.line.getOrElse(-1)}: `${rowToStr(row)}`"

  private def rowToStr(row: Row): String = row.values.toList.mkString(";")

  private def findColumn(row: Row): IO[CsvError, ColumnIndex] = {
    val columns = row.values.toList

    // The match is exact and case-sensitive and takes the first occurrence; e.g. header
    // "id;value;key" yields ColumnIndex(2, 1).
    val keyIndexOf = columns.indexOf("key")
    val keyZio = keyIndexOf match {
      case -1 => ZIO.fail(CsvError.NoKeyHeader(row.line.getOrElse(-1L), rowToStr(row)))
      case value => ZIO.succeed(value)
    }

    // The key is checked first, so a header lacking both names reports only NoKeyHeader.
    for {
      keyIndex <- keyZio
      valueIndex <- columns.indexOf("value") match {
        case -1 => ZIO.fail(CsvError.NoValueHeader(row.line.getOrElse(-1L), rowToStr(row)))
        case value => ZIO.succeed(value)
      }
    } yield ColumnIndex(keyIndex, valueIndex)
  }

  private def findKeyAndValue(columnIndex: ColumnIndex, row: Row): IO[CsvError, KeyAndValue] = {
    val columns = row.values.toList
    // Each index must be below the row size; with ColumnIndex(2, 1) the row "a;b" has size 2, so
    // it fails with KeyIndexNotFound. Extra cells are ignored.
    if (columns.size <= columnIndex.key) {
      ZIO.fail(CsvError.KeyIndexNotFound(buildErrorLineMessage(row)))
    } else if (columns.size <= columnIndex.value) {
      ZIO.fail(CsvError.ValueIndexNotFound(buildErrorLineMessage(row)))
    } else {
      ZIO.succeed(KeyAndValue(emptyAsNone(columns(columnIndex.key)), emptyAsNone(columns(columnIndex.value))))
    }
  }

  /**
   * Empty cells, including those from ";;", become None instead of Some("").
   */
  private def emptyAsNone(s: String): Option[String] = if (s.isEmpty) None else Some(s)
}
