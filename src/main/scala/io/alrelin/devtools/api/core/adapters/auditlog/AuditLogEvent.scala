/*
 * Builds the audit-log records that devtools actions emit, covering topics, schema subjects, the
 * schema registry, Glue schemas, consumer groups, connectors and tags. Each factory method in the
 * nested objects calls the private newEvent helper. That helper fills the fields shared by every
 * record and adds the event type, the resource id and an optional JSON context. The contexts are
 * assembled with circe's := syntax, which picks up the implicit encoders declared at the top of
 * AuditLogEvent. Those encoders mostly reduce a domain value to a short readable label, so a
 * record says which kind of setting was used rather than carrying its data. The vals of an object
 * are initialized in declaration order, so an encoder that another one is built from must stay
 * declared above it.
 */
package io.alrelin.devtools.api.core.adapters.auditlog

import enumeratum._
import io.circe.Json.fromString
import io.circe.derivation.{Configuration, ConfiguredEncoder, ConfiguredEnumCodec}
import io.circe.syntax.given
import io.circe.{Encoder, Json, KeyEncoder}
import io.alrelin.auditlog.domain.Service.Devtools
import io.alrelin.auditlog.domain.{CreateEvent, EventType, ResourceId}
import io.alrelin.consumer.kafka.filter.FilterTarget
import io.alrelin.consumer.kafka.filter.FilterTarget.Filter.{JsonFilter, NumericFilter, StringFilter}
import io.alrelin.consumer.kafka.filter.js.model.Predicate.{JsScriptCode, JsScriptName}
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.catalog.LabelKey
import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectId
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.devtools.api.common.types.amazon.SchemaName
import io.alrelin.devtools.api.common.types.cluster.*
import io.alrelin.devtools.api.common.types.kafkaconnect.*
import io.alrelin.devtools.api.common.types.producer.ChunkSize
import io.alrelin.devtools.api.common.types.schemaregistry.{SchemaVersion, SubjectName}
import io.alrelin.devtools.api.common.types.tag.TagName
import io.alrelin.devtools.api.core.model.*
import io.alrelin.devtools.api.core.model.consumer.{ConsumeFilter, KeyFormat, ValueFormat}
import io.alrelin.devtools.api.core.model.consumergroup.{
  OffsetCreationSpecification,
  OffsetResetSpecification,
  TopicPartitionSelection
}
import io.alrelin.devtools.api.core.model.producer.{ProducerMode, ProducerType}
import io.alrelin.devtools.api.core.model.schemaregistry.GlueCompatibilityCheckpoint
import zio.Duration
import zio.prelude.{NonEmptyList, NonEmptySet}

import scala.collection.immutable

