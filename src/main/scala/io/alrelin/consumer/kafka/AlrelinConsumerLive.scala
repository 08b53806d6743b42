/*
 * Implements the consumer by opening a kafka-clients consumer on each call, assigning it to the
 * requested partitions and seeking each one to a start offset derived from the flow's starting
 * point. A Plan is built once from the limit and from the beginning and end offsets read at the
 * start. It fixes the counts, byte budgets, end offsets and timestamp that close partitions or
 * stop consumption. A State is threaded through every poll and tracks counts, bytes and which
 * partitions are done. The stream first emits the plan's total and then one chunk of events per
 * poll, ending once the state is over.
 */
package io.alrelin.consumer.kafka

import io.alrelin.consumer.kafka.AlrelinConsumer._
import io.alrelin.consumer.kafka.ConsumeEvent.{AllStats, MatchingRecord, NotMatchingRecord, TotalToConsume}
import io.alrelin.consumer.kafka.Domain.{ConsumeFlow, Message, Size}
import io.alrelin.consumer.kafka.filter.MemoizedRecord
import io.alrelin.serde.domain.DeserializedData
import org.apache.kafka.common.TopicPartition as KTP
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException
import zio._
import zio.kafka.admin.AdminClient
import zio.kafka.consumer.{Consumer, ConsumerSettings}
import zio.prelude.{NonEmptyList, NonEmptySet}
import zio.stream.{Stream, ZStream}

import scala.jdk.CollectionConverters._

/** Each consumption opens its own kafka-clients consumer, assigned to the partitions (no group, nothing committed). */
final class AlrelinConsumerLive(settings: ConsumerSettings, adminClient: ZIO[Scope, Throwable, AdminClient]) extends AlrelinConsumer {
  import AlrelinConsumerLive._

  /**
   * The admin client and the consumer are opened in the stream's scope and closed when it ends.
   * Partitions are checked before the consumer exists, so a missing topic fails before any
   * assignment.
   */
  override def consume(
      topicPartitions: NonEmptyList[Domain.TopicPartition],
      flow: ConsumeFlow,
      metrics: ConsumeMetrics
  ): Stream[Error, ConsumeEvent] =
    ZStream.unwrapScoped {
      // Duplicates are dropped so that each partition has one entry in the offset maps and the
      // state.
      val tps = topicPartitions.toList.distinct.map(_.toKafka)
      for {
        admin    <- adminClient.mapError(ConsumerException(_))
        _        <- checkPartitions(admin, topicPartitions)
        consumer <- makeConsumer(settings, None).map(_.consumer)
        // Beginning and end offsets are read only once, so records produced later never move
        // stopAt.
        begin    <- kafka(consumer.beginningOffsets(tps.asJava).asScala.toMap.map { case (tp, o) => tp -> o.longValue() })
        end      <- kafka(consumer.endOffsets(tps.asJava).asScala.toMap.map { case (tp, o) => tp -> o.longValue() })
        start    <- startOffsets(admin, consumer, tps, flow.from, begin, end)
        plan     <- ZIO.fromEither(Plan.make(flow.limit, flow.from, tps, start, end))
        // The consumer uses assignment, not subscription, so it joins no group and commits
        // nothing; seek places each partition at its start.
        _        <- kafka { consumer.assign(tps.asJava); start.foreach { case (tp, o) => consumer.seek(tp, o) } }
        // Starting from Latest with UntilTheLatestOffset makes start equal end, so every partition
        // starts done and the stream emits only the total.
        initial   = State(tps.map(tp => tp -> PartitionState(0L, 0L, plan.doneAtStart(tp, start(tp)))).toMap, 0L, 0L, 0L, finished = false)
        // Partitions that are already done are paused before the first poll, so that poll fetches
        // nothing for them.
        _        <- pauseDone(consumer, initial)
      } yield ZStream.succeed(plan.total) ++ ZStream.unfoldChunkZIO(initial)(step(consumer, flow, plan))
    }

