/*
 * Defines a GraphQL topics mutation that takes a cluster and topic names and runs as a secured
 * request needing the cluster service.
 */
package io.alrelin.devtools.api.gql.topics

import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.devtools.api.Server.SecureRequest
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.*
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.core.service.ClusterService
import io.alrelin.devtools.api.gql.SecureSchema
import zio.prelude.NonEmptySet

/**
 * NonEmptySet requires at least one topic name, and duplicate names collapse into one entry.
 */
final case class EmptyTopicArgs(clusterId: ClusterId, topicNames: NonEmptySet[TopicName]) derives Schema.SemiAuto, ArgBuilder

final case class TopicsMutations(
    empty: EmptyTopicArgs => SecureRequest[ClusterService, Unit]
)

object TopicsMutations extends SecureSchema[ClusterService] {
  given SchemaR[TopicsMutations] = customGen[TopicsMutations]
}
