/*
 * Defines the GraphQL input types that describe how records are consumed: where reading starts,
 * when it stops, and how keys and values are decoded. Each choice is a sealed trait of case
 * objects with Caliban Schema and ArgBuilder instances derived automatically. Caliban exposes such
 * a trait as a GraphQL enum. Each configuration case class pairs one of these choices with
 * optional fields. SemiAuto derivation finds the field instances through the givens in each
 * trait's companion object.
 */
package io.alrelin.devtools.api.gql.clusters

import caliban.schema.*
import io.alrelin.core.domain.clusters.values.Properties
import io.alrelin.core.domain.plugins.plugins.{CustomDeserializerClass, PluginName}
import io.alrelin.devtools.api.common.types.cluster.{ConsumerGroupName, Offset}
import io.alrelin.devtools.api.common.types.primitives.{Natural, PosInt, PosLong}
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName

import java.time.Instant

object ConsumeCommonArgs:

  /**
   * Start-position choices carry no data themselves. Any date, timestamp, offset, count or group
   * name travels in ConsumeFromConfiguration.
   */
  sealed trait ConsumeFromType

  object ConsumeFromType:
    case object Latest              extends ConsumeFromType
    case object LastHour            extends ConsumeFromType
    case object Today               extends ConsumeFromType
    case object Yesterday           extends ConsumeFromType
    case object FromDate            extends ConsumeFromType
    case object FromTimestamp       extends ConsumeFromType
    case object Earliest            extends ConsumeFromType
    case object FromOffset          extends ConsumeFromType
    case object LatestMinusXOffsets extends ConsumeFromType
    case object ConsumerGroup       extends ConsumeFromType

    /**
     * Named givens let other code refer to these instances explicitly. Implicit resolution would
     * also find them, since they sit in the trait's companion.
     */
    given schema: Schema[Any, ConsumeFromType]    = Schema.Auto.derived[ConsumeFromType]
    given argBuilder: ArgBuilder[ConsumeFromType] = ArgBuilder.Auto.derived[ConsumeFromType]

  /**
   * Every field except from defaults to None, so a caller can supply only the field its choice
   * needs. Nothing here checks that the matching field is present: for example, from = FromOffset
   * with offset = None still builds.
   */
  case class ConsumeFromConfiguration(
      from: ConsumeFromType,
      date: Option[Instant] = None,
      timestamp: Option[Long] = None,
      offset: Option[Offset] = None,
      xOffsets: Option[PosLong] = None,
      consumerGroupName: Option[ConsumerGroupName] = None
  ) derives Schema.SemiAuto, ArgBuilder

  /**
   * Stop-condition choices are plain case objects. A count or a timestamp, where one is needed,
   * comes from ConsumeLimitConfiguration.
   */
  sealed trait ConsumeLimitType

  object ConsumeLimitType:
    case object Forever             extends ConsumeLimitType
    case object UntilLatestOffset   extends ConsumeLimitType
    case object Records             extends ConsumeLimitType
    case object RecordsPerPartition extends ConsumeLimitType
    case object MaxSize             extends ConsumeLimitType
    case object MaxSizePerPartition extends ConsumeLimitType
    case object UntilTimestamp      extends ConsumeLimitType

    given schema: Schema[Any, ConsumeLimitType]    = Schema.Auto.derived[ConsumeLimitType]
    given argBuilder: ArgBuilder[ConsumeLimitType] = ArgBuilder.Auto.derived[ConsumeLimitType]

  /**
   * Unlike timestamp, size has no default, so Scala code building this directly must pass it, even
   * if only as None. Both fields are still Options and so nullable in GraphQL.
   */
  case class ConsumeLimitConfiguration(
      limit: ConsumeLimitType,
      size: Option[PosInt],
      timestamp: Option[Instant] = None
  ) derives Schema.SemiAuto, ArgBuilder

  /**
   * Key formats are passed as this bare enum with no accompanying argument class. The list is
   * shorter than the value formats: it has no custom-schema, embedded, MessagePack, schema-id,
   * subject or custom-deserializer options.
   */
  sealed trait KeyFormatConfiguration

  object KeyFormatConfiguration:
    case object NoFormat                   extends KeyFormatConfiguration
    case object Automatic                  extends KeyFormatConfiguration
    case object StringValue                extends KeyFormatConfiguration
    case object FloatValue                 extends KeyFormatConfiguration
    case object DoubleValue                extends KeyFormatConfiguration
    case object LongValue                  extends KeyFormatConfiguration
    case object Json                       extends KeyFormatConfiguration
    case object Bytes                      extends KeyFormatConfiguration
    case object AvroWithSchemaRegistry     extends KeyFormatConfiguration
    case object ProtobufWithSchemaRegistry extends KeyFormatConfiguration
    case object JsonWithSchemaRegistry     extends KeyFormatConfiguration

    given schema: Schema[Any, KeyFormatConfiguration]    = Schema.Auto.derived[KeyFormatConfiguration]
    given argBuilder: ArgBuilder[KeyFormatConfiguration] = ArgBuilder.Auto.derived[KeyFormatConfiguration]

  /**
   * The eighteen value formats select a decoder. The extra data some of them need, such as a
   * schema text, schema id, subject or plugin class, is carried in ValueFormatArgs.
   */
  sealed trait ValueFormatConfiguration

  object ValueFormatConfiguration:
    case object NoFormat                   extends ValueFormatConfiguration
    case object Automatic                  extends ValueFormatConfiguration
    case object StringValue                extends ValueFormatConfiguration
    case object FloatValue                 extends ValueFormatConfiguration
    case object DoubleValue                extends ValueFormatConfiguration
    case object LongValue                  extends ValueFormatConfiguration
    case object Json                       extends ValueFormatConfiguration
    case object CustomAvroSchema           extends ValueFormatConfiguration
    case object CustomProtobufSchema       extends ValueFormatConfiguration
    case object AvroEmbedded               extends ValueFormatConfiguration
    case object Bytes                      extends ValueFormatConfiguration
    case object MessagePack                extends ValueFormatConfiguration
    case object AvroWithSchemaRegistry     extends ValueFormatConfiguration
    case object ProtobufWithSchemaRegistry extends ValueFormatConfiguration
    case object JsonWithSchemaRegistry     extends ValueFormatConfiguration
    case object AvroWithSchemaId           extends ValueFormatConfiguration
    case object AvroWithSubject            extends ValueFormatConfiguration
    case object CustomDeserializer         extends ValueFormatConfiguration

    given schema: Schema[Any, ValueFormatConfiguration]    = Schema.Auto.derived[ValueFormatConfiguration]
    given argBuilder: ArgBuilder[ValueFormatConfiguration] = ArgBuilder.Auto.derived[ValueFormatConfiguration]

  /**
   * Names a deserializer class inside a plugin. The properties map is optional and defaults to
   * None.
   */
  case class CustomDeserializerArgs(
      className: CustomDeserializerClass,
      pluginName: PluginName,
      properties: Option[Properties] = None
  ) derives Schema.SemiAuto, ArgBuilder
  /**
   * None of the six fields has a default, so direct Scala construction must name them all. The
   * field named schema holds an optional schema string and is unrelated to the given instance
   * called schema.
   */
  case class ValueFormatArgs(
      format: ValueFormatConfiguration,
      schema: Option[String],
      confluentEncoding: Option[Boolean],
      schemaId: Option[Natural],
      subject: Option[SubjectName],
      customDeserializerArgs: Option[CustomDeserializerArgs]
  ) derives Schema.SemiAuto, ArgBuilder
end ConsumeCommonArgs
