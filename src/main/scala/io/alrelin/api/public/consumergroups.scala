/*
 * Declares the models and tapir endpoints used to search a cluster's consumer groups and to start
 * a rebalance of one group. A search posts a page, filters, a sort key and an optional direction.
 * It returns a page of groups, each either indexed with state, member count, lag and topics, or
 * known only by name. Sealed families carry a "type" tag in JSON and schema alike.
 */
package io.alrelin.api.public

import enumeratum.{CirceEnum, Enum, EnumEntry}
import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.api.PageCodecs.given
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.values.{ItemsPerPage, Page}
import io.alrelin.devtools.api.common.types.cluster.{ConsumerGroupName, TopicName}
import io.alrelin.devtools.api.core.model.ConsumerGroupState
import io.circe.Codec
import io.circe.derivation.{Configuration, ConfiguredCodec}
import sttp.tapir.*
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum
import sttp.tapir.generic.Configuration as SchemaConfiguration
import sttp.tapir.json.circe.*

/** REST endpoints of consumer groups. */
object consumergroups {
  private given Configuration       = Configuration.default.withDiscriminator("type")
  private given SchemaConfiguration = SchemaConfiguration.default.withDiscriminator("type")

  sealed trait ConsumerGroupFilter
  object ConsumerGroupFilter {
    /**
     * Each filter is one tagged object, for example
     * {"type":"OnConsumerGroupName","contains":"billing"}.
     */
    final case class OnConsumerGroupName(contains: String)     extends ConsumerGroupFilter
    final case class OnState(states: Set[ConsumerGroupState]) extends ConsumerGroupFilter

    given Codec[ConsumerGroupFilter]  = ConfiguredCodec.derived
    given Schema[ConsumerGroupFilter] = Schema.derived
  }

  sealed trait ConsumerGroupSort extends EnumEntry
  object ConsumerGroupSort extends Enum[ConsumerGroupSort] with CirceEnum[ConsumerGroupSort] with TapirCodecEnumeratum {
    case object ByName                extends ConsumerGroupSort
    case object ByState               extends ConsumerGroupSort
    case object ByOverallLag          extends ConsumerGroupSort
    case object ByMaxLagTimeInSeconds extends ConsumerGroupSort
    case object ByMembers             extends ConsumerGroupSort
    override val values: IndexedSeq[ConsumerGroupSort] = findValues
  }

  /**
   * Only the name is shared, so it is the one field that can be read without matching on the case.
   */
  sealed trait ConsumerGroupResponse {
    def name: ConsumerGroupName
  }
  /**
   * totalLag and maxLagTime are options and decode to None when they are missing.
   */
  final case class IndexedConsumerGroup(
      name: ConsumerGroupName,
      state: ConsumerGroupState,
      members: Int,
      totalLag: Option[Long],
      topics: List[TopicName],
      maxLagTime: Option[Long]
  ) extends ConsumerGroupResponse
  final case class NotIndexedConsumerGroup(name: ConsumerGroupName) extends ConsumerGroupResponse

  object ConsumerGroupResponse {
    given Codec[ConsumerGroupResponse]  = ConfiguredCodec.derived
    given Schema[ConsumerGroupResponse] = Schema.derived
  }

  /**
   * descSort is optional, so a body without it still decodes.
   */
  final case class ConsumerGroupRequest(
      page: Page,
      itemsPerPage: ItemsPerPage,
      filter: Set[ConsumerGroupFilter],
      sort: ConsumerGroupSort,
      descSort: Option[Boolean]
  ) derives Codec.AsObject, Schema

  /**
   * Every endpoint here begins with a ClusterSlug input under clusters/{slug}/consumer-groups.
   */
  private val base = endpoint.errorOut(ErrorInfo.output).in("clusters" / path[ClusterSlug]("clusterSlug") / "consumer-groups")

  /** Filters and sort go in the body, so the list is read with POST. */
  val listConsumerGroup: PublicEndpoint[(ClusterSlug, ConsumerGroupRequest), ErrorInfo, io.alrelin.common.utils.Page[ConsumerGroupResponse], Any] =
    base.post.in("search").in(jsonBody[ConsumerGroupRequest]).out(jsonBody[io.alrelin.common.utils.Page[ConsumerGroupResponse]])

  val rebalanceConsumerGroup: PublicEndpoint[(ClusterSlug, ConsumerGroupName), ErrorInfo, Unit, Any] =
    // A POST with no body: the group name is captured before the "rebalance" segment, and the
    // output is Unit.
    base.post.in(path[ConsumerGroupName]("consumerGroup") / "rebalance")
}