  private def step(consumer: Driver, flow: ConsumeFlow, plan: Plan)(state: State): IO[Error, Option[(Chunk[ConsumeEvent], State)]] =
    // Returning None ends the unfold, right after the poll in which the state became over.
    if (state.isOver) ZIO.none
    else
      for {
        // An empty poll gives an empty chunk, and the unfold goes on polling.
        records <- kafka(consumer.poll(settings.pollTimeout).asScala.toList)
        // Records are handled in poll order while the state is threaded through, so handle drops
        // any records that follow a limit reached mid-poll.
        folded  <- ZIO.foldLeft(records)((Chunk.empty[ConsumeEvent], state)) { case ((events, s), record) =>
                     handle(flow, plan, s, record).map { case (event, next) => (events ++ Chunk.fromIterable(event), next) }
                   }
        (events, afterRecords) = folded
        positions <- kafka(afterRecords.partitions.collect {
                       case (tp, p) if !p.done && plan.stopAt.contains(tp) => tp -> consumer.position(tp)
                     })
        // The position can reach stopAt without the record at stopAt − 1 ever being returned, for
        // example when offsets are skipped. This step closes such partitions: a position of 100
        // against a stopAt of 100 marks the partition done.
        next       = positions.foldLeft(afterRecords) { case (s, (tp, position)) =>
                       if (position >= plan.stopAt(tp)) s.update(tp)(_.copy(done = true)) else s
                     }
        // Partitions that became done during this poll are paused before the next one.
        _         <- pauseDone(consumer, next)
      } yield Some(events -> next)

  /** Consumes one record unless a limit is already reached: deserializes (masked, size-limited), filters, counts. */
  private def handle(flow: ConsumeFlow, plan: Plan, s: State, record: Message): UIO[(Option[ConsumeEvent], State)] = {
    val tp   = new KTP(record.topic(), record.partition())
    val p    = s.partitions(tp)
    // Kafka reports −1 as the size of a null key or value, so each size is floored at 0; a null
    // key with a 100-byte value counts as 100 bytes.
    val size = math.max(0, record.serializedKeySize()).toLong + math.max(0, record.serializedValueSize())
    // When the state is over or the partition is done, the record is dropped unchanged. A record
    // at or past stopAt, newer than untilTimestamp, or over the partition's byte budget closes
    // only its partition, and no event is emitted for it. Going over the total byte budget ends
    // the whole consumption instead. For example, with a budget of 1000, 900 already used and a
    // 150-byte record, the total of 1050 closes the partition.
    if (s.isOver || p.done) ZIO.succeed(None -> s)
    else if (
      plan.stopAt.get(tp).exists(record.offset() >= _) || plan.untilTimestamp.exists(record.timestamp() > _) ||
      plan.bytesPerPartition.exists(p.bytes + size > _)
    ) ZIO.succeed(None -> s.update(tp)(_.copy(done = true)))
    else if (plan.totalBytes.exists(s.bytes + size > _)) ZIO.succeed(None -> s.copy(finished = true))
    else
      // The key and the value both go through read, so the size limit and masking apply before the
      // filter sees the record.
      for {
        memoized <- MemoizedRecord.make(
                      record,
                      read(flow, record, record.serializedKeySize(), flow.keyDeserializer),
                      read(flow, record, record.serializedValueSize(), flow.valueDeserializer)
                    )
        // either stops a failing filter from failing the stream: the error is attached to the
        // consumed record, and the record counts as not matching.
        result   <- flow.filter(memoized).either
      } yield {
        val matching = result.contains(true)
        val counted  = p.copy(consumed = p.consumed + 1, bytes = p.bytes + size)
        // The partition is done once its share is reached or this record sits just before stopAt
        // (offset 99 with a stopAt of 100).
        val partDone = plan.countPerPartition.get(tp).exists(counted.consumed >= _) || plan.stopAt.get(tp).exists(record.offset() + 1 >= _)
        val next = s.copy(
          partitions = s.partitions.updated(tp, counted.copy(done = partDone)),
          consumed = s.consumed + 1,
          matching = s.matching + (if (matching) 1 else 0),
          bytes = s.bytes + size
        )
        // The total count covers every consumed record, while maxResults counts only matches;
        // either one ends the stream after this record's event, whose stats include the record.
        val over     = plan.totalCount.exists(next.consumed >= _) || flow.maxResults.exists(next.matching >= _)
        val consumed = ConsumedRecord(record, memoized.deserializedKey, memoized.deserializedValue, result.left.toOption)
        val stats    = AllStats(next.consumed, next.matching)
        Some(if (matching) MatchingRecord(consumed, stats) else NotMatchingRecord(consumed, stats)) -> next.copy(finished = over)
      }
  }

