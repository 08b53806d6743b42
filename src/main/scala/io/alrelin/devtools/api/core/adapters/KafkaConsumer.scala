/*
 * Turns a low-level Kafka consumer into a stream of API-level ConsumeData events for a chosen
 * topic and set of partitions. consume builds the filter first: a structured filter, a JS filter,
 * both combined, or match-all. It passes that filter, the start position, limits, masking rules
 * and an optional size cap to AlrelinConsumer. Each raw event is then converted: matching records
 * become a Record plus debounced stats, non-matching records can yield a single JS filter error,
 * and totals become TotalToConsume. Two Refs created per stream run hold the JS-error flag and the
 * debounce state, and library errors are finally mapped to ConsumeError.
 */
package io.alrelin.devtools.api.core.adapters

import io.alrelin.consumer.kafka.AlrelinConsumer
import io.alrelin.consumer.kafka.AlrelinConsumer.ConsumerException
import io.alrelin.consumer.kafka.AlrelinConsumer.DeserializationException
import io.alrelin.consumer.kafka.AlrelinConsumer.FilterException
import io.alrelin.consumer.kafka.AlrelinConsumer.InvalidLimit
import io.alrelin.consumer.kafka.AlrelinConsumer.MissingPartitionInFromOffsets
import io.alrelin.consumer.kafka.AlrelinConsumer.NonExistingTopic
import io.alrelin.consumer.kafka.ConsumeEvent
import io.alrelin.consumer.kafka.ConsumeEvent._
import io.alrelin.consumer.kafka.ConsumeMetrics
import io.alrelin.consumer.kafka.Domain.ConsumeFlow
import io.alrelin.consumer.kafka.Domain.Deserializer
import io.alrelin.consumer.kafka.Domain.TopicPartition
import io.alrelin.consumer.kafka.FilterDSL.Filter
import io.alrelin.consumer.kafka.FilterResult.FilteringError
import io.alrelin.consumer.kafka.filter.FilterTargetCompat._
import io.alrelin.consumer.kafka.filter.MemoizedRecord
import io.alrelin.consumer.kafka.filter.js.error.PredicateJsRunnerError
import io.alrelin.consumer.kafka.filter.js.error.PredicateJsRunnerError.ContextError
import io.alrelin.consumer.kafka.filter.js.error.PredicateJsRunnerError.SyntaxError
import io.alrelin.consumer.kafka.filter.js.model.Predicate
import io.alrelin.consumer.kafka.filter.js.service.PredicateJsRunner
import io.alrelin.datamasking.core.RulesWithPolicyName
import io.alrelin.devtools.api.common.types.cluster.PartitionId
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.common.types.primitives.PosInt
import io.alrelin.devtools.api.core.model.ConsumeData
import io.alrelin.devtools.api.core.model.ConsumeData.JSFilterError
import io.alrelin.devtools.api.core.model.ConsumeData.Record
import io.alrelin.devtools.api.core.model.ConsumeData.Stats
import io.alrelin.devtools.api.core.model.ConsumeFrom
import io.alrelin.devtools.api.core.model.ConsumeLimit
import io.alrelin.devtools.api.core.model.consumer.ConsumeFilter
import io.alrelin.devtools.api.core.model.consumer.ConsumeFilter.JSFilter
import io.alrelin.devtools.api.core.model.consumer.ConsumeFilter.StructuredAndThenJSFilter
import io.alrelin.devtools.api.core.model.consumer.ConsumeFilter.StructuredFilter
import zio._
import zio.prelude.NonEmptyList
import zio.prelude.NonEmptySet
import zio.stream.Stream
import zio.stream.ZStream

import java.time.Instant

/**
 * Contract for reading records from a topic as a stream; failures surface as ConsumeError rather
 * than the library's error type.
 */
trait KafkaConsumer {
  def consume(
      topicName: TopicName,
      partitions: NonEmptyList[PartitionId],
      keyDeserializer: Deserializer,
      valueDeserializer: Deserializer,
      valueJsonProjection: Option[String],
      consumeFrom: ConsumeFrom,
      limit: ConsumeLimit,
      maxNumberOfResults: Option[PosInt],
      filter: Option[ConsumeFilter],
      dataMaskingRules: RulesWithPolicyName,
      limitRecordSize: Boolean
  ): Stream[ConsumeError, ConsumeData]
}

