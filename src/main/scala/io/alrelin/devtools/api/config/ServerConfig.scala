/*
 * Loads the server port from environment variables and provides it as a layer.
 */
package io.alrelin.devtools.api.config

import io.alrelin.devtools.api.common.types.common.Port
import zio.*
import zio.config.*

final case class ServerConfig(port: Port)

object ServerConfig:

  val config: Config[ServerConfig] =
    // An unset PORT defaults to 8093; a value Port.make rejects fails loading with InvalidData
    // holding the concatenated errors.
    Config
      .int("PORT")
      .withDefault(8093)
      .mapOrFail(Port.make(_).toEitherWith(errors => Config.Error.InvalidData(Chunk.empty, errors.mkString)))
      .to[ServerConfig]

  val layer: ZLayer[Any, Config.Error, ServerConfig] =
    ZLayer.fromZIO(ConfigProvider.fromEnv().load(config))
