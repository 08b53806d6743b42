/*
 * Declares the operations run against a ksqlDB server and the JSON shapes read back. Every call is
 * a ZIO Task, so HTTP and decoding errors show up as task failures. describeSource and
 * explainQuery return None for an unknown name instead of failing. The companion's case classes
 * mirror server answers; their circe decoders fill absent fields from the Scala defaults. A
 * failing answer becomes one of two exceptions, depending on whether its body is a ksqlDB error.
 */
package io.alrelin.devtools.api.core.adapters

import io.circe.Decoder
import io.circe.derivation.{Configuration, ConfiguredDecoder}
import sttp.model.StatusCode
import zio.Task
import zio.stream.ZStream

/** Client of a ksqlDB server's REST API. */
trait KsqlDBClient {
  def serverInfo(): Task[KsqlDBClient.ServerInfo]

  /**
   * The extended listings carry queries, fields and statistics per source. The plain listings
   * below give only name, topic and formats.
   */
  def showStreamsExtended(): Task[List[KsqlDBClient.SourceDescription]]
  def showTablesExtended(): Task[List[KsqlDBClient.SourceDescription]]

  def getStreams(): Task[List[KsqlDBClient.SourceInfo]]
  def getTables(): Task[List[KsqlDBClient.SourceInfo]]
  def getQueries(): Task[List[KsqlDBClient.QueryInfo]]

  /** None when the server has no such stream or table. */
  def describeSource(name: String): Task[Option[KsqlDBClient.SourceDescription]]

  /** None when the server has no such query. */
  def explainQuery(queryId: String): Task[Option[KsqlDBClient.QueryDescription]]

  /** `sourceType` is `STREAM` or `TABLE`. */
  def deleteSource(name: String, sourceType: String): Task[Unit]
  /**
   * terminateQuery and executeStatement discard the server's answer; only a failure is reported.
   */
  def terminateQuery(queryId: String): Task[Unit]
  def executeStatement(ksql: String): Task[Unit]

  /** The query's result lines (a header line, then one line per row), or the server's error message. */
  def executeQuery(sql: String, properties: Map[String, String]): Task[Either[String, ZStream[Any, Throwable, Byte]]]
}

object KsqlDBClient {
  /**
   * `withDefaults` lets a missing JSON field take its case class default, so a QueryInfo without
   * `sinks` decodes with Nil. Fields without a default stay required, and absent Option fields
   * decode to None.
   */
  private given Configuration = Configuration.default.withDefaults

  final case class ServerInfo(version: String, kafkaClusterId: String, ksqlServiceId: String)
  final case class SourceInfo(name: String, topic: String, keyFormat: String, valueFormat: String)
  final case class QueryInfo(
      queryString: String,
      sinks: List[String] = Nil,
      sinkKafkaTopics: List[String] = Nil,
      id: String,
      statusCount: Map[String, Int] = Map.empty,
      queryType: String,
      state: Option[String]
  )
  final case class Statistic(name: String, value: Double, timestamp: Long)
  /**
   * SchemaInfo and FieldInfo refer to each other, so a nested struct decodes to any depth.
   * `fields` is optional on every schema.
   */
  final case class SchemaInfo(`type`: String, fields: Option[List[FieldInfo]])
  final case class FieldInfo(name: String, schema: SchemaInfo)
  final case class SourceDescription(
      name: String,
      windowType: Option[String],
      readQueries: List[QueryInfo] = Nil,
      writeQueries: List[QueryInfo] = Nil,
      fields: List[FieldInfo] = Nil,
      `type`: String,
      keyFormat: String,
      valueFormat: String,
      topic: String,
      statement: String,
      sourceConstraints: List[String] = Nil,
      clusterStatistics: List[Statistic] = Nil
  )
  final case class QueryDescription(
      statementText: String,
      sources: List[String] = Nil,
      sinks: List[String] = Nil,
      topology: String,
      executionPlan: String,
      state: Option[String],
      windowType: Option[String],
      fields: List[FieldInfo] = Nil
  )

  /** The error body of the server. */
  final case class KsqlDBError(message: String)

  /** The server answered an error that is not a ksqlDB error body. */
  final case class KsqlDBHttpException(statusCode: StatusCode, body: String)
      extends Exception(s"ksqlDB answered $statusCode: $body")

  /**
   * Keeps the decoded error body with its HTTP status. ifKnown in KsqlDBClientLive uses the status
   * and message to tell an unknown name from other errors.
   */
  final case class KsqlDBClientException(body: KsqlDBError, statusCode: StatusCode) extends Exception(body.message)

  /**
   * These are implicit vals, so an `import KsqlDBClient._` makes them available to `as` and `get`
   * calls.
   */
  implicit val serverInfoDecoder: Decoder[ServerInfo]             = ConfiguredDecoder.derived
  implicit val sourceInfoDecoder: Decoder[SourceInfo]             = ConfiguredDecoder.derived
  implicit val queryInfoDecoder: Decoder[QueryInfo]               = ConfiguredDecoder.derived
  implicit val statisticDecoder: Decoder[Statistic]               = ConfiguredDecoder.derived
  /**
   * These two are lazy because each decoder needs the other. As strict vals, one would still be
   * uninitialised while the other was being built.
   */
  implicit lazy val schemaInfoDecoder: Decoder[SchemaInfo]        = ConfiguredDecoder.derived
  implicit lazy val fieldInfoDecoder: Decoder[FieldInfo]          = ConfiguredDecoder.derived
  implicit val sourceDescriptionDecoder: Decoder[SourceDescription] = ConfiguredDecoder.derived
  implicit val queryDescriptionDecoder: Decoder[QueryDescription] = ConfiguredDecoder.derived
  implicit val errorDecoder: Decoder[KsqlDBError]                 = ConfiguredDecoder.derived
}
