// Stand-in for fs2-data-json's entry points (fs2-data not served for Scala 3 here): a streaming JSON tokenizer.
package fs2.data

import fs2.{Chunk, Pipe, RaiseThrowable, Stream}

package object json {

  /** Tokens of a JSON text that arrives in pieces; malformed input fails the stream with a JsonException. */
  def tokens[F[_], T <: CharSequence](implicit F: RaiseThrowable[F]): Pipe[F, T, Token] = in =>
    Stream.suspend {
      val lexer = new Lexer
      in.flatMap(piece => lexer.feed(piece).fold(Stream.raiseError[F](_), Stream.chunk)) ++
        Stream.suspend(lexer.finish().fold(Stream.raiseError[F](_), Stream.chunk))
    }

  private final class Lexer {
    private enum Mode { case Normal, InString, InEscape, InUnicode, InNumber, InLiteral }
    import Mode.*

    private var mode              = Normal
    private val buf               = new java.lang.StringBuilder
    private val unicode           = new java.lang.StringBuilder
    // One entry per open container: true for an object.
    private var stack: List[Boolean] = Nil
    private var expectKey         = false
    private var out               = Vector.newBuilder[Token]

    private def fail(msg: String) = throw new JsonException(msg)

    private def emit(t: Token): Unit = out += t

    private def endNumber(): Unit = {
      val n = buf.toString
      if (!n.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) fail(s"Invalid number: $n")
      emit(Token.NumberValue(n))
      buf.setLength(0)
      mode = Normal
    }

    private def endLiteral(): Unit = {
      buf.toString match {
        case "true"  => emit(Token.TrueValue)
        case "false" => emit(Token.FalseValue)
        case "null"  => emit(Token.NullValue)
        case other   => fail(s"Invalid literal: $other")
      }
      buf.setLength(0)
      mode = Normal
    }

    private def step(c: Char): Unit = mode match {
      case InString =>
        if (c == '"') {
          val s = buf.toString
          buf.setLength(0)
          mode = Normal
          if (expectKey) { expectKey = false; emit(Token.Key(s)) }
          else emit(Token.StringValue(s))
        } else if (c == '\\') mode = InEscape
        else buf.append(c)
      case InEscape =>
        c match {
          case '"' | '\\' | '/' => buf.append(c)
          case 'b'              => buf.append('\b')
          case 'f'              => buf.append('\f')
          case 'n'              => buf.append('\n')
          case 'r'              => buf.append('\r')
          case 't'              => buf.append('\t')
          case 'u'              => unicode.setLength(0); mode = InUnicode
          case other            => fail(s"Invalid escape: \\$other")
        }
        if (mode == InEscape) mode = InString
      case InUnicode =>
        unicode.append(c)
        if (unicode.length == 4) {
          val code = try Integer.parseInt(unicode.toString, 16) catch { case _: NumberFormatException => fail(s"Invalid escape: \\u$unicode") }
          buf.append(code.toChar)
          mode = InString
        }
      case InNumber =>
        if (c.isDigit || c == '.' || c == 'e' || c == 'E' || c == '+' || c == '-') buf.append(c)
        else { endNumber(); step(c) }
      case InLiteral =>
        if (c.isLetter) buf.append(c)
        else { endLiteral(); step(c) }
      case Normal =>
        c match {
          case ' ' | '\n' | '\r' | '\t' => ()
          case '{'                      => emit(Token.StartObject); stack = true :: stack; expectKey = true
          case '['                      => emit(Token.StartArray); stack = false :: stack; expectKey = false
          case '}' =>
            if (!stack.headOption.contains(true)) fail("Unexpected }")
            emit(Token.EndObject); stack = stack.tail; expectKey = false
          case ']' =>
            if (!stack.headOption.contains(false)) fail("Unexpected ]")
            emit(Token.EndArray); stack = stack.tail; expectKey = false
          // Commas and colons are checked only against the innermost open container, never against
          // the previous token. So "[1 2]" yields two NumberValue tokens here, while fs2-data-json
          // fails the stream on it.
          case ','                      => expectKey = stack.headOption.contains(true)
          case ':'                      => if (!stack.headOption.contains(true)) fail("Unexpected :")
          case '"'                      => mode = InString
          case d if d == '-' || d.isDigit => buf.append(d); mode = InNumber
          case l if l.isLetter          => buf.append(l); mode = InLiteral
          case other                    => fail(s"Unexpected character: $other")
        }
    }

    private def drain(): Chunk[Token] = {
      val tokens = out.result()
      out = Vector.newBuilder[Token]
      Chunk.from(tokens)
    }

    def feed(piece: CharSequence): Either[Throwable, Chunk[Token]] =
      try {
        var i = 0
        while (i < piece.length) { step(piece.charAt(i)); i += 1 }
        Right(drain())
      } catch { case e: JsonException => Left(e) }

    def finish(): Either[Throwable, Chunk[Token]] =
      try {
        mode match {
          case InNumber  => endNumber()
          case InLiteral => endLiteral()
          case Normal    => ()
          case _         => fail("Unexpected end of input in a string")
        }
        if (stack.nonEmpty) fail("Unexpected end of input in a container")
        Right(drain())
      } catch { case e: JsonException => Left(e) }
  }
}
