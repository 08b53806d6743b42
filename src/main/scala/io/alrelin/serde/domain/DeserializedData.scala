package io.alrelin.serde.domain

/**
 * A record key or value once deserialized: its text (JSON where the format allows), how it was read,
 * the registry id of the schema it was written with (if any), and whether it is to be left out of
 * JSON handling.
 */
final case class DeserializedData(
  metadata: DeserializedFormat,
  value: String,
  schemaId: Option[String] = None,
  skip: Boolean = false
)

/** The format a key or value was read with. */
sealed trait DeserializedFormat

object DeserializedFormat {
  /** Avro read with a schema given by the user; `schemaName` is the full name of the writer schema. */
  final case class DeserializedAvro(schemaName: String)        extends DeserializedFormat
  /** Avro read with a schema of a registry. */
  final case class DeserializedAvroSR(schemaName: String)      extends DeserializedFormat
  /** An Avro container file, which holds its own schema. */
  case object DeserializedEmbeddedAvro                         extends DeserializedFormat
  /** JSON read with a JSON schema of a registry; `title` is the schema's title, if any. */
  final case class DeserializedJsonSR(title: Option[String])   extends DeserializedFormat
  case object DeserializedJson                                 extends DeserializedFormat
  case object DeserializedMessagePack                          extends DeserializedFormat
  /** Protobuf read with a schema given by the user; `messageName` is the full name of the message type. */
  final case class DeserializedProtobuf(messageName: String)   extends DeserializedFormat
  /** Protobuf read with a schema of a registry. */
  final case class DeserializedProtobufSR(messageName: String) extends DeserializedFormat
  case object DeserializedString                               extends DeserializedFormat
  case object DeserializedFloat                                extends DeserializedFormat
  case object DeserializedDouble                               extends DeserializedFormat
  case object DeserializedLong                                 extends DeserializedFormat
  /** Bytes without a known format, shown as base64. */
  case object DeserializedBytes                                extends DeserializedFormat
}
