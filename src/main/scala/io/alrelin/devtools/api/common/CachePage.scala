/*
 * Wraps one page of paginated results together with an Instant for the oldest fetch time of that
 * data. A Caliban object schema exposes all five fields to GraphQL. Instances are built from a
 * Page, either given or empty.
 */
package io.alrelin.devtools.api.common

import caliban.schema.Schema
import io.alrelin.common.utils.Page

import java.time.Instant
import scala.reflect.ClassTag

/** @param oldestFetchTime contains the oldest fetch time for the data returned
  */
final case class CachePage[A](
    data: List[A],
    page: Int,
    totalPages: Int,
    perPage: Int,
    oldestFetchTime: Instant
) {
  /**
   * Only the elements are transformed. Copy keeps the page, totalPages, perPage and
   * oldestFetchTime values unchanged.
   */
  def map[B](f: A => B): CachePage[B] = copy(data = data.map(f))
}

object CachePage {
  // The GraphQL type name is suffixed with the element's class name, e.g. CachePageOfTopic
  implicit def schema[R, A: Schema[R, *]: ClassTag]: Schema[R, CachePage[A]] =
    Schema.obj[R, CachePage[A]](
      s"CachePageOf${implicitly[ClassTag[A]].runtimeClass.getSimpleName}",
      Some("Indexed and paginated data")
    )(implicit ft =>
      List(
        Schema.field[CachePage[A]]("data")(_.data),
        Schema.field[CachePage[A]]("page")(_.page),
        Schema.field[CachePage[A]]("totalPages")(_.totalPages),
        Schema.field[CachePage[A]]("perPage")(_.perPage),
        Schema.field[CachePage[A]]("oldestFetchTime")(_.oldestFetchTime)
      )
    )

  /**
   * Copies the four pagination fields from the Page as they are and attaches the given fetch time.
   */
  def fromPage[A](page: Page[A], oldestFetchTime: Instant): CachePage[A] =
    CachePage(page.data, page.page, page.totalPages, page.perPage, oldestFetchTime)

  /**
   * With no argument the fetch time defaults to Instant.EPOCH. The contents and counts come from
   * Page.empty.
   */
  def empty[A](oldestFetchTime: Instant = Instant.EPOCH) = fromPage(Page.empty[A], oldestFetchTime)
}
