/*
 * Declares the models and tapir endpoints for browsing and operating the connectors of a cluster's
 * Kafka Connect clusters. A search posts a ConnectorRequest with a page, a sort key, an optional
 * direction and a set of filters, either for the whole cluster or for one Connect cluster. It
 * returns a page of connectors, each either indexed with tasks and topics or known only by name
 * and state. Other endpoints address one connector by Connect slug and connector name to restart a
 * task, run an action, set auto-restart, read topics, tasks or configuration, validate a
 * configuration, or delete the connector. Sealed families are tagged by a "type" field in both
 * JSON and schema.
 */
package io.alrelin.api.public

import enumeratum.{CirceEnum, Enum, EnumEntry}
import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.api.PageCodecs.given
import io.alrelin.api.public.dtos.ConnectorValidationGroup
import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectId, KafkaConnectSlug}
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.connect.ConnectorPlugin
import io.alrelin.core.domain.values.{ItemsPerPage, Page}
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.common.types.kafkaconnect.{ConnectorName, TaskId}
import io.alrelin.devtools.api.common.types.primitives.Natural
import io.circe.Codec
import io.circe.derivation.{Configuration, ConfiguredCodec}
import sttp.tapir.*
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum
import sttp.tapir.generic.Configuration as SchemaConfiguration
import sttp.tapir.json.circe.*

/** REST endpoints of the connectors of a cluster's Kafka Connect clusters. */
object connectors {
  /**
   * These givens are private, so only the derivations in this object use them; circe and tapir
   * must agree on the tag name.
   */
  private given Configuration       = Configuration.default.withDiscriminator("type")
  private given SchemaConfiguration = SchemaConfiguration.default.withDiscriminator("type")

  sealed trait ConnectorState extends EnumEntry
  object ConnectorState extends Enum[ConnectorState] with CirceEnum[ConnectorState] with TapirCodecEnumeratum {
    case object RUNNING    extends ConnectorState
    case object PAUSED     extends ConnectorState
    case object FAILED     extends ConnectorState
    case object UNASSIGNED extends ConnectorState
    case object DESTROYED  extends ConnectorState
    case object RESTARTING extends ConnectorState
    /**
     * UNKNOWN is the fallback of fromString and has the last index, so under the Ordering below
     * any unrecognised state sorts after all known ones.
     */
    case object UNKNOWN    extends ConnectorState
    override val values: IndexedSeq[ConnectorState] = findValues

    /** A state name in any letter case; anything else is UNKNOWN. */
    def fromString(state: String): ConnectorState = withNameInsensitiveOption(state).getOrElse(UNKNOWN)

    /** In declaration order. */
    given Ordering[ConnectorState] = Ordering.by(indexOf)
  }

  /**
   * Both cases share these members, so callers can read the name, the Connect cluster and the
   * state without matching; state is optional in both cases.
   */
  sealed trait ConnectorResponse {
    def instanceName: String
    def connectClusterSlug: KafkaConnectSlug
    def connectClusterId: KafkaConnectId
    def state: Option[ConnectorState]
    /**
     * Pairs the Connect cluster id with the instance name, for example (id, "sink-1"). The slug is
     * not part of the pair, so the two response cases for one connector on one Connect cluster
     * have the same key.
     */
    def identifier: (KafkaConnectId, String) = connectClusterId -> instanceName
  }
  final case class NotIndexedConnector(
      instanceName: String,
      connectClusterSlug: KafkaConnectSlug,
      connectClusterId: KafkaConnectId,
      state: Option[ConnectorState],
      autoRestart: Boolean
  ) extends ConnectorResponse
  final case class IndexedConnector(
      instanceName: String,
      connectClusterName: String,
      connectClusterSlug: KafkaConnectSlug,
      connectClusterId: KafkaConnectId,
      `class`: Option[String],
      `type`: Option[String],
      topics: List[String],
      state: Option[ConnectorState],
      runningTasks: Int,
      failedTasks: Int,
      maxTasks: Int,
      autoRestart: Boolean
  ) extends ConnectorResponse

  object ConnectorResponse {
    given Codec[ConnectorResponse]  = ConfiguredCodec.derived
    given Schema[ConnectorResponse] = Schema.derived
  }

  sealed trait ConnectorFilter
  object ConnectorFilter {
    final case class OnInstanceName(contains: String)         extends ConnectorFilter
    /**
     * OnState holds plain strings rather than ConnectorState values, so decoding does not check
     * the names against the enum.
     */
    final case class OnState(oneOf: Set[String])              extends ConnectorFilter
    final case class OnClass(oneOf: Set[String])              extends ConnectorFilter
    final case class OnType(value: String)                    extends ConnectorFilter
    final case class OnConnectCluster(oneOf: Set[String])     extends ConnectorFilter

    given Codec[ConnectorFilter]  = ConfiguredCodec.derived
    given Schema[ConnectorFilter] = Schema.derived
  }

