/*
 * Defines the REST endpoints for the topics of a cluster: a paged search over indexed topics,
 * reading one record at a partition and offset, and create, read, update and delete of consumer
 * views. Request and response models carry circe codecs and tapir schemas, both configured with a
 * "type" discriminator, so each sealed hierarchy travels as objects tagged with their subtype
 * name. Types declared elsewhere (views, records, headers) get local codecs and schemas so they
 * can appear in bodies. Value and key formats get text codecs so they can be query parameters.
 * Topic endpoints nest under clusters/{clusterSlug}/topics, while updating and deleting a view
 * address it by id alone.
 */
package io.alrelin.api

import enumeratum.{CirceEnum, Enum, EnumEntry}
import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.api.PageCodecs.given
import io.alrelin.core.domain.clusters.values.{ClusterSlug, Color}
import io.alrelin.core.domain.values.{ItemsPerPage, Page}
import io.alrelin.devtools.api.common.types.cluster.*
import io.alrelin.devtools.api.common.types.primitives.{LongNatural, Natural}
import io.alrelin.devtools.api.common.types.tag.{TagId, TagName}
import io.alrelin.devtools.api.common.types.view.{ViewId, ViewKind, ViewName}
import io.alrelin.devtools.api.core.model.consumer.{KeyFormat, ValueFormat}
import io.alrelin.devtools.api.core.model.{CleanupPolicy, Header}
import io.alrelin.devtools.api.core.model.ConsumeData.TimestampType
import io.alrelin.devtools.api.gql.consumer.ConsumeDataDto.{RecordDataDto, RecordDto}
import io.alrelin.devtools.api.gql.views.ViewDto
import io.circe.derivation.{Configuration, ConfiguredCodec}
import io.circe.{Codec as JsonCodec, Decoder, Encoder, JsonObject}
import sttp.tapir.*
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum
import sttp.tapir.generic.Configuration as SchemaConfiguration
import sttp.tapir.json.circe.*

import java.time.Instant

/** REST endpoints of topics: the indexed list, one record and the consumer views. */
object topics {
  /**
   * Both configurations use the same discriminator, so the JSON the codecs produce matches the
   * documented schema; HideInternal, for example, is sent as {"type":"HideInternal"}.
   */
  private given Configuration             = Configuration.default.withDiscriminator("type")
  private given SchemaConfiguration       = SchemaConfiguration.default.withDiscriminator("type")

  /**
   * TopicListRequest sends filters as a set, and TopicNameFilter("orders") is encoded as
   * {"type":"TopicNameFilter","value":"orders"}.
   */
  sealed trait TopicListFilter
  object TopicListFilter {
    final case class TopicNameFilter(value: String)                   extends TopicListFilter
    final case class CleanupPolicyFilter(oneOf: Set[CleanupPolicy])   extends TopicListFilter
    final case class TagsFilter(atLeast: Set[TagName])                extends TopicListFilter
    case object HideInternal                                          extends TopicListFilter
    case object HideStream                                            extends TopicListFilter
    final case class LabelsFilter(key: String, values: Set[String])   extends TopicListFilter

    /**
     * These givens pick up the private discriminator configuration of the enclosing object, which
     * they need to be in scope.
     */
    given JsonCodec[TopicListFilter] = ConfiguredCodec.derived
    given Schema[TopicListFilter]    = Schema.derived
  }

  sealed trait TopicListSort extends EnumEntry
  /**
   * Each entry is encoded by its object name, such as "ByName", in JSON through CirceEnum and in
   * tapir through TapirCodecEnumeratum; findValues collects the entries in declaration order.
   */
  object TopicListSort extends Enum[TopicListSort] with CirceEnum[TopicListSort] with TapirCodecEnumeratum {
    case object ByMessageCount      extends TopicListSort
    case object ByTopicSizeByte     extends TopicListSort
    case object ByName              extends TopicListSort
    case object ByNumPartition      extends TopicListSort
    case object ByCleanupPolicy     extends TopicListSort
    case object ByRetentionTimes    extends TopicListSort
    case object ByMinIsr            extends TopicListSort
    case object ByReplicationFactor extends TopicListSort
    case object ByLastActivityAt    extends TopicListSort
    case object ByProduceRate       extends TopicListSort
    override val values: IndexedSeq[TopicListSort] = findValues
  }

  /**
   * Reuses the standard UUID string codec, mapping to memeid4s.UUID on decode and back with asJava
   * on encode.
   */
  private given JsonCodec[memeid4s.UUID] =
    JsonCodec.from(Decoder.decodeUUID.map(memeid.UUID.fromUUID), Encoder.encodeUUID.contramap(_.asJava))
  private given Schema[memeid4s.UUID] = Schema.schemaForUUID.as[memeid4s.UUID]

  final case class TagInfo(id: TagId, name: TagName, color: Color) derives JsonCodec.AsObject, Schema

  /**
   * NotIndexedTopic carries only the name. Both subtypes carry the "type" tag, which is how a
   * client tells them apart.
   */
  sealed trait TopicResponse
  object TopicResponse {
    final case class IndexedTopic(
        name: TopicName,
        replicationFactor: ReplicationFactor,
        partitionCount: PartitionsCount,
        recordCount: LongNatural,
        topicSize: Option[DiskUsage],
        cleanupPolicy: Option[CleanupPolicy],
        retentionBytes: Option[Long],
        retentionInMs: Option[Long],
        minIsr: Option[Natural],
        tags: Set[TagInfo],
        labels: Map[String, String],
        lastActivityAt: Option[Instant],
        produceRate: Option[Double]
    ) extends TopicResponse
    final case class NotIndexedTopic(name: TopicName) extends TopicResponse

