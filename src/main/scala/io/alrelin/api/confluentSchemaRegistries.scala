/*
 * Declares the tapir endpoints, JSON codecs and schemas used to search the subjects of a cluster's
 * schema registry and to find the subjects that use a schema id. A search request has filters, a
 * sort key, an optional direction and a page. The answer is a page of subjects, each either
 * indexed with version, schema id, count and type, or known only by name. Sealed families are
 * encoded as JSON objects tagged by a "type" field, and the tapir schema uses the same tag so that
 * the documented shape matches the real JSON.
 */
package io.alrelin.api

import enumeratum.{CirceEnum, Enum, EnumEntry}
import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.api.PageCodecs.given
import io.alrelin.common.utils.Page as ResultPage
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.values.{ItemsPerPage, Page}
import io.alrelin.devtools.api.common.types.schemaregistry.{SchemaVersion, SubjectName}
import io.alrelin.devtools.api.core.model.schemaregistry.subject.SchemaType
import io.circe.Codec
import io.circe.derivation.{Configuration, ConfiguredCodec}
import sttp.tapir.*
import sttp.tapir.codec.enumeratum.TapirCodecEnumeratum
import sttp.tapir.generic.Configuration as SchemaConfiguration
import sttp.tapir.json.circe.*

/** REST endpoints of the subjects of a Confluent-like schema registry. */
object confluentSchemaRegistries {
  /**
   * The circe and tapir configurations must use the same discriminator name; if only one changed,
   * the schema would describe a tag field that the JSON does not have.
   */
  private given Configuration       = Configuration.default.withDiscriminator("type")
  private given SchemaConfiguration = SchemaConfiguration.default.withDiscriminator("type")

  /**
   * A request may hold several filters at once, each as one object tagged with its case name, for
   * example {"type":"ByNameOrById","value":"orders"}.
   */
  sealed trait ConfluentSubjectFilter
  object ConfluentSubjectFilter {
    final case class ByNameOrById(value: String)          extends ConfluentSubjectFilter
    final case class BySchemaType(schemaType: SchemaType) extends ConfluentSubjectFilter
    case object HideStreams                               extends ConfluentSubjectFilter

    given Codec[ConfluentSubjectFilter]  = ConfiguredCodec.derived
    given Schema[ConfluentSubjectFilter] = Schema.derived
  }

  sealed trait ConfluentSubjectSort extends EnumEntry
  /**
   * Sort keys are sent as their entry names (ByName, ByCount, ByVersion), both in JSON through
   * CirceEnum and in tapir through TapirCodecEnumeratum.
   */
  object ConfluentSubjectSort extends Enum[ConfluentSubjectSort] with CirceEnum[ConfluentSubjectSort] with TapirCodecEnumeratum {
    case object ByName    extends ConfluentSubjectSort
    case object ByCount   extends ConfluentSubjectSort
    case object ByVersion extends ConfluentSubjectSort
    override val values: IndexedSeq[ConfluentSubjectSort] = findValues
  }

  sealed trait ConfluentSubjectsResponse
  object ConfluentSubjectsResponse {
    final case class Indexed(subjectName: SubjectName, version: SchemaVersion, latestSchemaId: Int, count: Int, schemaType: SchemaType)
        extends ConfluentSubjectsResponse
    final case class NotIndexed(subjectName: SubjectName) extends ConfluentSubjectsResponse

    given Codec[ConfluentSubjectsResponse]  = ConfiguredCodec.derived
    given Schema[ConfluentSubjectsResponse] = Schema.derived
  }

  final case class ConfluentSubjectsRequest(
      filter: Set[ConfluentSubjectFilter],
      sort: ConfluentSubjectSort,
      descSort: Option[Boolean],
      page: Page,
      itemsPerPage: ItemsPerPage
  ) derives Codec.AsObject, Schema

  private val base = endpoint.errorOut(ErrorInfo.output).in("clusters" / path[ClusterSlug]("clusterSlug") / "subjects")

  /** Filters and sort go in the body, so the list is read with POST. */
  val listSubjects: PublicEndpoint[(ClusterSlug, ConfluentSubjectsRequest), ErrorInfo, ResultPage[ConfluentSubjectsResponse], Any] =
    base.post.in("search").in(jsonBody[ConfluentSubjectsRequest]).out(jsonBody[ResultPage[ConfluentSubjectsResponse]])

  val getSubjectsFromSchemaId: PublicEndpoint[(ClusterSlug, String), ErrorInfo, List[SubjectName], Any] =
    // Builds its own prefix rather than reusing base, because base ends in "subjects" and this
    // path needs "schemas" first. The schema id is a plain string path segment.
    endpoint.errorOut(ErrorInfo.output).get
      .in("clusters" / path[ClusterSlug]("clusterSlug") / "schemas" / path[String]("schemaId") / "subjects")
      .out(jsonBody[List[SubjectName]])
}
