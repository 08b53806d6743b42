package io.alrelin.metadata.api.models

import io.alrelin.devtools.api.common.types.cluster.{ConsumerGroupName, MemberId}
import io.alrelin.metadata.db.models.SubjectAndLatestSchema
import io.circe.Decoder

import java.time.Instant

/** The indexed consumer groups of a cluster and when the index was written. */
final case class ConsumerGroupCacheResponse(lastIndexTime: Instant, groups: List[ConsumerGroupCache])

final case class ConsumerGroupCache(consumerGroup: ConsumerGroupName, state: String, members: List[ConsumerGroupMemberCache])

final case class ConsumerGroupMemberCache(
    memberId: Option[MemberId],
    clientId: Option[String],
    groupInstanceId: Option[String],
    host: Option[String],
    assignments: Set[AssignmentCache]
)

final case class AssignmentCache(topic: String, partition: Int, lag: Option[Long], currentOffset: Option[Long])

object AssignmentCache {
  implicit val decoder: Decoder[AssignmentCache] = Decoder.forProduct4("topic", "partition", "lag", "currentOffset")(AssignmentCache.apply)
}

/** A page of the indexed subjects of a cluster, the number of pages and when the index was written. */
final case class SubjectsCacheResponse(subjects: List[SubjectAndLatestSchema], totalPage: Int, lastIndexTime: Instant)
