/*
 * Request and response shapes for ksqlDB: streams, tables, queries, source descriptions, query
 * plans, per-server summaries, and the queries and statements sent to a server. Every circe codec
 * here is derived with the file's private Configuration, and each type also gets a Tapir schema.
 * Field is recursive through subFields, so its codec and schema are lazy, and its schema stops the
 * recursion with a named reference.
 */
package io.alrelin.devtools.api.core.model.ksqldb

import io.circe.Codec
import io.circe.derivation.{Configuration, ConfiguredCodec}
import sttp.tapir.Schema

/**
 * withDefaults lets a decoder fill a missing field from the case class default. Of the types here,
 * only KsqlDBQuery declares a default, so a body without properties decodes to an empty map.
 */
private given Configuration = Configuration.default.withDefaults

final case class Stream(
    name: String,
    topic: String,
    keyFormat: String,
    valueFormat: String,
    readQueries: Int,
    writeQueries: Int,
    windowed: Boolean
)

object Stream {
  implicit val codec: Codec[Stream]   = ConfiguredCodec.derived
  implicit val schema: Schema[Stream] = Schema.derived
}

final case class Table(
    name: String,
    topic: String,
    keyFormat: String,
    valueFormat: String,
    readQueries: Int,
    writeQueries: Int,
    windowed: Boolean
)

object Table {
  implicit val codec: Codec[Table]   = ConfiguredCodec.derived
  implicit val schema: Schema[Table] = Schema.derived
}

final case class Query(
    queryString: String,
    sinks: List[String],
    sinkKafkaTopics: List[String],
    id: String,
    statusCount: Map[String, Int],
    queryType: String,
    state: Option[String]
)

object Query {
  implicit val codec: Codec[Query]   = ConfiguredCodec.derived
  implicit val schema: Schema[Query] = Schema.derived
}

/** A column; `subFields` for the fields of a struct. */
final case class Field(name: String, `type`: String, subFields: Option[List[Field]])

object Field {
  /**
   * subFields makes Field refer to itself. Because the codec is lazy, it is built on first use
   * rather than while the companion object is being initialised.
   */
  implicit lazy val codec: Codec[Field]   = ConfiguredCodec.derived
  // The nested fields refer back to Field by name; a lazy val reading itself while it is built would block.
  implicit lazy val schema: Schema[Field] = {
    // The SName string must be Field's fully qualified name, so that the reference used for
    // subFields points at the schema derived on the next line. Moving or renaming the class means
    // changing this string too.
    given Schema[Field] = Schema(sttp.tapir.SchemaType.SRef(Schema.SName("io.alrelin.devtools.api.core.model.ksqldb.Field")))
    Schema.derived
  }
}

final case class SourceDescription(
    name: String,
    windowType: Option[String],
    topic: String,
    `type`: String,
    keyFormat: String,
    valueFormat: String,
    sourceConstraints: List[String],
    statement: String,
    statistics: Map[String, Double],
    readQueries: Int,
    writeQueries: Int,
    fields: List[Field]
)

object SourceDescription {
  implicit val codec: Codec[SourceDescription]   = ConfiguredCodec.derived
  implicit val schema: Schema[SourceDescription] = Schema.derived
}

final case class ExplainQuery(
    statementText: String,
    sources: List[String],
    sinks: List[String],
    topology: String,
    executionPlan: String,
    state: Option[String],
    windowType: Option[String],
    fields: List[Field]
)

object ExplainQuery {
  implicit val codec: Codec[ExplainQuery]   = ConfiguredCodec.derived
  implicit val schema: Schema[ExplainQuery] = Schema.derived
}

/** What a ksqlDB server holds, or why it could not be read (`error`). */
final case class KsqlServerInfo(
    name: String,
    slug: String,
    version: Option[String],
    numberOfTables: Option[Int],
    numberOfStreams: Option[Int],
    numberOfQueries: Option[Int],
    error: Option[String]
)

/**
 * success puts the version and every count in Some and leaves error empty; failure does the
 * opposite. A server therefore carries either a full description or only its name, slug and error.
 */
object KsqlServerInfo {
  def success(
      name: String,
      slug: String,
      version: String,
      numberOfTables: Int,
      numberOfStreams: Int,
      numberOfQueries: Int
  ): KsqlServerInfo =
    KsqlServerInfo(name, slug, Some(version), Some(numberOfTables), Some(numberOfStreams), Some(numberOfQueries), None)

  def failure(name: String, slug: String, error: String): KsqlServerInfo =
    KsqlServerInfo(name, slug, None, None, None, None, Some(error))

  implicit val codec: Codec[KsqlServerInfo]   = ConfiguredCodec.derived
  implicit val schema: Schema[KsqlServerInfo] = Schema.derived
}

/** A query to run; `properties` are the server's query settings (e.g. `auto.offset.reset`). */
final case class KsqlDBQuery(ksql: String, properties: Map[String, String] = Map.empty)

object KsqlDBQuery {
  implicit val codec: Codec[KsqlDBQuery]   = ConfiguredCodec.derived
  implicit val schema: Schema[KsqlDBQuery] = Schema.derived
}

final case class KsqlDBStatement(ksql: String)

object KsqlDBStatement {
  implicit val codec: Codec[KsqlDBStatement]   = ConfiguredCodec.derived
  implicit val schema: Schema[KsqlDBStatement] = Schema.derived
}
