/*
 * Checks PageRequest.paginate on seven items, including empty and out-of-range requests. Also
 * checks that CachePage keeps its counters and fetch time when mapped.
 */
package io.alrelin.common.utils

import io.alrelin.devtools.api.common.CachePage
import zio.test.*
import zio.test.junit.JUnitRunnableSpec

import java.time.Instant

class PageSpec extends JUnitRunnableSpec {
  /**
   * Seven items with page size 3 give pages 1-3, 4-6 and 7.
   */
  private val all = (1 to 7).toList

  def spec = suite("paging")(
    test("pages are numbered from 1 and the last page holds the remainder") {
      assertTrue(
        PageRequest(1, 3).paginate(all) == Page(List(1, 2, 3), 1, 3, 3),
        PageRequest(3, 3).paginate(all) == Page(List(7), 3, 3, 3)
      )
    },
    test("a page past the end or a non-positive page or size gives no data") {
      assertTrue(
        PageRequest(4, 3).paginate(all).data.isEmpty,
        PageRequest(0, 3).paginate(all).data.isEmpty,
        PageRequest(1, 0).paginate(all) == Page(Nil, 1, 0, 0)
      )
    },
    test("a cache page keeps the counters of its page and its fetch time through map") {
      val at = Instant.parse("2024-01-01T00:00:00Z")
      // Page 2 of size 3 holds 4, 5 and 6, which map to 40, 50 and 60.
      val cp = CachePage.fromPage(PageRequest(2, 3).paginate(all), at).map(_ * 10)
      assertTrue(cp == CachePage(List(40, 50, 60), 2, 3, 3, at), CachePage.empty[Int]().oldestFetchTime == Instant.EPOCH)
    }
  )
}
