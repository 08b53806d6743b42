package io.alrelin.common.utils

import zio.ZIO

/** One page of a list; pages are numbered from 1. */
final case class Page[A](data: List[A], page: Int, totalPages: Int, perPage: Int) {
  def mapZIO[R, E, B](f: A => ZIO[R, E, B]): ZIO[R, E, Page[B]] = ZIO.foreach(data)(f).map(d => copy(data = d))
}

object Page {
  def empty[A]: Page[A] = Page(Nil, 1, 0, 0)
}

final case class PageRequest(page: Int, perPage: Int) {

  /** A page past the end, or a page number or size below 1, gives no data. */
  def paginate[A](all: List[A]): Page[A] = {
    val totalPages = if (perPage <= 0) 0 else (all.size + perPage - 1) / perPage
    val data       = if (page <= 0 || perPage <= 0) Nil else all.slice((page - 1) * perPage, page * perPage)
    Page(data, page, totalPages, perPage)
  }
}
