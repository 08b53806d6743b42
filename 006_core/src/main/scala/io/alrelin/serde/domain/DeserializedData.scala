package io.alrelin.serde.domain

/** A record key or value once deserialized: its text (JSON where the format allows) and how it was read. */
final case class DeserializedData(metadata: DeserializedFormat, value: String)

/** The format a key or value was read with. */
sealed trait DeserializedFormat
