// Stand-in for fs2-data-json's jsonpath filter (fs2-data not served for Scala 3 here): builds the values a path selects from a token stream.
package fs2.data.json

import fs2.{Chunk, Pipe, Stream}

package object jsonpath {

  final class PartiallyAppliedFilter[F[_]] {

    /**
     * The values at the path, in document order. A path of n wildcard steps selects the elements of
     * arrays nested n deep from the top.
     */
    def values[A](path: JsonPath)(implicit builder: Builder[A]): Pipe[F, Token, A] = in =>
      Stream.suspend {
        val selector = new Selector(path.locations.size, builder)
        in.mapChunks(_.flatMap(t => Chunk.from(selector.step(t))))
      }
  }

  def filter[F[_]]: PartiallyAppliedFilter[F] = new PartiallyAppliedFilter[F]

  private final class Selector[A](depth: Int, builder: Builder[A]) {
    // Containers open around the current token, outermost last: true for an object.
    private var open: List[Boolean] = Nil
    // Values under construction inside the selected element: an object's fields or an array's items.
    private var partial: List[Either[(Vector[(String, A)], Option[String]), Vector[A]]] = Nil
    private var pendingKey: Option[String] = None

    private def selecting: Boolean = partial.nonEmpty

    private def atSelection: Boolean = open.size == depth && open.forall(!_)

    private def complete(value: A): Option[A] = partial match {
      case Nil                               => Some(value)
      case Left((fields, Some(key))) :: rest => partial = Left((fields :+ (key -> value), None)) :: rest; None
      case Left((_, None)) :: _              => throw new JsonException("Value without a key")
      case Right(items) :: rest              => partial = Right(items :+ value) :: rest; None
    }

    private def scalar(value: => A): Option[A] =
      if (selecting) complete(value) else if (atSelection) Some(value) else None

    def step(token: Token): Option[A] = token match {
      case Token.StartObject | Token.StartArray =>
        val isObject = token == Token.StartObject
        if (selecting || atSelection) partial = (if (isObject) Left((Vector.empty, None)) else Right(Vector.empty)) :: partial
        open = isObject :: open
        None
      case Token.EndObject | Token.EndArray =>
        open = open.drop(1)
        if (selecting) {
          val built = partial.head match {
            case Left((fields, _)) => builder.makeObject(fields)
            case Right(items)      => builder.makeArray(items)
          }
          partial = partial.tail
          complete(built)
        } else None
      case Token.Key(k) =>
        if (selecting) partial = (partial.head match {
          case Left((fields, _)) => Left((fields, Some(k)))
          case other             => other
        }) :: partial.tail
        None
      case Token.TrueValue      => scalar(builder.makeTrue)
      case Token.FalseValue     => scalar(builder.makeFalse)
      case Token.NullValue      => scalar(builder.makeNull)
      case Token.NumberValue(n) => scalar(builder.makeNumber(n))
      case Token.StringValue(s) => scalar(builder.makeString(s))
    }
  }
}
