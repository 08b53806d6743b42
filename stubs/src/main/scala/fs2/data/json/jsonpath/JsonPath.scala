// Stand-in for fs2-data-json's jsonpath (fs2-data not served for Scala 3 here): paths made of array-element steps, and a token filter that builds the values they select.
package fs2.data.json.jsonpath

import cats.data.NonEmptyList

sealed trait Predicate

object Predicate {

  /** Every element of an array. */
  case object Wildcard extends Predicate
}

sealed trait Location

object Location {
  final case class Pred(predicate: Predicate) extends Location
}

final case class JsonPath(locations: NonEmptyList[Location])