    given JsonCodec[TopicResponse] = ConfiguredCodec.derived
    given Schema[TopicResponse]    = Schema.derived
  }

  /**
   * filter and descSort are Options, so they may be left out of the JSON; sort and paging are
   * required.
   */
  final case class TopicListRequest(
      filter: Option[Set[TopicListFilter]],
      sort: TopicListSort,
      descSort: Option[Boolean],
      page: Page,
      itemsPerPage: ItemsPerPage
  ) derives JsonCodec.AsObject, Schema

  /**
   * parameters is kept as a raw JSON object, so its inner shape is not checked here.
   */
  final case class ConsumerViewRequest(name: ViewName, parameters: JsonObject, shared: Boolean, description: String)
      derives JsonCodec.AsObject, Schema

  // Bodies of types the GraphQL layer owns.
  private given Encoder[ViewKind]         = Encoder.encodeString.contramap(_.entryName)
  /**
   * Decoding fails on an unknown name with the message of ViewKind's lookup error; since encoding
   * writes entryName, the pair round-trips.
   */
  private given Decoder[ViewKind]         = Decoder.decodeString.emap(ViewKind.withNameEither(_).left.map(_.getMessage))
  /**
   * The schema documents a bare string, without listing the allowed names.
   */
  private given Schema[ViewKind]          = Schema.string
  /**
   * Unlike the Header and RecordDataDto instances, the ViewDto and RecordDto codecs and schemas
   * are not private.
   */
  given JsonCodec.AsObject[ViewDto]       = JsonCodec.AsObject.derived
  given Schema[ViewDto]                   = Schema.derived
  private given JsonCodec.AsObject[Header] = JsonCodec.AsObject.derived
  private given Schema[Header]            = Schema.derived
  private given JsonCodec.AsObject[RecordDataDto] = JsonCodec.AsObject.derived
  private given Schema[RecordDataDto]     = Schema.derived
  given JsonCodec.AsObject[RecordDto]     = JsonCodec.AsObject.derived
  given Schema[RecordDto]                 = Schema.derived

  /** The value formats that need no further settings, by name, as a query parameter. */
  private given sttp.tapir.Codec[String, ValueFormat, CodecFormat.TextPlain] = {
    import ValueFormat.*
    // Only these formats are accepted, matched on toString: "Json" decodes to Json, and any other
    // name gives a Mismatch that lists the accepted names.
    val byName = List(NoFormat, Automatic, StringValue, FloatValue, DoubleValue, LongValue, Json, Bytes, MessagePack, AvroEmbedded,
      AvroWithSchemaRegistry, ProtobufWithSchemaRegistry, JsonWithSchemaRegistry).map(f => f.toString -> (f: ValueFormat)).toMap
    // Encoding also uses toString, so every listed format round-trips by name.
    sttp.tapir.Codec.string.mapDecode(name =>
      byName.get(name).fold(DecodeResult.Mismatch(byName.keys.mkString(", "), name): DecodeResult[ValueFormat])(DecodeResult.Value(_))
    )(_.toString)
  }
  /**
   * KeyFormat is decoded from its case names through tapir's derived enumeration.
   */
  private given sttp.tapir.Codec[String, KeyFormat, CodecFormat.TextPlain] = sttp.tapir.Codec.derivedEnumeration[String, KeyFormat].defaultStringBased

  /**
   * The view update and delete endpoints below do not use this prefix; all the other endpoints
   * here do.
   */
  private val base    = endpoint.errorOut(ErrorInfo.output).in("clusters" / path[ClusterSlug]("clusterSlug") / "topics")
  private val viewsOf = base.in(path[TopicName]("topicName") / "consumer-views")

  /** Filters and sort go in the body, so the list is read with POST. */
  val listTopics: PublicEndpoint[(ClusterSlug, TopicListRequest), ErrorInfo, io.alrelin.common.utils.Page[TopicResponse], Any] =
    // The response wraps topics in the common utils Page, which is a different type from the
    // values Page used in the request.
    base.post.in("search").in(jsonBody[TopicListRequest]).out(jsonBody[io.alrelin.common.utils.Page[TopicResponse]])

  /**
   * Reads the single record at the partition and offset in the path; the keyFormat, valueFormat
   * and valueJsonProjection query parameters may each be absent.
   */
  val consumeOneRecord =
    base.get
      .in(path[TopicName]("topicName") / "partitions" / path[PartitionId]("partition") / "offsets" / path[Offset]("offset"))
      .in(query[Option[KeyFormat]]("keyFormat"))
      .in(query[Option[ValueFormat]]("valueFormat"))
      .in(query[Option[String]]("valueJsonProjection"))
      .out(jsonBody[RecordDto])

  /**
   * Views are listed and created per topic, but the update and delete below address them only by
   * viewId.
   */
  val listConsumerViews = viewsOf.get.out(jsonBody[List[ViewDto]])

  val createConsumerView = viewsOf.post.in(jsonBody[ConsumerViewRequest]).out(jsonBody[ViewDto])

  val updateConsumerView =
    // This endpoint starts from endpoint rather than base, so its path is /consumer-views/{viewId}
    // with no cluster or topic; the body is the same request used for creation.
    endpoint.errorOut(ErrorInfo.output).put.in("consumer-views" / path[ViewId]("viewId")).in(jsonBody[ConsumerViewRequest]).out(jsonBody[ViewDto])

  val deleteConsumerView = endpoint.errorOut(ErrorInfo.output).delete.in("consumer-views" / path[ViewId]("viewId"))
}
