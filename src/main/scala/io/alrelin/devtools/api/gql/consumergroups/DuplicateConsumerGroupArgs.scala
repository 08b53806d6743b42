/*
 * Holds the three arguments of a GraphQL field, a cluster id, a source consumer group name and a
 * new name, with derived Caliban schema and argument decoding.
 */
package io.alrelin.devtools.api.gql.consumergroups

import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.{*, given}
import io.alrelin.devtools.api.common.types.cluster.ConsumerGroupName

/**
 * SemiAuto derivation needs a given Schema for each field type to be in scope here.
 */
final case class DuplicateConsumerGroupArgs(
    clusterId: ClusterId,
    consumerGroupToDuplicate: ConsumerGroupName,
    newName: ConsumerGroupName
) derives Schema.SemiAuto,
      ArgBuilder
