/*
 * Holds the arguments of a GraphQL subscription; Caliban derives from it both the input schema and
 * the decoder that builds it from request arguments.
 */
package io.alrelin.devtools.api.gql.clusters

import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.*
import io.alrelin.devtools.api.common.types.cluster.{PartitionId, TopicName}
import io.alrelin.devtools.api.gql.clusters.ConsumeCommonArgs.{
  ConsumeFromConfiguration,
  ConsumeLimitConfiguration,
  KeyFormatConfiguration,
  ValueFormatArgs
}
import zio.prelude.NonEmptyList

import java.time.ZoneId

/**
 * NonEmptyList means at least one partition must be given; the two Option fields may be left out.
 * The derivation relies on the schemas imported from CommonCalibanSchema.
 */
final case class TopKeysSubscriptionArgs(
    clusterId: ClusterId,
    topic: TopicName,
    partitions: NonEmptyList[PartitionId],
    keyFormat: KeyFormatConfiguration,
    valueFormat: ValueFormatArgs,
    consumeFrom: ConsumeFromConfiguration,
    limit: ConsumeLimitConfiguration,
    zoneId: ZoneId,
    filter: Option[FilterArgs],
    advancedConfiguration: Option[ConsumerAdvancedConfiguration]
) derives Schema.SemiAuto, ArgBuilder
