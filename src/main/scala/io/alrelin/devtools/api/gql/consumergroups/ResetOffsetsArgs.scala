/*
 * Groups the arguments a Caliban GraphQL field takes to reset one consumer group's offsets on one
 * cluster.
 */
package io.alrelin.devtools.api.gql.consumergroups

import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.{clusterIdArgBuilder, clusterIdSchema}
import io.alrelin.devtools.api.common.types.cluster.ConsumerGroupName

/**
 * Derivation needs Schema and ArgBuilder instances for each field, and the ClusterId ones come
 * from the CommonCalibanSchema imports.
 */
final case class ResetOffsetsArgs(
    clusterId: ClusterId,
    consumerGroup: ConsumerGroupName,
    topicPartitionSelection: TopicPartitionSelectionInput,
    resetSpecification: OffsetResetSpecificationInput
) derives Schema.SemiAuto,
      ArgBuilder
