/*
 * Reads the cloud API base address from the CLOUD_API_URL environment variable and parses it as an
 * sttp Uri. A local address is used when the variable is unset.
 */
package io.alrelin.devtools.api.confluent.service

import sttp.model.Uri
import zio.{Chunk, Config, ConfigProvider, IO}

/** Base address of the cloud account/IAM REST API (`CLOUD_API_URL`), e.g. `https://api.confluent.cloud`. */
final case class ConfluentCloudApiConfig(baseUrl: Uri)

object ConfluentCloudApiConfig {
  val config: Config[ConfluentCloudApiConfig] =
    Config
      .string("CLOUD_API_URL")
      .withDefault("http://localhost:8090")
      .mapOrFail(url => Uri.parse(url).left.map(error => Config.Error.InvalidData(Chunk("CLOUD_API_URL"), error)))
      .map(ConfluentCloudApiConfig(_))

  val load: IO[Config.Error, ConfluentCloudApiConfig] = ConfigProvider.fromEnv().load(config)
}