  sealed trait ConnectorSort extends EnumEntry
  object ConnectorSort extends Enum[ConnectorSort] with CirceEnum[ConnectorSort] with TapirCodecEnumeratum {
    case object ByName    extends ConnectorSort
    case object ByCluster extends ConnectorSort
    case object ByState   extends ConnectorSort
    case object ByType    extends ConnectorSort
    case object ByClass   extends ConnectorSort
    case object ByTopics  extends ConnectorSort
    case object ByTasks   extends ConnectorSort
    override val values: IndexedSeq[ConnectorSort] = findValues
  }

  sealed trait ConnectorAction extends EnumEntry
  object ConnectorAction extends Enum[ConnectorAction] with CirceEnum[ConnectorAction] with TapirCodecEnumeratum {
    case object Pause       extends ConnectorAction
    case object Restart     extends ConnectorAction
    case object ResetTopics extends ConnectorAction
    case object Resume      extends ConnectorAction
    override val values: IndexedSeq[ConnectorAction] = findValues
  }

  /**
   * intervalMinutes is optional, so a body without it decodes to None.
   */
  final case class AutoRestartRequest(enabled: Boolean, intervalMinutes: Option[Long]) derives Codec.AsObject, Schema

  final case class Task(id: TaskId, workerId: String, state: String, error: Option[String]) derives Codec.AsObject, Schema

  final case class ConnectorSummary(name: String, state: Option[ConnectorState], runningTasks: Int, failedTasks: Int)
      derives Codec.AsObject, Schema

  final case class KafkaConnectSummary(name: String, slug: KafkaConnectSlug, connectors: List[ConnectorSummary])
      derives Codec.AsObject, Schema

  final case class ConnectorRequest(
      page: Page,
      itemsPerPage: ItemsPerPage,
      sort: ConnectorSort,
      filter: Set[ConnectorFilter],
      descSort: Option[Boolean]
  ) derives Codec.AsObject, Schema

  /**
   * Derived here and kept private, because only the plugin list in this object uses
   * ConnectorPlugin.
   */
  private given Codec[ConnectorPlugin]  = Codec.AsObject.derived
  private given Schema[ConnectorPlugin] = Schema.derived

  private val base      = endpoint.errorOut(ErrorInfo.output).in("clusters" / path[ClusterSlug]("clusterSlug"))
  private val ofConnect = base.in("kafka-connects" / path[KafkaConnectSlug]("connectSlug"))
  /**
   * Every connector-level endpoint starts with (ClusterSlug, KafkaConnectSlug, ConnectorName) as
   * inputs, in that order, as in clusters/{slug}/kafka-connects/{connectSlug}/connectors/{name}.
   */
  private val connector = ofConnect.in("connectors" / path[ConnectorName]("connectorName"))

  /** Filters and sort go in the body, so the lists are read with POST. */
  val listConnectors = base.post.in("connectors" / "search").in(jsonBody[ConnectorRequest]).out(jsonBody[io.alrelin.common.utils.Page[ConnectorResponse]])

  /**
   * Has the same body and page output as listConnectors, narrowed to one Connect cluster by the
   * extra path capture.
   */
  val listConnectorsOfConnect =
    ofConnect.post.in("connectors" / "search").in(jsonBody[ConnectorRequest]).out(jsonBody[io.alrelin.common.utils.Page[ConnectorResponse]])

  val listConnectorsClass = base.get.in("connector-classes").out(jsonBody[List[String]])

  val listConnectorsClassOfConnect = ofConnect.get.in("connector-classes").out(jsonBody[List[String]])

  val listConnectorPluginsOfConnect = ofConnect.get.in("connector-plugins").out(jsonBody[List[ConnectorPlugin]])

  /**
   * Not under a cluster: the count takes no path input and returns a Natural.
   */
  val countAutorestartJobs = endpoint.errorOut(ErrorInfo.output).get.in("connectors" / "auto-restart-jobs" / "count").out(jsonBody[Natural])

  val autoRestart = connector.put.in("auto-restart").in(jsonBody[AutoRestartRequest])

  val restartConnectorsTask = connector.post.in("tasks" / path[TaskId]("taskId") / "restart")

  /**
   * The action is a path segment decoded by entry name, for example .../actions/Pause; any other
   * name fails to decode.
   */
  val performActionOnConnector = connector.post.in("actions" / path[ConnectorAction]("action"))

  val listConnectorTopics = connector.get.in("topics").out(jsonBody[List[TopicName]])

  val listConnectorTasks = connector.get.in("tasks").out(jsonBody[List[Task]])

  val listConnects = base.get.in("kafka-connects").out(jsonBody[List[KafkaConnectSummary]])

  val deleteConnector = connector.delete

  val validateConnectorConfiguration =
    // Takes the proposed configuration as a map of strings to strings and returns the validation
    // as a list of ConnectorValidationGroup.
    connector.put.in("config" / "validate").in(jsonBody[Map[String, String]]).out(jsonBody[List[ConnectorValidationGroup]])

  val getConnectorConfiguration = connector.get.in("config").out(jsonBody[Map[String, String]])
}
