package io.alrelin.api

import io.alrelin.common.utils.Page
import io.circe.{Codec, Decoder, Encoder}
import sttp.tapir.Schema

/** JSON and schema of a page of a list, for the REST bodies. */
object PageCodecs {
  given pageCodec[A: Encoder: Decoder]: Codec.AsObject[Page[A]] = Codec.AsObject.derived
  given pageSchema[A: Schema]: Schema[Page[A]]                 = Schema.derived
}