  private def read(flow: ConsumeFlow, record: Message, serializedSize: Int, deserializer: Domain.Deserializer) =
    // A payload larger than sizeLimit is never deserialized, and the failure states the size and
    // the limit. A null payload reports −1, which stays under any non-negative limit.
    flow.sizeLimit.filter(serializedSize > _) match {
      case Some(limit) =>
        ZIO.fail(DeserializationException(record, new RuntimeException(s"Too large to be shown: $serializedSize bytes (limit: $limit bytes)")))
      case None =>
        // When dataMasking is set, the masking rules rewrite only the value of the deserialized
        // data; an empty result is left as it is.
        deserializer.deserialize(record).map(_.map(data => flow.dataMasking.fold(data)(rules => data.copy(value = rules.mask(data.value)))))
    }

  /**
   * An unknown topic maps to NonExistingTopic. Requested partition numbers that are missing from
   * their topic's description are reported together in NonExistingPartitions.
   */
  private def checkPartitions(admin: AdminClient, requested: NonEmptyList[Domain.TopicPartition]): IO[Error, Unit] =
    admin
      .describeTopics(requested.toList.map(_.topic).distinct)
      .mapError {
        case e: UnknownTopicOrPartitionException => NonExistingTopic(e)
        case e                                   => ConsumerException(e)
      }
      .flatMap { descriptions =>
        val missing = requested.toList.filterNot(tp => descriptions.get(tp.topic).exists(_.partitions.exists(_.partition == tp.partition)))
        NonEmptyList.fromIterableOption(missing).fold(ZIO.unit)(m => ZIO.fail(NonExistingPartitions(NonEmptySet.fromNonEmptyList(m))))
      }

  private def startOffsets(
      admin: AdminClient,
      consumer: Driver,
      tps: List[KTP],
      from: ConsumeFrom,
      begin: Map[KTP, Long],
      end: Map[KTP, Long]
  ): IO[Error, Map[KTP, Long]] = {
    // clamp keeps each offset within [begin, end]: with begin 40 and end 100, 120 becomes 100 and
    // 10 becomes 40.
    def clamp(offsets: Map[KTP, Long]) = offsets.map { case (tp, o) => tp -> math.min(math.max(o, begin(tp)), end(tp)) }
    from match {
      case ConsumeFrom.Earliest             => ZIO.succeed(begin)
      case ConsumeFrom.Latest               => ZIO.succeed(end)
      case ConsumeFrom.FromOffset(offset)   => ZIO.succeed(clamp(tps.map(_ -> (offset: Long)).toMap))
      // Moves back from each end offset: an end of 100 minus 30 starts at 70, and going back past
      // begin starts at begin.
      case ConsumeFrom.LatestMinusX(offsets) => ZIO.succeed(clamp(end.map { case (tp, o) => tp -> (o - offsets) }))
      case ConsumeFrom.Timestamp(timestamp) =>
        // Asks for the first offset at or after the timestamp; Kafka returns null for a partition
        // with no such record, and that partition starts at its end.
        kafka(consumer.offsetsForTimes(tps.map(_ -> java.lang.Long.valueOf(timestamp.toEpochMilli)).toMap.asJava).asScala.toMap).map { found =>
          tps.map(tp => tp -> Option(found.getOrElse(tp, null)).fold(end(tp))(_.offset())).toMap
        }
      case ConsumeFrom.ExistingConsumerGroup(group) =>
        admin.listConsumerGroupOffsets(group).mapError(ConsumerException(_)).flatMap { committed =>
          val offsets = committed.map { case (tp, o) => tp.asJava -> o.offset }
          // Every assigned partition must have a committed offset. Partitions without one are
          // reported together; the other offsets are clamped.
          NonEmptyList.fromIterableOption(tps.filterNot(offsets.contains)) match {
            case Some(missing) =>
              ZIO.fail(MissingPartitionInFromOffsets(NonEmptySet.fromNonEmptyList(missing.map(Domain.TopicPartition.fromKafka))))
            case None => ZIO.succeed(clamp(tps.map(tp => tp -> offsets(tp)).toMap))
          }
        }
    }
  }

