/*
 * Loads the base address of the Aiven REST API from AIVEN_API_URL, falling back to a local
 * address.
 */
package io.alrelin.devtools.api.aiven.service

import sttp.model.Uri
import zio.{Chunk, Config, ConfigProvider, IO}

/** Base address of the Aiven REST API (`AIVEN_API_URL`), e.g. `https://api.aiven.io`. */
final case class AivenApiConfig(baseUrl: Uri)

object AivenApiConfig {
  val config: Config[AivenApiConfig] =
    Config
      .string("AIVEN_API_URL")
      .withDefault("http://localhost:8089")
      .mapOrFail(url => Uri.parse(url).left.map(error => Config.Error.InvalidData(Chunk("AIVEN_API_URL"), error)))
      .map(AivenApiConfig(_))

  val load: IO[Config.Error, AivenApiConfig] = ConfigProvider.fromEnv().load(config)
}
