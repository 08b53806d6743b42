/*
 * Describes the GraphQL mutations for topics as a record of functions, each taking a decoded
 * argument case class and returning a SecureRequest that needs ClusterService. The companion
 * builds the Caliban schema for that record over an environment that also includes
 * ViewsMutations.Env, because the views field nests another mutation group. Every argument class
 * derives Schema and ArgBuilder, so GraphQL input is decoded straight into these types before a
 * handler runs.
 */
package io.alrelin.devtools.api.gql.topics

import caliban.schema.ArgBuilder
import caliban.schema.Schema
import io.alrelin.devtools.api.Server.SecureRequest
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.{*, given}
import io.alrelin.devtools.api.common.types.tag.TagId
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.devtools.api.common.model.TopicPartition
import io.alrelin.devtools.api.common.types.cluster.PartitionsCount
import io.alrelin.devtools.api.common.types.cluster.ReplicationFactor
import io.alrelin.devtools.api.common.types.cluster.TopicConfigKey
import io.alrelin.devtools.api.common.types.cluster.TopicConfigValue
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.core.model.CleanupPolicy
import io.alrelin.devtools.api.core.service.ClusterService
import io.alrelin.devtools.api.gql.SecureSchema
import io.alrelin.devtools.api.gql.tags.TagDto
import io.alrelin.devtools.api.gql.views.ViewsMutations
import zio.prelude.NonEmptySet

/**
 * Each function field is exposed as one mutation taking its argument class. The views field is a
 * nested object, not a function, so its mutations sit one level deeper.
 */
final case class TopicMutations(
    create: CreateTopicArgs => SecureRequest[ClusterService, MinimalTopicDto],
    updateConfig: UpdateConfigArgs => SecureRequest[ClusterService, Unit],
    deleteConfig: DeleteConfigArgs => SecureRequest[ClusterService, Unit],
    delete: DeleteTopicArgs => SecureRequest[ClusterService, Unit],
    increasePartitions: IncreasePartitionsArgs => SecureRequest[ClusterService, Unit],
    tag: TagTopicArgs => SecureRequest[ClusterService, Vector[TagDto]],
    views: ViewsMutations,
    emptyPartitions: EmptyPartitionsArgs => SecureRequest[ClusterService, Unit]
)

/**
 * The environment is an intersection so the nested views mutations can resolve their own
 * dependencies through the same schema.
 */
object TopicMutations extends SecureSchema[ClusterService & ViewsMutations.Env] {
  given SchemaR[TopicMutations] = customSchema.gen
}

/**
 * With tagIds as Option of NonEmptySet, a create request either omits tags or sends at least one;
 * an empty set cannot be passed as present.
 */
final case class CreateTopicArgs(
    clusterId: ClusterId,
    topicName: TopicName,
    partitionCount: PartitionsCount,
    replicationFactor: ReplicationFactor,
    cleanupPolicy: CleanupPolicy,
    tagIds: Option[NonEmptySet[TagId]],
    configs: Option[List[CreateTopicArgs.TopicConfig]]
) derives Schema.SemiAuto, ArgBuilder

object CreateTopicArgs {
  final case class TopicConfig(
      key: TopicConfigKey,
      value: TopicConfigValue
  ) derives Schema.SemiAuto, ArgBuilder
}

/**
 * A plain List lets an empty or duplicated list of topic names through decoding.
 */
final case class DeleteTopicArgs(
    clusterId: ClusterId,
    topicNames: List[TopicName]
) derives Schema.SemiAuto, ArgBuilder

/**
 * Unlike create, tagIds is a plain Set here, so an empty set is accepted.
 */
final case class TagTopicArgs(
    clusterId: ClusterId,
    topicName: TopicName,
    tagIds: Set[TagId]
) derives Schema.SemiAuto, ArgBuilder
final case class UpdateConfigArgs(
    clusterId: ClusterId,
    topicName: TopicName,
    key: TopicConfigKey,
    value: TopicConfigValue
) derives Schema.SemiAuto, ArgBuilder
final case class DeleteConfigArgs(clusterId: ClusterId, topicName: TopicName, key: TopicConfigKey)
    derives Schema.SemiAuto, ArgBuilder

final case class IncreasePartitionsArgs(
    clusterId: ClusterId,
    topicName: TopicName,
    totalPartitionsCount: PartitionsCount
) derives Schema.SemiAuto, ArgBuilder

/**
 * NonEmptySet requires at least one topic partition and merges duplicates.
 */
final case class EmptyPartitionsArgs(
    clusterId: ClusterId,
    topicPartitions: NonEmptySet[TopicPartition]
) derives Schema.SemiAuto, ArgBuilder
