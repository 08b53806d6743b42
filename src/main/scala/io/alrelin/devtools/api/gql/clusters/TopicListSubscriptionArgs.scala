/*
 * Carries a cluster id and topic names as GraphQL arguments, with Caliban deriving both the schema
 * and the argument decoder.
 */
package io.alrelin.devtools.api.gql.clusters

import caliban.schema.{ArgBuilder, Schema}
import caliban.schema.Schema.auto.*
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.given
import io.alrelin.devtools.api.common.types.cluster.TopicName

/**
 * Because topicNames is a Set, repeated topic names in the input are reduced to one.
 */
final case class TopicListSubscriptionArgs(clusterId: ClusterId, topicNames: Set[TopicName]) derives Schema.SemiAuto, ArgBuilder
