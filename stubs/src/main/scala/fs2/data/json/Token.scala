// Stand-in for fs2-data-json's Token (fs2-data not served for Scala 3 here): the lexical tokens of a JSON text.
package fs2.data.json

sealed trait Token

object Token {
  case object StartObject                 extends Token
  case object EndObject                   extends Token
  case object StartArray                  extends Token
  case object EndArray                    extends Token
  final case class Key(value: String)     extends Token
  case object TrueValue                   extends Token
  case object FalseValue                  extends Token
  case object NullValue                   extends Token
  final case class NumberValue(value: String) extends Token
  final case class StringValue(value: String) extends Token
}

final class JsonException(message: String) extends Exception(message)

/** Makes values of type A from parsed JSON parts. */
trait Builder[A] {
  def makeObject(fields: Iterable[(String, A)]): A
  def makeArray(values: Iterable[A]): A
  def makeNull: A
  def makeTrue: A
  def makeFalse: A
  def makeString(s: String): A
  def makeNumber(n: String): A
}
