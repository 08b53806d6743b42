package io.alrelin.devtools.api.core.model

import caliban.schema.{ArgBuilder, Schema}

import java.nio.charset.StandardCharsets

/** A record header; the value is read as UTF-8 text, and a null value is None. */
final case class Header(key: String, value: Option[String])

object Header {
  def fromKafka(header: org.apache.kafka.common.header.Header): Header =
    Header(header.key(), Option(header.value()).map(new String(_, StandardCharsets.UTF_8)))

  given schema: Schema[Any, Header]  = Schema.gen
  given argBuilder: ArgBuilder[Header] = ArgBuilder.gen
}
