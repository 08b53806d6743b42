/*
 * Exposes a cluster's ACLs to the GraphQL schema: fromCore asks the AclDtoFactory service for an
 * AclDto whose ApiTask fields give the count, all bindings, or one topic's bindings.
 */
package io.alrelin.devtools.api.gql.acl

import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.core.model.acl.{AclBinding, AclCount}
import io.alrelin.devtools.api.Server.ApiTask
import io.alrelin.devtools.api.gql.{ApiSchema, ErrorInfo}
import io.alrelin.devtools.api.services.AclDtoFactory
import io.alrelin.core.domain.cluster.KafkaCluster
import io.alrelin.admin.domain.models.Certificate
import zio.ZIO

final case class AclDto(
    _id: String,
    count: ApiTask[Option[AclCount]],
    all: ApiTask[Option[Set[AclBinding]]],
    forTopic: TopicAclArgs => ApiTask[Option[List[AclBinding]]]
)

object AclDto extends ApiSchema[Any] {
  given SchemaR[AclDto] = gen

  /**
   * The certificates are folded into the broker connection parameters the factory receives, and
   * its failures surface as ErrorInfo.
   */
  def fromCore(cluster: KafkaCluster, certificates: List[Certificate]): ZIO[AclDtoFactory, ErrorInfo, AclDto] =
    ZIO.serviceWithZIO[AclDtoFactory](
      _.forCluster(cluster.id, cluster.toBrokerConnectionParams(certificates))
    )
}

/**
 * Argument that forTopic takes from a query.
 */
final case class TopicAclArgs(topicName: TopicName) derives Schema.SemiAuto, ArgBuilder
