package io.alrelin.devtools.api.core.service

import io.alrelin.core.domain.clusters.values.KafkaServerCaPem
import io.alrelin.devtools.api.common.model.BrokerConnectionParams
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.core.adapters.KafkaClientFactory
import io.alrelin.devtools.api.core.config.KafkaProducerConfig
import io.alrelin.devtools.api.core.model.producer.*
import io.alrelin.devtools.api.core.service.CsvProducerServiceLive.handleSerializerError
import io.alrelin.devtools.api.core.service.SerializerService.Error
import io.alrelin.core.domain.cluster.SchemaRegistry
import org.apache.kafka.clients.producer.ProducerRecord
import zio.*
import zio.kafka.producer.Producer
import zio.kafka.serde.Serializer
import zio.stream.{Stream, ZStream}

class CsvProducerServiceLive(
    serializerService: SerializerService,
    kafkaClientFactory: KafkaClientFactory,
    topicService: TopicService,
) extends CsvProducerService:

  /**
   * The outer effect fails only on setup problems. CSV, parsing and send errors surface while the
   * stream runs, and each acknowledged record emits the running count, so the third
   * acknowledgement emits 3.
   */
  override def produce(
      brokerConnectionParams: BrokerConnectionParams,
      topicName: TopicName,
      stream: Stream[Nothing, Byte],
      keyFormat: CsvProducerFormat,
      valueFormat: CsvProducerFormat,
      schemaRegistry: Option[SchemaRegistry],
      certificates: List[KafkaServerCaPem],
  ): IO[CsvProducerService.InitializationError, ZStream[Any, CsvProducerService.Error, Long]] =
    // the scope is closed once the returned stream ends, or right away on a defect while building it
    def buildStream(scope: Scope.Closeable): IO[CsvProducerService.InitializationError, ZStream[Any, CsvProducerService.Error, Long]] = for
      // An empty topic lookup fails with TopicDoesNotExist before any serializer or producer is
      // created; a lookup error becomes a defect.
      _ <- ZIO
        .fail(CsvProducerService.InitializationError.TopicDoesNotExist(topicName))
        .whenZIO(
          topicService
            .topic(brokerConnectionParams, topicName)
            .map(_.isEmpty)
            .orDie // we consider an exception thrown here a defect
        )
      serializers <- handleSerializerError {
        // Both serializers are acquired in the same scope, so they stay usable for the whole life
        // of the returned stream.
        serializerService
          .toKeySerializer(keyFormat, schemaRegistry, certificates)
          .zip(serializerService.toValueSerializer(valueFormat, schemaRegistry, certificates))
          .provideEnvironment(ZEnvironment(scope))
      }
      (keySer, valSer) = serializers
      dataStream = CsvStreamer.toColumnAndLine(stream) // we do not fail here
      // The producer is opened in the shared scope through extendScope, so it stays open after
      // this step and is closed only when that scope closes.
      producer <- ZIO
        .service[Producer]
        .provideLayer(
          ZLayer.succeed(scope) >>>
            kafkaClientFactory
              .makeZioKafkaProducer(
                brokerConnectionParams,
                ProducerCompressionType.Gzip,
                true,
                Ack.All,
                KafkaProducerConfig.default,
              )
              .extendScope
              .orDie // we consider an exception thrown here a defect
        )
    yield dataStream
      .mapError(CsvProducerService.Error.CsvParsing.apply)
      .mapZIO { case CsvStreamer.KeyAndValue(strKey, strValue) =>
        // An absent key or value column stays None and reaches the asOption serializers as None.
        for {
          key   <- ZIO.foreach(strKey)(k => ZIO.fromEither(keyFormat.parse(k).left.map(CsvProducerService.Error.InvalidKeyValue.apply)))
          value <- ZIO.foreach(strValue)(v => ZIO.fromEither(valueFormat.parse(v).left.map(CsvProducerService.Error.InvalidValueValue.apply)))
        } yield new ProducerRecord(topicName, key, value)
      }
      .mapZIO(pr => producer.produceAsync(pr, keySer.asOption, valSer.asOption)) // double ZIO here is on purpose:
      // - the outer ZIO represents the fact that the send may not start immediately
      // - the inner ZIO represents the acknowledgement from the broker that the record was sent.
      .buffer(16384) // internal buffer
      .mapZIO(identity)
      .mapError(CsvProducerService.Error.ProduceError.apply)
      .zipWithIndex
      .map(_._2 + 1) // counting number of produced records
      .ensuringWith(exit => producer.flush.orDie *> scope.close(exit))

    for {
      scope  <- Scope.make
      // A failure while building closes the scope at once; otherwise the returned stream's
      // finalizer flushes the producer and then closes it.
      stream <- buildStream(scope).onError(cause => scope.close(Exit.failCause(cause)))
    } yield stream

object CsvProducerServiceLive:

  def layer: URLayer[SerializerService & KafkaClientFactory & TopicService, CsvProducerService] =
    ZLayer.fromFunction(new CsvProducerServiceLive(_, _, _))

  /**
   * Each serializer error maps one-to-one to the initialization error of the same name.
   */
  private def handleSerializerError[R, A](zio: ZIO[R, SerializerService.Error, A]): ZIO[R, CsvProducerService.InitializationError, A] =
    zio.flatMapError {
      case Error.SchemaRegistryNotFound                => ZIO.succeed(CsvProducerService.InitializationError.SchemaRegistryNotFound)
      case Error.GlueSchemaRegistryNotSupported        => ZIO.succeed(CsvProducerService.InitializationError.GlueSchemaRegistryNotSupported)
      case Error.ConfluentLikeSchemaRegistryNotSupported => ZIO.succeed(CsvProducerService.InitializationError.ConfluentLikeSchemaRegistryNotSupported)
      case Error.SchemaRegistryError(cause)            => ZIO.succeed(CsvProducerService.InitializationError.SchemaRegistryError(cause))
      case Error.SubjectNotFound(subjectName)          => ZIO.succeed(CsvProducerService.InitializationError.SubjectNotFound(subjectName))
    }
