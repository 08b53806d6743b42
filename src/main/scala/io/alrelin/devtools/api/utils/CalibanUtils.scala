package io.alrelin.devtools.api.utils

import caliban.{CalibanError, GraphQLRequest, GraphQLResponse}
import caliban.wrappers.Wrapper.OverallWrapper
import zio.{Runtime, ZIO}

object CalibanUtils {

  /** Runs each GraphQL request on ZIO's default executor, whatever thread the server received it on. */
  val onZioThreadPool: OverallWrapper[Any] =
    new OverallWrapper[Any] {
      def wrap[R1 <: Any](
          process: GraphQLRequest => ZIO[R1, Nothing, GraphQLResponse[CalibanError]]
      ): GraphQLRequest => ZIO[R1, Nothing, GraphQLResponse[CalibanError]] =
        request => process(request).onExecutor(Runtime.defaultExecutor)
    }
}
