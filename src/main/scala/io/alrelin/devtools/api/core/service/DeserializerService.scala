/*
 * Turns a consumer's key and value formats into a DeserializerResponse. Fixed formats return a
 * ready deserializer at once. Formats that need a Confluent-like registry or a plugin return a
 * scoped effect that builds one. A missing registry or a schema that does not parse becomes Fail.
 * With a Glue registry, each record is handed to a deserializer obtained from GlueSerdeFactory,
 * with a fallback for payloads Glue does not recognise. Automatic mode chains candidate
 * deserializers and tries each in turn on the same record.
 */
package io.alrelin.devtools.api.core.service

import io.alrelin.consumer.kafka.{AlrelinConsumer, Domain}
import io.alrelin.consumer.kafka.Domain.{Deserializer, ZioDeserializer}
import io.alrelin.core.domain.cluster.SchemaRegistry
import io.alrelin.core.domain.clusters.values.KafkaServerCaPem
import io.alrelin.devtools.api.common.model.ConfluentSchemaRegistryConnectionParams
import io.alrelin.devtools.api.core.model.consumer.{KeyFormat, ValueFormat}
import io.alrelin.devtools.api.core.service.DeserializerServiceError.*
import io.alrelin.plugins.{CustomDeserializer, PluginsService}
import io.alrelin.serde.deserializers.Deserializers
import io.alrelin.serde.deserializers.Deserializers.DataDeserializer
import zio.{Task, URLayer, ZIO, ZLayer}

/** Turns the key and value formats asked for by a consumer into deserializers. */
trait DeserializerService {
  /**
   * Nothing is run here. An IO response still needs a Scope to build its deserializer.
   */
  def toKeyDeserializer(keyFormat: KeyFormat, schemaRegistry: Option[(SchemaRegistry, List[KafkaServerCaPem])]): DeserializerResponse

  def toValueDeserializer(valueFormat: ValueFormat, schemaRegistry: Option[(SchemaRegistry, List[KafkaServerCaPem])]): DeserializerResponse
}

object DeserializerService {
  val live: URLayer[ConfluentLikeSchemaRegistryService & GlueSerdeFactory & PluginsService, DeserializerService] =
    ZLayer.fromFunction(new DeserializerServiceLive(_, _, _))
}

