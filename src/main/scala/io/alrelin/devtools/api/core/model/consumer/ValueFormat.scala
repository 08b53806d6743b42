package io.alrelin.devtools.api.core.model.consumer

import io.alrelin.core.domain.clusters.values.Properties
import io.alrelin.core.domain.plugins.plugins.{CustomDeserializerClass, PluginName}
import io.alrelin.devtools.api.common.types.primitives.Natural
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName

/** How record values are read; unlike KeyFormat some formats carry a schema or a deserializer. */
sealed trait ValueFormat

object ValueFormat {
  case object NoFormat                   extends ValueFormat
  case object Automatic                  extends ValueFormat
  case object StringValue                extends ValueFormat
  case object FloatValue                 extends ValueFormat
  case object DoubleValue                extends ValueFormat
  case object LongValue                  extends ValueFormat
  case object Json                       extends ValueFormat
  case object Bytes                      extends ValueFormat
  case object MessagePack                extends ValueFormat
  case object AvroEmbedded               extends ValueFormat
  case object AvroWithSchemaRegistry     extends ValueFormat
  case object ProtobufWithSchemaRegistry extends ValueFormat
  case object JsonWithSchemaRegistry     extends ValueFormat

  /** With confluentEncoding the payload starts with the registry's magic byte and schema id, which are skipped. */
  final case class CustomAvroSchema(schema: String, confluentEncoding: Boolean)     extends ValueFormat
  final case class CustomProtobufSchema(schema: String, confluentEncoding: Boolean) extends ValueFormat
  final case class AvroWithSchemaId(schemaId: Natural)                              extends ValueFormat
  final case class AvroWithSubject(subject: SubjectName)                            extends ValueFormat

  /** A deserializer class from a plugin jar, configured with the given properties. */
  final case class CustomDeserializer(className: CustomDeserializerClass, pluginName: PluginName, properties: Option[Properties])
      extends ValueFormat
}