  private def pauseDone(consumer: Driver, state: State): IO[Error, Unit] =
    kafka(consumer.pause(state.partitions.collect { case (tp, p) if p.done => tp }.asJavaCollection))
}

object AlrelinConsumerLive {

  def makeWithProvidedConsumerSettingsAndAdminClient(
      settings: ConsumerSettings,
      adminClient: ZIO[Scope, Throwable, AdminClient]
  ): ZLayer[Any, Throwable, AlrelinConsumer] =
    ZLayer.succeed(new AlrelinConsumerLive(settings, adminClient))

  /** A consumer of bytes, closed with the scope; with a group id it joins that group. */
  def makeConsumer(settings: ConsumerSettings, groupId: Option[String]): ZIO[Scope, ConsumerException, Consumer] =
    // consume passes None, so the consumers it opens get no group.id from here.
    Consumer.make(groupId.fold(settings)(settings.withProperty("group.id", _))).mapError(ConsumerException(_))

  private type Driver = org.apache.kafka.clients.consumer.KafkaConsumer[Array[Byte], Array[Byte]]

  /**
   * Kafka client calls block, so they run on the blocking pool; an unknown topic or partition
   * becomes NonExistingTopic, and any other throwable becomes ConsumerException.
   */
  private def kafka[A](f: => A): IO[Error, A] = ZIO.attemptBlocking(f).mapError {
    case e: UnknownTopicOrPartitionException => NonExistingTopic(e)
    case e                                   => ConsumerException(e)
  }

  /**
   * consumed and bytes count only the records emitted as events.
   */
  private final case class PartitionState(consumed: Long, bytes: Long, done: Boolean)

  private final case class State(partitions: Map[KTP, PartitionState], consumed: Long, matching: Long, bytes: Long, finished: Boolean) {
    /**
     * The state is also over once every partition is done, even when finished was never set.
     */
    def isOver: Boolean                                            = finished || partitions.values.forall(_.done)
    def update(tp: KTP)(f: PartitionState => PartitionState): State = copy(partitions = partitions.updated(tp, f(partitions(tp))))
  }

  /** The limit as counts, sizes and end offsets; stopAt holds the end offsets seen at the start when the limit stops there. */
  private final case class Plan(
      total: TotalToConsume,
      countPerPartition: Map[KTP, Long] = Map.empty,
      totalCount: Option[Long] = None,
      bytesPerPartition: Option[Long] = None,
      totalBytes: Option[Long] = None,
      untilTimestamp: Option[Long] = None,
      stopAt: Map[KTP, Long] = Map.empty
  ) {
    /**
     * A partition starts done when its start is already at or past stopAt, or when its share is
     * zero, as with 2 evenly consumed messages over 3 partitions.
     */
    def doneAtStart(tp: KTP, start: Long): Boolean = stopAt.get(tp).exists(start >= _) || countPerPartition.get(tp).contains(0L)
  }

