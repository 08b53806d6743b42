/*
 * Wraps a consumer group name as a GraphQL argument that Caliban can parse.
 */
package io.alrelin.devtools.api.gql.consumergroups

import caliban.schema.*
import io.alrelin.devtools.api.common.types.cluster.ConsumerGroupName

/**
 * Derivation needs Schema and ArgBuilder instances for ConsumerGroupName in implicit scope.
 */
final case class ConsumerGroupArgument(consumerGroupName: ConsumerGroupName) derives Schema.SemiAuto, ArgBuilder
