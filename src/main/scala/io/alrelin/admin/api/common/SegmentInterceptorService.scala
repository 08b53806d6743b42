// Stand-in for the analytics hook the REST routes require in their environment: it has no members,
// records nothing and sends nothing out.
package io.alrelin.admin.api.common

import zio.{ULayer, ZLayer}

trait SegmentInterceptorService

object SegmentInterceptorService {
  val noop: ULayer[SegmentInterceptorService] = ZLayer.succeed(new SegmentInterceptorService {})
}
