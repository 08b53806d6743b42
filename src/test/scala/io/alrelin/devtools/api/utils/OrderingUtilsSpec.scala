/*
 * Checks two helpers: a descending sort by key that keeps ties in input order, and a Long ordering
 * that puts None and -1 after all other values.
 */
package io.alrelin.devtools.api.utils

import zio.test.*
import zio.test.junit.JUnitRunnableSpec

class OrderingUtilsSpec extends JUnitRunnableSpec {
  def spec = suite("OrderingUtils")(
    test("a descending sort keeps equal keys in input order") {
      // The key is the first letter, giving c1, then b1 and b2 in input order, then a1.
      val sorted = OrderingUtils.sortByDescCond(List("b1", "a1", "b2", "c1"), desc = true)(_.head)
      assertTrue(sorted == List("c1", "b1", "b2", "a1"))
    },
    test("None and -1 sort after every real value") {
      val sorted = List(Some(5L), None, Some(-1L), Some(1L)).sorted(OrderingUtils.longOrderingWhereNoneOrMinusOneIsInfinity)
      assertTrue(sorted.take(2) == List(Some(1L), Some(5L)), sorted.drop(2).toSet == Set(None, Some(-1L)))
    }
  )
}