/**
 * recordSizeLimitInBytes is passed to the low-level flow only when a caller sets limitRecordSize.
 */
final class KafkaConsumerLive(
    lowLevelConsumer: AlrelinConsumer,
    predicateJsRunner: PredicateJsRunner,
    recordSizeLimitInBytes: PosInt
) extends KafkaConsumer {

  /**
   * The predicate is built inside a scope, so whatever makeJsPredicate acquires lives as long as
   * the returned stream. Each record is evaluated with a one-second duration passed to the
   * predicate.
   */
  private def buildJsFilter(jsCode: Predicate.JsScripts): ZStream[Any, PredicateJsRunnerError, Filter] =
    ZStream.scoped(
      predicateJsRunner
        .makeJsPredicate(jsCode)
        .map(jsPredicate => toFilter((record: MemoizedRecord) => jsPredicate(record, 1.second)))
    )

  private def consumeRaw(
      topicName: TopicName,
      partitions: NonEmptyList[PartitionId],
      keyDeserializer: Deserializer,
      valueDeserializer: Deserializer,
      consumeFrom: ConsumeFrom,
      limit: ConsumeLimit,
      maxNumberOfResults: Option[PosInt],
      filter: Option[ConsumeFilter],
      maskingRules: RulesWithPolicyName,
      limitRecordSize: Boolean
  ): Stream[AlrelinConsumer.Error, ConsumeEvent] =
    // The clock is read once, before the filter is built, so ConsumeFrom.toLibs resolves the start
    // position against a single instant for the whole run.
    ZStream
      .fromZIO(ZIO.clockWith(_.instant))
      .flatMap { now =>
        val stream: ZStream[Any, PredicateJsRunnerError, Filter] = filter match {
          case Some(StructuredFilter(filterTarget)) =>
            ZStream.succeed(toFilter(filterTarget))
          case Some(JSFilter(jsScripts)) => buildJsFilter(jsScripts)
          // The structured filter and the JS filter are joined with Filter.and, so a record passes
          // only if it satisfies both.
          case Some(StructuredAndThenJSFilter(target, jsScripts)) =>
            ZStream.succeed(toFilter(target)).flatMap { structuredFilter =>
              buildJsFilter(jsScripts).map(dynamicFilter => Filter.and(structuredFilter, dynamicFilter))
            }
          // With no filter requested, every record is treated as matching.
          case None => ZStream.succeed(matchAll)
        }

        stream
          .mapError {
            case scriptSyntaxError: SyntaxError => FilterException(scriptSyntaxError)
            case contextError: ContextError     => ConsumerException(contextError)
          }
          .flatMap { finalFilter =>
            // Every requested partition is paired with the same topic. Masking is always applied,
            // while the size cap is added only when limitRecordSize is true.
            lowLevelConsumer
              .consume(
                topicPartitions = partitions.map(TopicPartition(topicName, _)),
                flow = ConsumeFlow(
                  from = ConsumeFrom.toLibs(consumeFrom, now),
                  keyDeserializer = keyDeserializer,
                  valueDeserializer = valueDeserializer,
                  filter = finalFilter,
                  limit = ConsumeLimit.toLibs(limit, consumeFrom),
                  maxResults = maxNumberOfResults
                ).withDataMasking(maskingRules)
                  .withSizeLimit(Option.when(limitRecordSize)(recordSizeLimitInBytes)),
                metrics = ConsumeMetrics.None
              )
              .map(consumerEvent => consumerEvent)
          }
      }

  /**
   * Creates fresh per-run state, converts each library event into zero or more ConsumeData items,
   * and appends a final stats item if debouncing held one back.
   */
  override def consume(
      topicName: TopicName,
      partitions: NonEmptyList[PartitionId],
      keyDeserializer: Deserializer,
      valueDeserializer: Deserializer,
      valueJsonProjection: Option[String],
      consumeFrom: ConsumeFrom,
      limit: ConsumeLimit,
      maxNumberOfResults: Option[PosInt],
      filter: Option[ConsumeFilter],
      dataMaskingRules: RulesWithPolicyName,
      limitRecordSize: Boolean
  ): Stream[ConsumeError, ConsumeData] = {
    import KafkaConsumerLive.debounceDuration

    // lastSentStateAt is when stats were last emitted, lastStat is the newest stats seen, and
    // lastStatSent tells whether that newest value has already gone out.
    case class StatSentState(lastSentStateAt: Instant, lastStat: Option[AllStats], lastStatSent: Boolean)

    // Emits stats at most once per debounceDuration; skipped stats are remembered as the last unsent one
    def debouncedStatsEvent(stats: AllStats, statSentState: Ref[StatSentState]) =
      // The decision is made inside a single atomic modify on the Ref. For example, if stats were
      // last sent at t=0, stats arriving at t=50ms return an empty chunk and are stored with
      // lastStatSent=false. Stats arriving at t=120ms are emitted, and the barrier then moves to
      // 120ms plus 100ms.
      for {
        now <- Clock.instant
        res <- statSentState.modify { lastSentStatEvent =>
                 val sendBarrier = lastSentStatEvent.lastSentStateAt.plus(debounceDuration)
                 val shouldWait  = now.isBefore(sendBarrier)
                 if (shouldWait)
                   Chunk.empty -> lastSentStatEvent
                     .copy(lastStat = Some(stats), lastStatSent = false)
                 else
                   Chunk(Stats(stats)) -> lastSentStatEvent.copy(
                     lastSentStateAt = now,
                     lastStat = Some(stats),
                     lastStatSent = true
                   )
               }
      } yield res

    // Returns a Chunk so that a single raw event can produce nothing, one item, or a data item
    // followed by stats.
    def toConsumeData(rawEvent: ConsumeEvent, jsErrorEventSent: Ref[Boolean], lastSentStatEvent: Ref[StatSentState]) =
      rawEvent match {
        case event: MatchingRecord =>
          // collectAll runs the effects in order, so the Record always comes before any stats it
          // triggers. flatten drops the empty Option or Chunk results.
          ZIO
            .collectAll(
              Chunk(
                Record
                  .from(event, valueJsonProjection)
                  .asSome,
                debouncedStatsEvent(event.stats, lastSentStatEvent)
              )
            )
            .map(_.flatten)
        case event: NotMatchingRecord =>
          // Only the first JS filter error is reported
          val jsErrorEvent = event.record.filteringError match {
            case Some(jsError: FilteringError.PredicateExecutionException) =>
              // modifySome flips the flag only while it is false and returns the error at that
              // moment. Once the flag is true, the Ref is left unchanged and None is returned.
              jsErrorEventSent
                .modifySome(Option.empty[JSFilterError]) { case false =>
                  Some(JSFilterError.from(event, jsError)) -> true
                }
            case _ => ZIO.none
          }

          ZIO.collectAll(Chunk(jsErrorEvent, debouncedStatsEvent(event.stats, lastSentStatEvent))).map(_.flatten)
        // Library metrics events are not forwarded to clients.
        case _: Metrics =>
          ZIO.succeed(Chunk.empty)
        case totalToConsume: TotalToConsume =>
          ZIO.succeed(
            totalToConsume match {
              // ConsumeData.TotalToConsume takes its fields in the order exact count, estimated
              // count, size. Unknown and Infinity both leave all three empty.
              case TotalToConsume.Unknown | TotalToConsume.Infinity =>
                Chunk(ConsumeData.TotalToConsume(None, None, None))
              case TotalToConsume.EstimatedNumberOfRecords(num) =>
                Chunk(ConsumeData.TotalToConsume(None, Some(num), None))
              case TotalToConsume.ExactNumberOfRecords(num) =>
                Chunk(ConsumeData.TotalToConsume(Some(num), None, None))
              case TotalToConsume.TotalSize(size) =>
                Chunk(ConsumeData.TotalToConsume(None, None, Some(size)))
              case TotalToConsume.SizeOrEstimatedNumberOfRecords(size, num) =>
                Chunk(ConsumeData.TotalToConsume(None, Some(num), Some(size)))
            }
          )
      }

    // Emits the last stats if the debouncing held them back
    def ensureLastStatSent(statSentState: Ref[StatSentState]) =
      // unwrap defers reading the Ref until this stream starts, which happens only after the
      // consumed stream ends because of ++. This way the latest unsent stats are observed.
      ZStream.unwrap(
        statSentState.get map {
          case StatSentState(_, Some(stats), false) =>
            ZStream.succeed(Stats(stats))
          case _ => ZStream.empty
        }
      )

    ZStream
      .unwrap {
        for {
          // The Refs are created inside unwrap, so each run of the returned stream starts with
          // fresh flags. Seeding lastSentStateAt with the current time means stats arriving in the
          // first 100ms are held rather than sent.
          jsErrorEventSent  <- Ref.make(false)
          now               <- Clock.instant
          lastSentStatEvent <- Ref.make(StatSentState(now, None, false))
        } yield consumeRaw(
          topicName,
          partitions,
          keyDeserializer,
          valueDeserializer,
          consumeFrom,
          limit,
          maxNumberOfResults,
          filter,
          dataMaskingRules,
          limitRecordSize
        )
          .bufferChunks(16)
          .mapChunksZIO(
            _.mapZIO(event => toConsumeData(event, jsErrorEventSent, lastSentStatEvent))
          )
          .flattenChunks ++ ensureLastStatSent(lastSentStatEvent)
      }
      .mapError(ConsumeError.fromLibs(topicName))
  }

}

