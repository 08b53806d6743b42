package io.alrelin.config

import zio.{ULayer, ZIO, ZLayer}

sealed trait Environment

object Environment {
  case object Production  extends Environment
  case object Development extends Environment

  /** Read from the `ENVIRONMENT` variable; anything but "production" (any case) is Development. */
  val fromEnv: ULayer[Environment] = ZLayer.fromZIO(
    ZIO.succeed(sys.env.get("ENVIRONMENT").map(_.trim.toLowerCase)).map {
      case Some("production") => Production
      case _                  => Development
    }
  )
}
