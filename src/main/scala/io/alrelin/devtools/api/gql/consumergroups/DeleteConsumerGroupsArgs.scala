/*
 * Holds the GraphQL arguments for deleting consumer groups in one cluster, with Caliban schema and
 * argument decoding derived at compile time.
 */
package io.alrelin.devtools.api.gql.consumergroups

import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.given
import io.alrelin.devtools.api.common.types.cluster.ConsumerGroupName
import io.alrelin.devtools.api.common.types.cluster.ConsumerGroupName.given

/**
 * Using a Set merges duplicate group names sent by a caller; derivation relies on the imported
 * givens for ClusterId and ConsumerGroupName.
 */
final case class DeleteConsumerGroupsArgs(clusterId: ClusterId, consumerGroups: Set[ConsumerGroupName])
    derives Schema.SemiAuto, ArgBuilder
