package io.alrelin.consumer.kafka

import io.circe.{JsonObject, parser}
import org.apache.kafka.common.header.Header

import java.nio.charset.StandardCharsets

/** The `alrelin.metadata` header of a record: a JSON object about the batch the record came in. */
final case class BatchMetadataHeader(metadata: JsonObject)

object BatchMetadataHeader {
  /** None when the header value is absent or not a JSON object. */
  def fromHeader(header: Header): Option[BatchMetadataHeader] =
    Option(header.value())
      .flatMap(bytes => parser.parse(new String(bytes, StandardCharsets.UTF_8)).toOption)
      .flatMap(_.asObject)
      .map(BatchMetadataHeader(_))
}
