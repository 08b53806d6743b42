/*
 * Declares the contract for producing CSV byte input to a topic, together with two sealed error
 * families. Setup problems, such as a missing topic, subject or registry, or an unsupported
 * registry kind, fail the outer effect as InitializationError. Failures during the run reach the
 * caller as Error through the returned stream, which emits Long values.
 */
package io.alrelin.devtools.api.core.service

import io.alrelin.core.domain.cluster.SchemaRegistry
import io.alrelin.core.domain.clusters.values.KafkaServerCaPem
import io.alrelin.devtools.api.common.model.BrokerConnectionParams
import io.alrelin.devtools.api.common.types.cluster._
import io.alrelin.devtools.api.common.types.schemaregistry._
import io.alrelin.devtools.api.core.model.producer.CsvProducerFormat
import zio.IO
import zio.stream.Stream
import zio.stream.ZStream

trait CsvProducerService {

  /**
   * The result has two stages: the outer IO fails only with InitializationError, while Error
   * failures appear only once the returned stream is run.
   */
  def produce(
      brokerConnectionParams: BrokerConnectionParams,
      topicName: TopicName,
      stream: Stream[Nothing, Byte],
      keyFormat: CsvProducerFormat,
      valueFormat: CsvProducerFormat,
      schemaRegistry: Option[SchemaRegistry],
      certificates: List[KafkaServerCaPem]
  ): IO[CsvProducerService.InitializationError, ZStream[Any, CsvProducerService.Error, Long]]

}

object CsvProducerService {
  /**
   * The cause defaults to null, so cases built from a message alone carry no cause.
   */
  sealed abstract class InitializationError(message: String, throwable: Throwable = null)
      extends Throwable(message, throwable)

  object InitializationError {
    final case class TopicDoesNotExist(topicName: TopicName)
        extends InitializationError(s"Topic ${topicName} does not exist")

    /**
     * Reuses the ProduceTopicError message text, so both error types report this case with
     * identical wording.
     */
    case object SchemaRegistryNotFound extends InitializationError(ProduceTopicError.SchemaRegistryNotFound.getMessage)

    final case class SubjectNotFound(subjectName: SubjectName)
        extends InitializationError(s"Subject ${subjectName} not found")

    case object GlueSchemaRegistryNotSupported
        extends InitializationError(ProduceTopicError.GlueSchemaRegistryNotSupported.getMessage)

    case object ConfluentLikeSchemaRegistryNotSupported
        extends InitializationError(ProduceTopicError.ConfluentLikeSchemaRegistryNotSupported.getMessage)

    /**
     * Takes its message from the wrapped throwable, which also stays attached as the cause.
     */
    final case class SchemaRegistryError(throwable: Throwable)
        extends InitializationError(throwable.getMessage, throwable)

  }

  sealed abstract class Error(message: String, throwable: Throwable = null) extends Throwable(message, throwable)

  object Error {
    final case class CsvParsing(error: CsvStreamer.CsvError) extends Error(error.getMessage, error)

    final case class ProduceError(throwable: Throwable) extends Error(throwable.getMessage, throwable)
    /**
     * Prefixes the given message so the caller can tell a bad key from a bad value.
     */
    final case class InvalidKeyValue(message: String)   extends Error(s"Invalid value for record key: ${message}")

    final case class InvalidValueValue(message: String) extends Error(s"Invalid value for record value: ${message}")
  }
}
