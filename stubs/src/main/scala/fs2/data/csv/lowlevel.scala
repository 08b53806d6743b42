// Stand-in for fs2-data-csv's lowlevel parser (fs2-data not served for Scala 3 here): streaming CSV rows with quoting.
package fs2.data.csv

import cats.data.NonEmptyList
import fs2.{Chunk, Pipe, RaiseThrowable, Stream}

object lowlevel {

  /**
   * Rows of CSV text that arrives in pieces. Cells are split on `separator`; a cell in double quotes
   * may hold separators, line breaks and doubled quotes. Empty lines are skipped. An unclosed
   * quote fails the stream with a CsvException.
   */
  def rows[F[_], T <: CharSequence](separator: Char)(implicit F: RaiseThrowable[F]): Pipe[F, T, Row] = in =>
    Stream.suspend {
      val parser = new Parser(separator)
      in.flatMap(piece => parser.feed(piece).fold(Stream.raiseError[F](_), Stream.chunk)) ++
        Stream.suspend(parser.finish().fold(Stream.raiseError[F](_), Stream.chunk))
    }

  private final class Parser(separator: Char) {
    private var line         = 1L
    private var rowStart     = 1L
    private val cell         = new java.lang.StringBuilder
    private var cells        = Vector.empty[String]
    private var inQuotes     = false
    // After a quote inside a quoted cell: either the closing quote or the first of a doubled one.
    private var quotePending = false
    private var afterCr      = false
    private var started      = false
    private var out          = Vector.newBuilder[Row]

    private def endCell(): Unit = { cells :+= cell.toString; cell.setLength(0) }

    private def endRow(): Unit = {
      if (started) {
        endCell()
        out += Row(NonEmptyList.fromListUnsafe(cells.toList), Some(rowStart))
      }
      cells = Vector.empty
      started = false
    }

    private def step(c: Char): Unit = {
      if (afterCr && c == '\n') { afterCr = false; return }
      afterCr = false
      if (!started) { started = c != '\n' && c != '\r'; rowStart = line }
      if (inQuotes && !quotePending) {
        if (c == '"') quotePending = true
        else { cell.append(c); if (c == '\n') line += 1 }
      } else if (quotePending && c == '"') {
        cell.append('"'); quotePending = false
      } else {
        quotePending = false
        inQuotes = false
        c match {
          case '\n' | '\r' => endRow(); line += 1; afterCr = c == '\r'
          case `separator` => endCell()
          case '"' if cell.length == 0 => inQuotes = true
          case other       => cell.append(other)
        }
      }
    }

    private def drain(): Chunk[Row] = {
      val rows = out.result()
      out = Vector.newBuilder[Row]
      Chunk.from(rows)
    }

    def feed(piece: CharSequence): Either[Throwable, Chunk[Row]] = {
      var i = 0
      while (i < piece.length) { step(piece.charAt(i)); i += 1 }
      Right(drain())
    }

    def finish(): Either[Throwable, Chunk[Row]] =
      if (inQuotes && !quotePending) Left(new CsvException(s"Unclosed quote in the row starting on line $rowStart"))
      else { quotePending = false; inQuotes = false; endRow(); Right(drain()) }
  }
}
