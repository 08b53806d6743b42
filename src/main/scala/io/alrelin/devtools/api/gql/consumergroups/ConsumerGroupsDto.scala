/*
 * Builds the GraphQL object for one cluster's consumer groups by asking the
 * ConsumerGroupsDtoFactory service in the ZIO environment, with the companion deriving its schema.
 */
package io.alrelin.devtools.api.gql.consumergroups

import zio.{URIO, ZIO}
import io.alrelin.devtools.api.Server.ApiTask
import io.alrelin.core.domain.cluster.KafkaCluster
import io.alrelin.core.domain.values.Email
import io.alrelin.devtools.api.common.CachePage
import io.alrelin.devtools.api.common.types.cluster.ConsumerGroupName
import io.alrelin.devtools.api.gql.ApiSchema
import io.alrelin.devtools.api.services.ConsumerGroupsDtoFactory

/**
  * ConsumerGroupsDto is a GraphQL type (complex type) grouping the consumer group queries of a cluster.
  */
object ConsumerGroupsDto extends ApiSchema[Any] {

  given SchemaR[ConsumerGroupsDto] = gen[R, ConsumerGroupsDto]

  /**
   * The URIO type means building the object cannot fail; errors can only come from its field
   * effects.
   */
  def fromCore(cluster: KafkaCluster, userEmail: Email): URIO[ConsumerGroupsDtoFactory, ConsumerGroupsDto] =
    ZIO.serviceWithZIO[ConsumerGroupsDtoFactory](_.forCluster(cluster, userEmail))
}

/**
 * Fields typed as functions take query arguments, while plain ApiTask fields are effects evaluated
 * when queried.
 */
final case class ConsumerGroupsDto(
  stats: ApiTask[ConsumerGroupsStatsDto],
  allNames: ApiTask[List[ConsumerGroupName]],
  consumerGroup: ConsumerGroupArgument => ApiTask[Option[ConsumerGroupInfoDto]],
  listConsumerGroups: ConsumerGroupListArgs => ApiTask[CachePage[ConsumerGroupInfoDto]]
)