  private object Plan {
    def make(limit: ConsumeLimit, from: ConsumeFrom, tps: List[KTP], start: Map[KTP, Long], end: Map[KTP, Long]): Either[Error, Plan] = {
      // The records available per partition are end − start, floored at 0; this value only feeds
      // the estimated totals.
      val available                     = tps.map(tp => tp -> math.max(0L, end(tp) - start(tp))).toMap
      def estimated(n: Long)            = TotalToConsume.EstimatedNumberOfRecords(n)
      def stop(stopOnTheLast: Boolean)  = if (stopOnTheLast) end else Map.empty[KTP, Long]
      limit match {
        // Forever sets no limits, so of the checks in handle only maxResults can end the stream.
        case ConsumeLimit.Forever              => Right(Plan(TotalToConsume.Infinity))
        case ConsumeLimit.UntilTheLatestOffset => Right(Plan(estimated(available.values.sum), stopAt = end))
        case ConsumeLimit.NumberOfMessagesEvenlyConsumed(count) =>
          // count / partitions each, the remainder one more for the first partitions
          val shares = tps.zipWithIndex.map { case (tp, i) => tp -> (count / tps.size + (if (i < count % tps.size) 1 else 0)).toLong }.toMap
          // For example, 10 messages over 3 partitions gives shares of 4, 3 and 3.
          Right(Plan(TotalToConsume.ExactNumberOfRecords(count.toLong), countPerPartition = shares))
        case ConsumeLimit.NumberOfMessages(count, stopOnTheLast) =>
          // With stopOnTheLast, asking for 500 records when 120 are available gives an estimate of
          // 120; without it, the count is exact and polling goes on until that many records
          // arrive.
          val total = if (stopOnTheLast) estimated(math.min(count.toLong, available.values.sum)) else TotalToConsume.ExactNumberOfRecords(count.toLong)
          Right(Plan(total, totalCount = Some(count.toLong), stopAt = stop(stopOnTheLast)))
        case ConsumeLimit.NumberOfMessagesPerPartition(count, stopOnTheLast) =>
          val total =
            // Each partition adds at most its available records to the estimate: a count of 50
            // over partitions with 80 and 20 available gives 70.
            if (stopOnTheLast) estimated(available.values.map(math.min(_, count.toLong)).sum)
            else TotalToConsume.ExactNumberOfRecords(count.toLong * tps.size)
          Right(Plan(total, countPerPartition = tps.map(_ -> count.toLong).toMap, stopAt = stop(stopOnTheLast)))
        case ConsumeLimit.MaxSize(size, stopOnTheLast) =>
          val total = if (stopOnTheLast) TotalToConsume.SizeOrEstimatedNumberOfRecords(size, available.values.sum) else TotalToConsume.TotalSize(size)
          Right(Plan(total, totalBytes = Some(size), stopAt = stop(stopOnTheLast)))
        case ConsumeLimit.MaxSizePerPartition(size, stopOnTheLast) =>
          // The reported total is the per-partition size times the number of partitions, but
          // handle only enforces the per-partition budget.
          val all   = Size.unsafe(size * tps.size)
          val total = if (stopOnTheLast) TotalToConsume.SizeOrEstimatedNumberOfRecords(all, available.values.sum) else TotalToConsume.TotalSize(all)
          Right(Plan(total, bytesPerPartition = Some(size), stopAt = stop(stopOnTheLast)))
        case ConsumeLimit.UntilTimestamp(timestamp, stopOnTheLast) =>
          from match {
            // This check runs only when consumption starts from a timestamp, and it fails before
            // any record is read.
            case ConsumeFrom.Timestamp(startAt) if timestamp.isBefore(startAt) =>
              Left(InvalidLimit(s"The end timestamp $timestamp is before the start timestamp $startAt"))
            case _ =>
              // In handle, any record newer than this timestamp closes its partition; without
              // stopOnTheLast, the total is Unknown.
              val total = if (stopOnTheLast) estimated(available.values.sum) else TotalToConsume.Unknown
              Right(Plan(total, untilTimestamp = Some(timestamp.toEpochMilli), stopAt = stop(stopOnTheLast)))
          }
      }
    }
  }
}