final class DeserializerServiceLive(
    schemaRegistryService: ConfluentLikeSchemaRegistryService,
    glueSerdeFactory: GlueSerdeFactory,
    pluginsService: PluginsService
) extends DeserializerService {
  private type Registry = Option[(SchemaRegistry, List[KafkaServerCaPem])]

  /**
   * Keys support only this subset. There is no MessagePack, embedded Avro, custom schema,
   * schema-id, subject or plugin format for keys.
   */
  override def toKeyDeserializer(keyFormat: KeyFormat, schemaRegistry: Registry): DeserializerResponse =
    keyFormat match {
      // NoFormat yields none, which gives None for every record.
      case KeyFormat.NoFormat                   => DeserializerResponse.Success(none)
      case KeyFormat.Automatic                  => automatic(schemaRegistry, isKey = true)
      case KeyFormat.StringValue                => plain(Deserializers.string, isKey = true)
      case KeyFormat.FloatValue                 => plain(Deserializers.float, isKey = true)
      case KeyFormat.DoubleValue                => plain(Deserializers.double, isKey = true)
      case KeyFormat.LongValue                  => plain(Deserializers.long, isKey = true)
      case KeyFormat.Json                       => plain(Deserializers.json, isKey = true)
      case KeyFormat.Bytes                      => plain(Deserializers.bytes, isKey = true)
      case KeyFormat.AvroWithSchemaRegistry     => withRegistry(schemaRegistry, isKey = true)(schemaRegistryService.makeAvroDeserializer)
      case KeyFormat.ProtobufWithSchemaRegistry => withRegistry(schemaRegistry, isKey = true)(schemaRegistryService.makeProtobufDeserializer)
      case KeyFormat.JsonWithSchemaRegistry     => withRegistry(schemaRegistry, isKey = true)(schemaRegistryService.makeJsonDeserializer)
    }

  override def toValueDeserializer(valueFormat: ValueFormat, schemaRegistry: Registry): DeserializerResponse =
    valueFormat match {
      case ValueFormat.NoFormat                   => DeserializerResponse.Success(none)
      case ValueFormat.Automatic                  => automatic(schemaRegistry, isKey = false)
      case ValueFormat.StringValue                => plain(Deserializers.string, isKey = false)
      case ValueFormat.FloatValue                 => plain(Deserializers.float, isKey = false)
      case ValueFormat.DoubleValue                => plain(Deserializers.double, isKey = false)
      case ValueFormat.LongValue                  => plain(Deserializers.long, isKey = false)
      case ValueFormat.Json                       => plain(Deserializers.json, isKey = false)
      case ValueFormat.Bytes                      => plain(Deserializers.bytes, isKey = false)
      case ValueFormat.MessagePack                => plain(Deserializers.messagePack, isKey = false)
      case ValueFormat.AvroEmbedded               => plain(Deserializers.embeddedAvro, isKey = false)
      case ValueFormat.AvroWithSchemaRegistry     => withRegistry(schemaRegistry, isKey = false)(schemaRegistryService.makeAvroDeserializer)
      case ValueFormat.ProtobufWithSchemaRegistry => withRegistry(schemaRegistry, isKey = false)(schemaRegistryService.makeProtobufDeserializer)
      case ValueFormat.JsonWithSchemaRegistry     => withRegistry(schemaRegistry, isKey = false)(schemaRegistryService.makeJsonDeserializer)
      case ValueFormat.CustomAvroSchema(schema, confluentEncoding) =>
        // The schema text is parsed now, so a bad schema fails as Fail before any record is read.
        Deserializers.customAvro(schema, confluentEncoding).fold(DeserializerResponse.Fail(_), plain(_, isKey = false))
      case ValueFormat.CustomProtobufSchema(schema, confluentEncoding) =>
        Deserializers.customProtobuf(schema, confluentEncoding).fold(DeserializerResponse.Fail(_), plain(_, isKey = false))
      // The payload is read with the given registry schema rather than the one its id names.
      case ValueFormat.AvroWithSchemaId(schemaId) =>
        // Only Confluent-like registries are supported; Glue gives Fail. The schema is fetched
        // when the IO runs.
        withConfluent(schemaRegistry)(params => schemaRegistryService.getAvroSchemaById(params)(schemaId))
      case ValueFormat.AvroWithSubject(subject) =>
        // Uses the first element of the returned pair, the latest schema for the subject.
        withConfluent(schemaRegistry)(params => schemaRegistryService.getLatestAvroSchemaBySubject(params)(subject).map(_._1))
      case ValueFormat.CustomDeserializer(className, pluginName, properties) =>
        // Runs only when the IO is executed. It fails with PluginNotFound for an unknown plugin,
        // PluginDeserializerNotFound when the plugin does not list the class, and
        // PluginDeserializerError when construction fails.
        DeserializerResponse.IO(
          for {
            plugin  <- pluginsService.getPluginByName(pluginName).someOrFail(PluginNotFound(pluginName))
            classes <- plugin.listDeserializerClasses
            _       <- ZIO.unless(classes.contains(className))(ZIO.fail(PluginDeserializerNotFound(pluginName, className)))
            custom  <- CustomDeserializer.make(className, plugin, properties).mapError(PluginDeserializerError(pluginName, _))
          } yield custom
        )
    }

  /**
   * Ignores the record and always yields None.
   */
  private val none: Deserializer = _ => ZIO.none

  /**
   * Adapts a DataDeserializer to the key or value side of a record.
   */
  private def zio(deserializer: DataDeserializer, isKey: Boolean): Deserializer =
    if (isKey) ZioDeserializer.forKey(deserializer) else ZioDeserializer.forValue(deserializer)

  private def plain(deserializer: DataDeserializer, isKey: Boolean): DeserializerResponse =
    DeserializerResponse.Success(zio(deserializer, isKey))

  /**
   * Always builds a value-side Avro deserializer with confluentEncoding = true. The fetched schema
   * is turned back into text and parsed again by customAvro, and a parse failure fails the IO.
   * Registry errors are wrapped in SchemaRegistryError.
   */
  private def withConfluent(schemaRegistry: Registry)(schema: ConfluentSchemaRegistryConnectionParams => Task[io.alrelin.serde.AvroSchema]): DeserializerResponse =
    schemaRegistry match {
      case None                                              => DeserializerResponse.Fail(SchemaRegistryNotFound)
      case Some((_: SchemaRegistry.Glue, _))                 => DeserializerResponse.Fail(GluSchemaRegistryNotSupported)
      case Some((confluent: SchemaRegistry.ConfluentLike, certs)) =>
        DeserializerResponse.IO(
          schema(ConfluentSchemaRegistryConnectionParams(confluent, certs))
            .mapError(SchemaRegistryError(_))
            .flatMap(s => ZIO.fromEither(Deserializers.customAvro(s.schema.toString, confluentEncoding = true)))
            .map(zio(_, isKey = false))
        )
    }

  /** A Confluent-like registry gives its deserializer; with Glue, each payload is read by the Glue deserializer. */
  private def withRegistry(schemaRegistry: Registry, isKey: Boolean)(
      make: (ConfluentSchemaRegistryConnectionParams, Boolean) => Task[DataDeserializer]
  ): DeserializerResponse =
    // With Glue, Success is returned at once, and a record that Glue does not recognise falls to
    // failWith. With a Confluent-like registry, the deserializer is built when the IO runs; build
    // errors become SchemaRegistryError, and the result is adapted to the key or value side.
    schemaRegistry match {
      case None                                                   => DeserializerResponse.Fail(SchemaRegistryNotFound)
      case Some((glue: SchemaRegistry.Glue, _))                   => DeserializerResponse.Success(viaGlue(glue, isKey, failWith))
      case Some((confluent: SchemaRegistry.ConfluentLike, certs)) =>
        DeserializerResponse.IO(make(ConfluentSchemaRegistryConnectionParams(confluent, certs), isKey).mapBoth(SchemaRegistryError(_), zio(_, isKey)))
    }

  /**
   * Fails every record it is given, keeping the record in the DeserializationException.
   */
  private val failWith: Deserializer = record =>
    ZIO.fail(
      AlrelinConsumer.DeserializationException(record, new IllegalArgumentException("The payload was not written with the Glue schema registry"))
    )

  private def payload(record: Domain.Message, isKey: Boolean): Array[Byte] = if (isKey) record.key() else record.value()

  /**
   * A null payload gives None without calling Glue. Otherwise each record opens its own scope for
   * the factory. When the factory returns no deserializer, orElse reads the record instead.
   */
  private def viaGlue(glue: SchemaRegistry.Glue, isKey: Boolean, orElse: Deserializer): Deserializer = record =>
    Option(payload(record, isKey)) match {
      case None       => ZIO.none
      case Some(data) =>
        ZIO.scoped(glueSerdeFactory.makeDeserializer(glue, data, isKey).flatMap(_.getOrElse(orElse).deserialize(record)))
    }

  /**
   * Registry formats first (the registry's wire format), then JSON, then text. Every attempt reads the same payload;
   * the first that succeeds is kept.
   */
  private def automatic(schemaRegistry: Registry, isKey: Boolean): DeserializerResponse = {
    // The JSON attempt comes before plain text, so text that parses as JSON is returned as JSON.
    val fallback = firstOf(List(zio(Deserializers.json, isKey), zio(Deserializers.string, isKey)))
    schemaRegistry match {
      case None                                 => DeserializerResponse.Success(fallback)
      case Some((glue: SchemaRegistry.Glue, _)) => DeserializerResponse.Success(viaGlue(glue, isKey, fallback))
      case Some((confluent: SchemaRegistry.ConfluentLike, certs)) =>
        val params = ConfluentSchemaRegistryConnectionParams(confluent, certs)
        // All three registry deserializers are built before any record is read, and a failure
        // building any one fails the whole IO. Records are then tried as Avro, Protobuf, registry
        // JSON, plain JSON and string, in that order.
        DeserializerResponse.IO(
          ZIO
            .collectAll(
              List(
                schemaRegistryService.makeAvroDeserializer(params, isKey),
                schemaRegistryService.makeProtobufDeserializer(params, isKey),
                schemaRegistryService.makeJsonDeserializer(params, isKey)
              )
            )
            .mapBoth(SchemaRegistryError(_), registry => firstOf(registry.map(zio(_, isKey)) :+ fallback))
        )
    }
  }

  /**
   * The list must not be empty, because head is taken; every list passed here has two or more
   * entries. Each failure is replaced by the next attempt, so when all attempts fail, the last
   * one's error is returned.
   */
  private def firstOf(deserializers: List[Deserializer]): Deserializer = record =>
    deserializers.tail.foldLeft(deserializers.head.deserialize(record))((result, next) => result.orElse(next.deserialize(record)))
}