object AuditLogEvent:

  // Kafka
  implicit val producerModeEncoder: Encoder[ProducerMode] = {
    // Only the mode's name is recorded. The three fields of Automatic are discarded, so every
    // automatic producer logs the same "Automatic" string.
    case ProducerMode.Manual             => fromString("Manual")
    case ProducerMode.Automatic(_, _, _) => fromString("Automatic")
  }
  /**
   * Each producer type becomes a fixed label. Constant variants read "Provided …" and generated
   * variants read "Generated …", and the provided value or schema never reaches the audit log.
   */
  implicit val producerTypeEncoder: Encoder[ProducerType] = {
    case _: ProducerType.ConstType.Null.type                                   => fromString("Provided null")
    case _: ProducerType.ConstType.ConstString                                 => fromString("Provided string")
    case _: ProducerType.ConstType.ConstLong                                   => fromString("Provided long")
    case _: ProducerType.ConstType.ConstDouble                                 => fromString("Provided double")
    case _: ProducerType.ConstType.ConstFloat                                  => fromString("Provided float")
    case _: ProducerType.ConstType.ConstBytes                                  => fromString("Provided bytes")
    case _: ProducerType.ConstType.ConstJson                                   => fromString("Provided json")
    case _: ProducerType.ConstType.ConstAvroWithConfluentLikeSchemaRegistry    =>
      fromString("Provided avro with confluent like schema registry")
    case _: ProducerType.ConstType.ConstJsonWithConfluentLikeSchemaRegistry    =>
      fromString("Provided json with confluent like schema registry")
    case _: ProducerType.ConstType.ConstProtobufWithConfluentLikeSchemaRegistry =>
      fromString("Provided protobuf with confluent like schema registry")
    case _: ProducerType.ConstType.ConstAvroWithGlueSchemaRegistry             =>
      fromString("Provided avro with glue schema registry")
    case _: ProducerType.ConstType.ConstJsonWithGlueSchemaRegistry             =>
      fromString("Provided json with glue schema registry")
    case _: ProducerType.ConstType.ConstProtobufWithGlueSchemaRegistry          =>
      fromString("Provided protobuf with glue schema registry")
    // Singleton generated types are matched by their .type, and the variants below them that carry
    // data are matched only by class. Either way the payload is ignored.
    case _: ProducerType.GenType.Null.type                                     => fromString("Generated null")
    case _: ProducerType.GenType.Json.type                                     => fromString("Generated json")
    case _: ProducerType.GenType.GenString                                     => fromString("Generated string")
    case _: ProducerType.GenType.GenLong                                       => fromString("Generated long")
    case _: ProducerType.GenType.GenFloat                                      => fromString("Generated float")
    case _: ProducerType.GenType.GenDouble                                     => fromString("Generated double")
    case _: ProducerType.GenType.GenBytes                                      => fromString("Generated bytes")
    case _: ProducerType.GenType.GenAvroWithConfluentLikeSchemaRegistry        =>
      fromString("Generated avro with confluent like schema registry")
    case _: ProducerType.GenType.GenJsonWithConfluentLikeSchemaRegistry        =>
      fromString("Generated json with confluent like schema registry")
    case _: ProducerType.GenType.GenProtobufWithConfluentLikeSchemaRegistry    =>
      fromString("Generated protobuf with confluent like schema registry")
    case _: ProducerType.GenType.GenAvroWithGlueSchemaRegistry                 =>
      fromString("Generated avro with glue schema registry")
    case _: ProducerType.GenType.GenJsonWithGlueSchemaRegistry                 =>
      fromString("Generated json with glue schema registry")
    case _: ProducerType.GenType.GenProtobufWithGlueSchemaRegistry             =>
      fromString("Generated protobuf with glue schema registry")
  }
  // Glue
  implicit val glueCompatibilityCheckpointEncoder: Encoder[GlueCompatibilityCheckpoint] = {
    // Latest carries no data. Version puts the version's string form between single quotes, so the
    // log keeps which checkpoint was chosen.
    case GlueCompatibilityCheckpoint.Latest                          => fromString(s"Latest")
    case GlueCompatibilityCheckpoint.Version(version: SchemaVersion) => fromString(s"Version '$version'")
  }
  implicit val offsetCreationSpecificationEncoder: Encoder[OffsetCreationSpecification] = {
    case OffsetCreationSpecification.ToLatest   => fromString(s"Latest")
    case OffsetCreationSpecification.ToEarliest => fromString(s"Earliest")
  }
  implicit val topicPartitionSelectionEncoder: Encoder[TopicPartitionSelection] = {
    // Only the kind of selection is recorded. For SingleTopic and SinglePartition the topic and
    // partition are dropped, so a consumer-group update log does not name them.
    case TopicPartitionSelection.AllTopics             => fromString(s"AllTopics")
    case TopicPartitionSelection.SingleTopic(_)        => fromString(s"SingleTopic")
    case TopicPartitionSelection.SinglePartition(_, _) => fromString(s"SinglePartition")
  }
  /**
   * Unlike the partition selection, the reset target keeps its value. For example, ShiftBy(-5)
   * becomes the string "ShiftBy '-5'", and ToOffset and ToTimestamp quote their offset or
   * timestamp in the same way.
   */
  implicit val offsetResetSpecificationEncoder: Encoder[OffsetResetSpecification] = {
    case OffsetResetSpecification.ToLatest                => fromString(s"Latest")
    case OffsetResetSpecification.ToEarliest              => fromString(s"Earliest")
    case OffsetResetSpecification.ToOffset(offset)        => fromString(s"Offset '$offset'")
    case OffsetResetSpecification.ToTimestamp(timestamp)  => fromString(s"Timestamp '$timestamp'")
    case OffsetResetSpecification.ShiftBy(shiftBy: Long)  => fromString(s"ShiftBy '$shiftBy'")
  }

  /**
   * The derived encoders below find this given configuration. For sealed families it puts the
   * subtype name in a "type" field of the object instead of wrapping the object under that name.
   * Because the given is private, it affects only derivations in this object.
   */
  private given encoderConfig: Configuration            = Configuration.default.withDiscriminator("type")
  // Kafka
  implicit val keyFormatEncoder: Encoder[KeyFormat]     = ConfiguredEnumCodec.derived[KeyFormat]
  /**
   * This is written by hand because several cases, those matched by type, carry data, and an enum
   * codec cannot cover them. Those cases collapse to their bare names, so a custom schema or
   * deserializer is not copied into the log.
   */
  implicit val valueFormatEncoder: Encoder[ValueFormat] = {
    case ValueFormat.NoFormat                    => fromString("NoFormat")
    case ValueFormat.Automatic                   => fromString("Automatic")
    case ValueFormat.StringValue                 => fromString("StringValue")
    case ValueFormat.FloatValue                  => fromString("FloatValue")
    case ValueFormat.DoubleValue                 => fromString("DoubleValue")
    case ValueFormat.LongValue                   => fromString("LongValue")
    case ValueFormat.Json                        => fromString("Json")
    case ValueFormat.Bytes                       => fromString("Bytes")
    case ValueFormat.MessagePack                 => fromString("MessagePack")
    case _: ValueFormat.CustomAvroSchema         => fromString("CustomAvroSchema")
    case _: ValueFormat.CustomProtobufSchema     => fromString("CustomProtobufSchema")
    case ValueFormat.AvroEmbedded                => fromString("AvroEmbedded")
    case ValueFormat.AvroWithSchemaRegistry      => fromString("AvroWithSchemaRegistry")
    case ValueFormat.ProtobufWithSchemaRegistry  => fromString("ProtobufWithSchemaRegistry")
    case ValueFormat.JsonWithSchemaRegistry      => fromString("JsonWithSchemaRegistry")
    case _: ValueFormat.AvroWithSchemaId         => fromString("AvroWithSchemaId")
    case _: ValueFormat.AvroWithSubject          => fromString("AvroWithSubject")
    case _: ValueFormat.CustomDeserializer       => fromString("CustomDeserializer")
  }
  /**
   * Derived with the "type" discriminator configuration, so a value of a sealed family comes out
   * as its fields plus a "type" field naming the subtype.
   */
  implicit val consumeFromEncoder: Encoder[ConsumeFrom]    = ConfiguredEncoder.derived[ConsumeFrom]
  implicit val consumeLimitEncoder: Encoder[ConsumeLimit]  = ConfiguredEncoder.derived[ConsumeLimit]
  /**
   * The script name is written unchanged as a map key. The identity function type-checks here only
   * because JsScriptName is a subtype of String.
   */
  implicit val jsScriptEncoder: KeyEncoder[JsScriptName]   = KeyEncoder.encodeKeyString.contramap[JsScriptName](identity)
  /**
   * The script source is written unchanged as a JSON string, so the full code a user ran is kept
   * in the audit context.
   */
  implicit val jsScriptCodeNameEncoder: Encoder[JsScriptCode] = Encoder.encodeString.contramap[JsScriptCode](identity)
  /**
   * The regex is logged through its toString. StringFilter's derived encoder below needs this
   * instance, so it must stay declared first.
   */
  implicit val regexEncoder: Encoder[StringFilter.Regex]   = Encoder.encodeString.contramap[StringFilter.Regex](_.toString)
  implicit val stringFilterEncoder: Encoder[StringFilter]  = ConfiguredEncoder.derived[StringFilter]
  implicit val numericFilterEncoder: Encoder[NumericFilter] = ConfiguredEncoder.derived[NumericFilter]
  implicit val jsonFormatFilterEncoder: Encoder[JsonFilter.JsonFormatFilter] =
    ConfiguredEncoder.derived[JsonFilter.JsonFormatFilter]
  implicit val jsonFilterEncoder: Encoder[JsonFilter] = ConfiguredEncoder.derived[JsonFilter]
  /**
   * Simple filters become {"type": name, "value": x}, and IsNull has no value. The three filter
   * families nest their own derived encoding under "filter", with the outer "type" naming the
   * family.
   */
  implicit val filterEncoder: Encoder[FilterTarget.Filter] = {
    case FilterTarget.Filter.IsNull              => Json.obj("type" := "IsNull")
    case FilterTarget.Filter.AboveSize(size)     => Json.obj("type" := "AboveSize", "value" := size)
    case FilterTarget.Filter.BelowSize(size)     => Json.obj("type" := "BelowSize", "value" := size)
    case FilterTarget.Filter.SchemaId(id)        => Json.obj("type" := "SchemaId", "value" := id)
    case FilterTarget.Filter.GlueSchemaId(id)    => Json.obj("type" := "GlueSchemaId", "value" := id)
    case stringFilter: StringFilter              => Json.obj("type" := "StringFilter", "filter" := stringFilter)
    case numericFilter: NumericFilter            => Json.obj("type" := "NumericFilter", "filter" := numericFilter)
    case jsonFilter: JsonFilter                  => Json.obj("type" := "JsonFilter", "filter" := jsonFilter)
  }
  /**
   * FilterTarget's derivation relies on filterEncoder for its Filter values, so that val has to be
   * initialized above this line.
   */
  implicit val filterTargetEncoder: Encoder[FilterTarget]  = ConfiguredEncoder.derived[FilterTarget]
  /**
   * Each of the three consume-filter shapes is tagged by "type". The JS code map is encoded with
   * explicitly passed key and value encoders, which produces an object keyed by script name whose
   * values are the script sources. The structured part is stored under "filterTarget" alone but
   * under "structured" when combined with JS.
   */
  implicit val consumeFilterEncoder: Encoder[ConsumeFilter] = Encoder.instance[ConsumeFilter] {
    case ConsumeFilter.JSFilter(jsCode) =>
      Json.obj("type" := "JSFilter", "jsCode" := Encoder.encodeMap(jsScriptEncoder, jsScriptCodeNameEncoder)(jsCode))
    case ConsumeFilter.StructuredFilter(fields: FilterTarget) =>
      Json.obj("type" := "StructuredFilter", "filterTarget" := filterTargetEncoder(fields))
    case ConsumeFilter.StructuredAndThenJSFilter(fields: FilterTarget, jsCode) =>
      Json.obj(
        "type"       := "StructuredAndThenJSFilter",
        "structured" := filterTargetEncoder(fields),
        "jsCode"     := Encoder.encodeMap(jsScriptEncoder, jsScriptCodeNameEncoder)(jsCode)
      )
  }

  /**
   * This is the single place where a CreateEvent is built. Every event gets the same constant
   * clientId, the Devtools service and no related resource ids, and the typed email is unwrapped
   * to its underlying value. When context is omitted it stays None, which is how the context-less
   * events below are produced.
   */
  @inline private def newEvent(
      organizationId: OrganizationId,
      userEmail: Email,
      eventType: io.alrelin.auditlog.domain.EventType,
      resourceId: ResourceId,
      context: Option[Json] = None
  ): CreateEvent =
    CreateEvent(
      eventType = eventType,
      clientId = "",
      service = Devtools,
      organizationId = organizationId,
      userEmail = Email.unwrap(userEmail),
      resourceId = resourceId,
      relatedResourceIds = List.empty,
      context = context
    )

  /**
   * Every topic event uses the cluster and topic name as its resource id.
   */
  object Topic:
    /**
     * The mode, key and value go through the label encoders above, so the context records how the
     * records were produced, never their contents.
     */
    def producedRecord(
        clusterId: ClusterId,
        topicName: TopicName,
        mode: ProducerMode,
        key: ProducerType,
        value: ProducerType,
        chunkSize: ChunkSize,
        userIdentity: ApiCaller.User
    ): CreateEvent =
      newEvent(
        organizationId = userIdentity.organizationId,
        userEmail = userIdentity.userEmail,
        eventType = EventType.Devtools.Topic.ProducedRecord,
        resourceId = ResourceId.Devtools.Topic(clusterId, topicName),
        context = Some(
          Json.obj(
            "mode"      := mode,
            "key"       := key,
            "value"     := value,
            "chunkSize" := chunkSize
          )
        )
      )
    /**
     * Partitions are stored as one bracketed, comma-separated string built from each element's
     * toString, not as a JSON array. A missing projection or filter is encoded as JSON null.
     */
    def browsed(
        clusterId: ClusterId,
        topicName: TopicName,
        userIdentity: ApiCaller.User,
        partitions: NonEmptyList[PartitionId],
        keyFormat: KeyFormat,
        valueFormat: ValueFormat,
        valueJsonProjection: Option[String],
        consumeFrom: ConsumeFrom,
        limit: ConsumeLimit,
        filter: Option[ConsumeFilter]
    ): CreateEvent =
      newEvent(
        organizationId = userIdentity.organizationId,
        userEmail = userIdentity.userEmail,
        eventType = EventType.Devtools.Topic.Browsed,
        resourceId = ResourceId.Devtools.Topic(clusterId, topicName),
        context = Some(
          Json.obj(
            "partitions" := partitions.mkString("[", ", ", "]"),
            "key"        := keyFormat,
            "value"      := valueFormat,
            "projection" := valueJsonProjection,
            "from"       := consumeFrom,
            "limit"      := limit,
            "filter"     := filter
          )
        )
      )
    /**
     * Labels have a default, but userIdentity comes after them, so a caller relying on the default
     * must pass userIdentity by name. Any kind of ApiCaller is accepted, and its auditLogEmail is
     * the email that gets logged.
     */
    def created(
        clusterId: ClusterId,
        topicName: TopicName,
        partitionsCount: PartitionsCount,
        replicationFactor: ReplicationFactor,
        labels: Map[LabelKey, String] = Map.empty,
        userIdentity: ApiCaller
    ): CreateEvent =
      // An empty label map is logged as JSON null rather than {}. The label map is encoded with
      // the LabelKey key encoder found in scope.
      val labelsJson: Json = if (labels.nonEmpty) labels.asJson else Json.Null
      newEvent(
        organizationId = userIdentity.organizationId,
        userEmail = userIdentity.auditLogEmail,
        eventType = EventType.Devtools.Topic.Created,
        resourceId = ResourceId.Devtools.Topic(clusterId, topicName),
        context = Some(
          Json.obj(
            "partitionsCount"   := partitionsCount,
            "replicationFactor" := replicationFactor,
            "labels"            := labelsJson
          )
        )
      )
    /**
     * A deletion carries no context; the event type and the resource id are the whole record.
     */
    def deleted(
        clusterId: ClusterId,
        topicName: TopicName,
        userIdentity: ApiCaller
    ): CreateEvent =
      newEvent(
        organizationId = userIdentity.organizationId,
        userEmail = userIdentity.auditLogEmail,
        eventType = EventType.Devtools.Topic.Deleted,
        resourceId = ResourceId.Devtools.Topic(clusterId, topicName)
      )
    /**
     * A missing new value means the setting was reset. In that case resetToDefault is true and
     * newConfigValue is null, while Some(v) gives false and v.
     */
    def updated(
        clusterId: ClusterId,
        topicName: TopicName,
        userIdentity: ApiCaller,
        config: TopicConfigKey,
        newValue: Option[TopicConfigValue]
    ): CreateEvent =
      newEvent(
        organizationId = userIdentity.organizationId,
        userEmail = userIdentity.auditLogEmail,
        eventType = EventType.Devtools.Topic.Updated,
        resourceId = ResourceId.Devtools.Topic(clusterId, topicName),
        context = Some(
          Json.obj(
            "newConfigKey"   := config,
            "resetToDefault" := newValue.isEmpty,
            "newConfigValue" := newValue
          )
        )
      )
    /**
     * This shares the Updated event type with config changes, so readers can tell the two apart
     * only by the "labels" key. Unlike in created, an empty map here is logged as {} rather than
     * null.
     */
    def labelsUpdated(
        clusterId: ClusterId,
        topicName: TopicName,
        userIdentity: ApiCaller,
        labels: Map[LabelKey, String]
    ): CreateEvent =
      newEvent(
        organizationId = userIdentity.organizationId,
        userEmail = userIdentity.auditLogEmail,
        eventType = EventType.Devtools.Topic.Updated,
        resourceId = ResourceId.Devtools.Topic(clusterId, topicName),
        context = Some(Json.obj("labels" := labels))
      )
    /**
     * Emptying a topic accepts only a user caller, so the email comes from userEmail and not from
     * auditLogEmail.
     */
    def emptied(clusterId: ClusterId, topicName: TopicName, userIdentity: ApiCaller.User): CreateEvent =
      newEvent(
        organizationId = userIdentity.organizationId,
        userEmail = userIdentity.userEmail,
        eventType = EventType.Devtools.Topic.Emptied,
        resourceId = ResourceId.Devtools.Topic(clusterId, topicName)
      )
    /**
     * The organization and email are passed in directly rather than taken from an ApiCaller. Each
     * tag is reduced to its name and color.
     */
    def tagged(
        clusterId: ClusterId,
        topicName: TopicName,
        organizationId: OrganizationId,
        userEmail: Email,
        tags: zio.prelude.NonEmptySet[Tag]
    ): CreateEvent =
      // Mapping a set yields a set, so tags that reduce to the same name and color appear once.
      // The array follows set iteration order, not the caller's order.
      val tagsJson = tags.map(tag => Json.obj("name" := tag.name, "color" := tag.color))
      newEvent(
        organizationId = organizationId,
        userEmail = userEmail,
        eventType = EventType.Devtools.Topic.Tagged,
        resourceId = ResourceId.Devtools.Topic(clusterId, topicName),
        context = Some(Json.obj("tags" := Json.fromValues(tagsJson)))
      )
    /**
     * Same context shape as tagged; only the event type differs.
     */
    def untagged(
        clusterId: ClusterId,
        topicName: TopicName,
        organizationId: OrganizationId,
        userEmail: Email,
        tags: zio.prelude.NonEmptySet[Tag]
    ): CreateEvent =
      val tagsJson = tags.map(tag => Json.obj("name" := tag.name, "color" := tag.color))
      newEvent(
        organizationId = organizationId,
        userEmail = userEmail,
        eventType = EventType.Devtools.Topic.Untagged,
        resourceId = ResourceId.Devtools.Topic(clusterId, topicName),
        context = Some(Json.obj("tags" := Json.fromValues(tagsJson)))
      )

  /**
   * Every subject event marks "schemaRegistry" as "ConfluentLike". The Glue schema events reuse
   * these event types and resource kind, so this field is what tells them apart.
   */
  object Subject:
    def created(
        clusterId: ClusterId,
        subjectName: SubjectName,
        userIdentity: ApiCaller.User
    ): CreateEvent =
      newEvent(
        organizationId = userIdentity.organizationId,
        userEmail = userIdentity.userEmail,
        eventType = EventType.Devtools.Subject.Created,
        resourceId = ResourceId.Devtools.Subject(clusterId, subjectName),
        context = Some(
          Json.obj(
            "schemaRegistry" := "ConfluentLike"
          )
        )
      )
    def updated(
        clusterId: ClusterId,
        subjectName: SubjectName,
        userIdentity: ApiCaller.User
    ): CreateEvent =
      newEvent(
        organizationId = userIdentity.organizationId,
        userEmail = userIdentity.userEmail,
        eventType = EventType.Devtools.Subject.Updated,
        resourceId = ResourceId.Devtools.Subject(clusterId, subjectName),
        context = Some(
          Json.obj(
            "schemaRegistry" := "ConfluentLike"
          )
        )
      )
    /**
     * Only the new compatibility's value is recorded; the previous setting is not logged.
     */
    def changedCompat(
        clusterId: ClusterId,
        compatibility: SchemaRegistryWithId.Compatibility,
        subjectName: SubjectName,
        userIdentity: ApiCaller.User
    ): CreateEvent =
      newEvent(
        organizationId = userIdentity.organizationId,
        userEmail = userIdentity.userEmail,
        eventType = EventType.Devtools.Subject.ChangedCompat,
        resourceId = ResourceId.Devtools.Subject(clusterId, subjectName),
        context = Some(
          Json.obj(
            "schemaRegistry"   := "ConfluentLike",
            "newCompatibility" := compatibility.value
          )
        )
      )
    /**
     * The permanently flag is logged as a JSON boolean.
     */
    def deleted(
        clusterId: ClusterId,
        subjectName: SubjectName,
        permanently: Boolean,
        userIdentity: ApiCaller.User
    ): CreateEvent =
      newEvent(
        organizationId = userIdentity.organizationId,
        userEmail = userIdentity.userEmail,
        eventType = EventType.Devtools.Subject.Deleted,
        resourceId = ResourceId.Devtools.Subject(clusterId, subjectName),
        context = Some(
          Json.obj(
            "schemaRegistry" := "ConfluentLike",
            "permanently"    := permanently
          )
        )
      )
    /**
     * The versions go into one bracketed string built with mkString rather than a JSON array, and
     * they follow the set's iteration order.
     */
    def deletedVersions(
        clusterId: ClusterId,
        subjectName: SubjectName,
        versions: NonEmptySet[SchemaVersion],
        permanently: Boolean,
        userIdentity: ApiCaller.User
    ): CreateEvent =
      newEvent(
        organizationId = userIdentity.organizationId,
        userEmail = userIdentity.userEmail,
        eventType = EventType.Devtools.Subject.DeletedVersions,
        resourceId = ResourceId.Devtools.Subject(clusterId, subjectName),
        context = Some(
          Json.obj(
            "schemaRegistry" := "ConfluentLike",
            "versions"       := versions.mkString("[", ", ", "]"),
            "permanently"    := permanently
          )
        )
      )

  /**
   * The resource here is the cluster's registry as a whole, not a subject, because the change is
   * global.
   */
  object SchemaRegistry:
    def changedGlobalCompat(
        clusterId: ClusterId,
        compatibility: SchemaRegistryWithId.Compatibility,
        userIdentity: ApiCaller.User
    ): CreateEvent =
      newEvent(
        organizationId = userIdentity.organizationId,
        userEmail = userIdentity.userEmail,
        eventType = EventType.Devtools.Registry.ChangedGlobalCompat,
        resourceId = ResourceId.Devtools.SchemaRegistry(clusterId),
        context = Some(
          Json.obj(
            "schemaRegistry"         := "ConfluentLike",
            "newGlobalCompatibility" := compatibility.value
          )
        )
      )

  /**
   * Glue schemas are logged as Subject resources, with the schema name in the subject position.
   * Every context carries "schemaRegistry": "Glue".
   */
  object GlueSchema:
    def created(
        clusterId: ClusterId,
        schemaName: SchemaName,
        schemaFormat: SchemaRegistryWithId.SchemaFormat,
        compatibility: SchemaRegistryWithId.GlueCompatibility,
        userIdentity: ApiCaller.User
    ): CreateEvent =
      newEvent(
        organizationId = userIdentity.organizationId,
        userEmail = userIdentity.userEmail,
        eventType = EventType.Devtools.Subject.Created,
        resourceId = ResourceId.Devtools.Subject(clusterId, schemaName),
        context = Some(
          Json.obj(
            "schemaRegistry" := "Glue",
            "schemaFormat"   := schemaFormat.value,
            "compatibility"  := compatibility.value
          )
        )
      )

    /**
     * The checkpoint goes through glueCompatibilityCheckpointEncoder, so it reads "Latest" or
     * "Version '…'".
     */
    def changedCompat(
        clusterId: ClusterId,
        schemaName: SchemaName,
        userIdentity: ApiCaller.User,
        compatibility: SchemaRegistryWithId.GlueCompatibility,
        checkpoint: GlueCompatibilityCheckpoint
    ): CreateEvent =
      newEvent(
        organizationId = userIdentity.organizationId,
        userEmail = userIdentity.userEmail,
        eventType = EventType.Devtools.Subject.ChangedCompat,
        resourceId = ResourceId.Devtools.Subject(clusterId, schemaName),
        context = Some(
          Json.obj(
            "schemaRegistry"   := "Glue",
            "checkpoint"       := checkpoint,
            "newCompatibility" := compatibility.value
          )
        )
      )

    /**
     * Same event type as a subject deletion, with no permanently flag, so only the registry marker
     * is in the context.
     */
    def deleted(
        clusterId: ClusterId,
        schemaName: SchemaName,
        userIdentity: ApiCaller.User
    ): CreateEvent =
      newEvent(
        organizationId = userIdentity.organizationId,
        userEmail = userIdentity.userEmail,
        eventType = EventType.Devtools.Subject.Deleted,
        resourceId = ResourceId.Devtools.Subject(clusterId, schemaName),
        context = Some(
          Json.obj(
            "schemaRegistry" := "Glue"
          )
        )
      )

    /**
     * The single version is encoded with SchemaVersion's own encoder. By contrast, deletedVersions
     * turns its set into a string.
     */
    def deletedVersion(
        clusterId: ClusterId,
        userIdentity: ApiCaller.User,
        schemaName: SchemaName,
        schemaVersion: SchemaVersion
    ): CreateEvent =
      newEvent(
        organizationId = userIdentity.organizationId,
        userEmail = userIdentity.userEmail,
        eventType = EventType.Devtools.Subject.DeletedVersion,
        resourceId = ResourceId.Devtools.Subject(clusterId, schemaName),
        context = Some(
          Json.obj(
            "schemaRegistry" := "Glue",
            "version"        := schemaVersion
          )
        )
      )

  object ConsumerGroup:
    /**
     * Topics become one bracketed string via mkString. The offset specification becomes "Latest"
     * or "Earliest" through the encoder above.
     */
    def created(
        clusterId: ClusterId,
        consumerGroupName: ConsumerGroupName,
        topics: NonEmptySet[TopicName],
        offsetCreationSpecification: OffsetCreationSpecification,
        userIdentity: ApiCaller.User
    ): CreateEvent =
      newEvent(
        organizationId = userIdentity.organizationId,
        userEmail = userIdentity.userEmail,
        eventType = EventType.Devtools.ConsumerGroup.Created,
        resourceId = ResourceId.Devtools.ConsumerGroup(clusterId, consumerGroupName),
        context = Some(
          Json.obj(
            "topics"                      := topics.mkString("[", ", ", "]"),
            "offsetCreationSpecification" := offsetCreationSpecification
          )
        )
      )
    /**
     * A duplicate is logged as a Created event on the new group, and the source group is named in
     * "duplicatedFrom". It cannot be told from a plain creation by event type alone.
     */
    def duplicated(
        clusterId: ClusterId,
        consumerGroupToDuplicate: ConsumerGroupName,
        newName: ConsumerGroupName,
        userIdentity: ApiCaller.User
    ): CreateEvent =
      newEvent(
        organizationId = userIdentity.organizationId,
        userEmail = userIdentity.userEmail,
        eventType = EventType.Devtools.ConsumerGroup.Created,
        resourceId = ResourceId.Devtools.ConsumerGroup(clusterId, newName),
        context = Some(
          Json.obj(
            "duplicatedFrom" := consumerGroupToDuplicate
          )
        )
      )

    /**
     * The selection is logged as its kind only, while the reset specification keeps its offset,
     * timestamp or shift value.
     */
    def updated(
        clusterId: ClusterId,
        consumerGroupName: ConsumerGroupName,
        userIdentity: ApiCaller.User,
        topicPartitionSelection: TopicPartitionSelection,
        resetSpecification: OffsetResetSpecification
    ): CreateEvent =
      newEvent(
        organizationId = userIdentity.organizationId,
        userEmail = userIdentity.userEmail,
        eventType = EventType.Devtools.ConsumerGroup.Updated,
        resourceId = ResourceId.Devtools.ConsumerGroup(clusterId, consumerGroupName),
        context = Some(
          Json.obj(
            "topicPartitionSelection" := topicPartitionSelection,
            "offsetResetSpecification" := resetSpecification
          )
        )
      )

    /**
     * Deleting a consumer group carries no context; the resource id names the cluster and the
     * group.
     */
    def deleted(
        clusterId: ClusterId,
        consumerGroupName: ConsumerGroupName,
        userIdentity: ApiCaller.User
    ): CreateEvent =
      newEvent(
        organizationId = userIdentity.organizationId,
        userEmail = userIdentity.userEmail,
        eventType = EventType.Devtools.ConsumerGroup.Deleted,
        resourceId = ResourceId.Devtools.ConsumerGroup(clusterId, consumerGroupName)
      )

    /**
     * A rebalance carries no context; the event type and the resource id are the whole record.
     */
    def rebalanced(
        clusterId: ClusterId,
        consumerGroupName: ConsumerGroupName,
        userIdentity: ApiCaller.User
    ): CreateEvent =
      newEvent(
        organizationId = userIdentity.organizationId,
        userEmail = userIdentity.userEmail,
        eventType = EventType.Devtools.ConsumerGroup.Rebalanced,
        resourceId = ResourceId.Devtools.ConsumerGroup(clusterId, consumerGroupName)
      )

  /**
   * Connector events identify the resource by cluster, Kafka Connect instance and connector name.
   * They accept any ApiCaller and log its auditLogEmail.
   */
  object Connector:
    // Kafka Connect
    sealed trait RestartMode extends EnumEntry

    /**
     * CirceEnum encodes each entry by its entryName, which defaults to the object name, "Manual"
     * or "Automatic". findValues collects the case objects declared inside this companion.
     */
    object RestartMode extends Enum[RestartMode] with CirceEnum[RestartMode] {
      case object Manual    extends RestartMode
      case object Automatic extends RestartMode

      override def values: immutable.IndexedSeq[RestartMode] = findValues
    }

    /**
     * Creation carries no context; the resource id is the whole record.
     */
    def created(
        clusterId: ClusterId,
        kafkaConnectId: KafkaConnectId,
        connectorName: ConnectorName,
        userIdentity: ApiCaller
    ): CreateEvent =
      newEvent(
        organizationId = userIdentity.organizationId,
        userEmail = userIdentity.auditLogEmail,
        eventType = EventType.Devtools.Connector.Created,
        resourceId = ResourceId.Devtools.Connector(clusterId, kafkaConnectId, connectorName)
      )

    /**
     * An update carries no context, so the changed settings are not logged.
     */
    def updated(
        clusterId: ClusterId,
        kafkaConnectId: KafkaConnectId,
        connectorName: ConnectorName,
        userIdentity: ApiCaller
    ): CreateEvent =
      newEvent(
        organizationId = userIdentity.organizationId,
        userEmail = userIdentity.auditLogEmail,
        eventType = EventType.Devtools.Connector.Updated,
        resourceId = ResourceId.Devtools.Connector(clusterId, kafkaConnectId, connectorName)
      )

    /**
     * Pausing carries no context.
     */
    def paused(
        clusterId: ClusterId,
        kafkaConnectId: KafkaConnectId,
        connectorName: ConnectorName,
        userIdentity: ApiCaller
    ): CreateEvent =
      newEvent(
        organizationId = userIdentity.organizationId,
        userEmail = userIdentity.auditLogEmail,
        eventType = EventType.Devtools.Connector.Paused,
        resourceId = ResourceId.Devtools.Connector(clusterId, kafkaConnectId, connectorName)
      )

    /**
     * Resuming carries no context.
     */
    def resumed(
        clusterId: ClusterId,
        kafkaConnectId: KafkaConnectId,
        connectorName: ConnectorName,
        userIdentity: ApiCaller
    ): CreateEvent =
      newEvent(
        organizationId = userIdentity.organizationId,
        userEmail = userIdentity.auditLogEmail,
        eventType = EventType.Devtools.Connector.Resumed,
        resourceId = ResourceId.Devtools.Connector(clusterId, kafkaConnectId, connectorName)
      )

    /**
     * A missing trace is encoded as JSON null, so the "trace" key is always present.
     */
    def restarted(
        clusterId: ClusterId,
        kafkaConnectId: KafkaConnectId,
        connectorName: ConnectorName,
        userIdentity: ApiCaller,
        mode: RestartMode,
        trace: Option[String] = None
    ): CreateEvent =
      newEvent(
        organizationId = userIdentity.organizationId,
        userEmail = userIdentity.auditLogEmail,
        eventType = EventType.Devtools.Connector.Restarted,
        resourceId = ResourceId.Devtools.Connector(clusterId, kafkaConnectId, connectorName),
        context = Some(
          Json.obj(
            "mode"  := mode,
            "trace" := trace
          )
        )
      )

    /**
     * zio.Duration is java.time.Duration, which circe encodes as an ISO-8601 string, so five
     * minutes is logged as "PT5M".
     */
    def autoRestartActivated(
        clusterId: ClusterId,
        kafkaConnectId: KafkaConnectId,
        connectorName: ConnectorName,
        userIdentity: ApiCaller,
        interval: Duration
    ): CreateEvent =
      newEvent(
        organizationId = userIdentity.organizationId,
        userEmail = userIdentity.auditLogEmail,
        eventType = EventType.Devtools.Connector.AutoRestartActivated,
        resourceId = ResourceId.Devtools.Connector(clusterId, kafkaConnectId, connectorName),
        context = Some(
          Json.obj(
            "interval" := interval
          )
        )
      )

    /**
     * Stopping auto-restart records no interval or mode.
     */
    def autoRestartStopped(
        clusterId: ClusterId,
        kafkaConnectId: KafkaConnectId,
        connectorName: ConnectorName,
        userIdentity: ApiCaller
    ): CreateEvent =
      newEvent(
        organizationId = userIdentity.organizationId,
        userEmail = userIdentity.auditLogEmail,
        eventType = EventType.Devtools.Connector.AutoRestartStopped,
        resourceId = ResourceId.Devtools.Connector(clusterId, kafkaConnectId, connectorName)
      )

    /**
     * Deletion carries no context.
     */
    def deleted(
        clusterId: ClusterId,
        kafkaConnectId: KafkaConnectId,
        connectorName: ConnectorName,
        userIdentity: ApiCaller
    ): CreateEvent =
      newEvent(
        organizationId = userIdentity.organizationId,
        userEmail = userIdentity.auditLogEmail,
        eventType = EventType.Devtools.Connector.Deleted,
        resourceId = ResourceId.Devtools.Connector(clusterId, kafkaConnectId, connectorName)
      )

    /**
     * The resource is the connector, not the task. The task id appears only in the context, next
     * to the mode and an optional trace.
     */
    def restartedTask(
        clusterId: ClusterId,
        kafkaConnectId: KafkaConnectId,
        connectorName: ConnectorName,
        taskId: TaskId,
        userIdentity: ApiCaller,
        mode: RestartMode,
        trace: Option[String] = None
    ): CreateEvent =
      newEvent(
        organizationId = userIdentity.organizationId,
        userEmail = userIdentity.auditLogEmail,
        eventType = EventType.Devtools.Connector.RestartedTask,
        resourceId = ResourceId.Devtools.Connector(clusterId, kafkaConnectId, connectorName),
        context = Some(
          Json.obj(
            "taskId" := taskId,
            "mode"   := mode,
            "trace"  := trace
          )
        )
      )

  /**
   * Tags are organization-level resources identified by name alone, with no cluster. Callers pass
   * the organization and email directly.
   */
  object Tag:
    def created(
        tagName: TagName,
        organizationId: OrganizationId,
        email: Email
    ): CreateEvent =
      newEvent(
        organizationId = organizationId,
        userEmail = email,
        eventType = EventType.Devtools.Tag.Created,
        resourceId = ResourceId.Devtools.Tag(tagName)
      )
    /**
     * An update records only the tag name, not what changed.
     */
    def updated(
        tagName: TagName,
        organizationId: OrganizationId,
        email: Email
    ): CreateEvent =
      newEvent(
        organizationId = organizationId,
        userEmail = email,
        eventType = EventType.Devtools.Tag.Updated,
        resourceId = ResourceId.Devtools.Tag(tagName)
      )
    /**
     * Deletion has the same shape as creation; only the event type differs.
     */
    def deleted(
        tagName: TagName,
        organizationId: OrganizationId,
        email: Email
    ): CreateEvent =
      newEvent(
        organizationId = organizationId,
        userEmail = email,
        eventType = EventType.Devtools.Tag.Deleted,
        resourceId = ResourceId.Devtools.Tag(tagName)
      )

end AuditLogEvent