object KafkaConsumerLive {
  /**
   * Minimum spacing between two emitted Stats events.
   */
  val debounceDuration = 100.millis

  def layer(
      recordSizeLimitInBytes: PosInt
  ): URLayer[AlrelinConsumer with PredicateJsRunner, KafkaConsumer] =
    // Builds the live consumer from the two services in the environment, using a record size limit
    // fixed when the layer is built.
    ZLayer.fromFunction { (lowLevelConsumer: AlrelinConsumer, predicateJsRunner: PredicateJsRunner) =>
      new KafkaConsumerLive(lowLevelConsumer, predicateJsRunner, recordSizeLimitInBytes)
    }

}

/**
 * cause defaults to null when an error has no underlying throwable.
 */
private[core] sealed abstract class ConsumeError(message: String, cause: Throwable = null)
    extends RuntimeException(message, cause)

private[core] object ConsumeError {
  final case class TopicNotFound(topicName: TopicName, cause: Throwable = null)
      extends ConsumeError(s"""Topic "$topicName" not found""", cause)

  final case class NonExistingPartitions(topicPartitions: NonEmptySet[TopicPartition])
      extends ConsumeError(s"Non existing partitions: ${topicPartitions.toSet.mkString(" ,")}")

  final case class BadFilter(message: String, cause: Throwable = null) extends ConsumeError(message, cause)
  object BadFilter {
    /**
     * Uses the cause's message as the BadFilter message while keeping the cause attached.
     */
    def apply(cause: Throwable): BadFilter = apply(cause.getMessage, cause)
  }

  final case class KafkaError(cause: Throwable) extends ConsumeError(s"Kafka error", cause)

  /**
   * Partially applied with the topic name so that NonExistingTopic can report which topic was
   * missing. Deserialization and consumer failures both collapse into KafkaError, while filter,
   * limit and offset problems become BadFilter.
   */
  private[adapters] def fromLibs(topicName: TopicName)(error: AlrelinConsumer.Error): ConsumeError = error match {
    case ConsumerException(cause)        => KafkaError(cause)
    case DeserializationException(_, cause) => KafkaError(cause)
    case FilterException(cause)          => BadFilter(cause)
    case InvalidLimit(message)           => BadFilter(message)
    case MissingPartitionInFromOffsets(missingPartitions) =>
      BadFilter(s"Missing partition in FromOffsets: ${missingPartitions.toSet.mkString(", ")}")
    case AlrelinConsumer.NonExistingPartitions(non_existing_partitions) =>
      ConsumeError.NonExistingPartitions(non_existing_partitions)
    case NonExistingTopic(cause) => TopicNotFound(topicName, cause)
  }
}
