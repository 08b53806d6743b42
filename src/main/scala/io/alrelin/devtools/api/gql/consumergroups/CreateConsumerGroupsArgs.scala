/*
 * Holds the arguments for creating a consumer group on one cluster, with the Caliban schema and
 * argument decoding derived for it.
 */
package io.alrelin.devtools.api.gql.consumergroups

import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.*
import io.alrelin.devtools.api.common.types.cluster.{ConsumerGroupName, TopicName}
import io.alrelin.devtools.api.core.model.consumergroup.OffsetCreationSpecification
import zio.prelude.NonEmptySet

/**
 * Because topics is a NonEmptySet, the arguments must name at least one topic, and repeated topic
 * names collapse into one entry.
 */
final case class CreateConsumerGroupsArgs(
    clusterId: ClusterId,
    consumerGroupName: ConsumerGroupName,
    topics: NonEmptySet[TopicName],
    offsetCreationSpecification: OffsetCreationSpecification
) derives Schema.SemiAuto, ArgBuilder
