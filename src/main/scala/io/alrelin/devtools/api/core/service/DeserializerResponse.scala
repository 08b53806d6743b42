package io.alrelin.devtools.api.core.service

import io.alrelin.consumer.kafka.Domain.Deserializer
import zio.{Scope, ZIO}

/** A deserializer for a key or value format: refused, ready, or still to be built (e.g. with a registry client). */
sealed trait DeserializerResponse

object DeserializerResponse {
  final case class Fail(error: Throwable)                          extends DeserializerResponse
  final case class Success(deserializer: Deserializer)             extends DeserializerResponse
  final case class IO(io: ZIO[Scope, Throwable, Deserializer]) extends DeserializerResponse
}
