/*
 * Bundles the GraphQL arguments that select a topic on a cluster, with Caliban deriving both its
 * schema and its argument decoding.
 */
package io.alrelin.devtools.api.gql.clusters

import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.{*, given}
import io.alrelin.devtools.api.common.types.cluster.{PartitionId, TopicName}
import zio.prelude.NonEmptyList

/**
 * Because partitions is a NonEmptyList, a call must name at least one partition, and an omitted
 * advancedConfiguration decodes as None.
 */
final case class TopicJsonPathArgs(
  clusterId: ClusterId,
  topic: TopicName,
  partitions: NonEmptyList[PartitionId],
  advancedConfiguration: Option[ConsumerAdvancedConfiguration]
) derives Schema.SemiAuto, ArgBuilder
