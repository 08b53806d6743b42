package io.alrelin.devtools.api.core.service

import io.circe.Json
import io.alrelin.devtools.api.core.service.Leaf.LeafType

/**
 * JsonTools provide tools to work with the json datatype
 */
object JsonTools {

  /**
   * List all leaf for a list of json, merging the types of leaves sharing the same path
   *
   * Example,
   * computeLeaf(List({"color": "red", "price": 10.99, "items": {"quantity": 10}}))
   * would return the following Set
   * Set(
   *  Leaf(".color", LeafType.String),
   *  Leaf(".price", LeafType.Number),
   *  Leaf(".items.quantity", LeafType.Number),
   * )
   *
   * @param someJson list of json
   * @return sets of leaf
   */
  def computeLeaf(someJson: List[Json]): Set[Leaf] =
    // An empty list gives an empty set.
    someJson
      .flatMap(json => extractLeaf(json))
      .groupMapReduce(_.jsonPath)(identity) { case (l, r) =>
        Leaf(
          l.jsonPath,
          (l.`type`, r.`type`) match {
            case (LeafType.Boolean, LeafType.Boolean) => LeafType.Boolean
            case (LeafType.Number, LeafType.Number)   => LeafType.Number
            case (LeafType.Null, t)                   => t
            case (t, LeafType.Null)                   => t
            case (LeafType.String, _)                 => LeafType.String
            case (_, LeafType.String)                 => LeafType.String
            case (LeafType.Number, LeafType.Boolean)  => LeafType.String
            case (LeafType.Boolean, LeafType.Number)  => LeafType.String
          }
        )
      }
      .values
      .toSet

  /**
   * List all leaf for a json
   *
   * Example,
   * extractLeaf({"color": "red", "price": 10.99, "items": {"quantity": 10}})
   * would return
   * List(
   *  Leaf(".color", LeafType.String),
   *  Leaf(".price", LeafType.Number),
   *  Leaf(".items.quantity", LeafType.Number),
   * )
   *
   * @param json    the json to leaf
   * @param previous parameters used to accumulate the path through successive recursive call - should not be used
   * @return the list of leaf
   */
  private def extractLeaf(json: Json, previous: String = "."): List[Leaf] =
    // Arrays produce no leaves, so nothing under an array (and no array path) ever appears, and a
    // null becomes a Null leaf at its own path.
    json.fold(
      Leaf(previous, LeafType.Null) :: Nil,
      _ => List(Leaf(previous, LeafType.Boolean)),
      _ => List(Leaf(previous, LeafType.Number)),
      _ => List(Leaf(previous, LeafType.String)),
      _ => List.empty,
      jsonObject =>
        jsonObject.toIterable
          .foldLeft(List.empty[Leaf]) { case (prevLeaf, (key, subJson)) =>
            prevLeaf ++ extractLeaf(subJson, buildPath(previous, key))
          }
    )

  /**
   * Concat the previous json path with the new key
   *
   * @param previous the previous path
   * @param key      the new key to add to the path
   * @return the new path
   */
  private def buildPath(previous: String, key: String): String = {
    val validJqIdentifier = "^[a-zA-Z_][a-zA-Z_0-9]*$"
    if (key.matches(validJqIdentifier)) {
      // The root path is ".", so the key is appended without a second dot: .color, not ..color.
      if (previous == ".") {
        s".$key"
      } else {
        s"$previous.$key"
      }
    } else {
      // Backslashes are doubled before quotes are escaped; in the reverse order the backslash
      // added before each quote would be doubled too. The key a"b gives .["a\"b"].
      val cleanKey = key.replace("\\", "\\\\").replace("\"", "\\\"")
      s"""$previous["$cleanKey"]"""
    }
  }
}
