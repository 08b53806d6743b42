/*
 * Builds the ACL view of one cluster from AclService queries. The count and the full list share
 * one memoized fetch, per-topic lookups run on demand, and a server without security yields None
 * instead of a failure.
 */
package io.alrelin.devtools.api.services

import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.devtools.api.common.model.BrokerConnectionParams
import io.alrelin.devtools.api.core.model.acl.AclCount
import io.alrelin.devtools.api.core.service.AclService
import io.alrelin.devtools.api.core.service.AclService.Error
import io.alrelin.devtools.api.core.service.AclService.SecurityNotEnabledOnServer
import io.alrelin.devtools.api.gql.ErrorInfo.ZIOErrInfoOpts
import io.alrelin.devtools.api.gql.acl.AclDto
import io.alrelin.devtools.api.gql.acl.TopicAclArgs
import zio.IO
import zio.UIO
import zio.URLayer
import zio.ZIO
import zio.ZLayer

import scala.util.chaining.scalaUtilChainingOps

final class AclDtoFactory(service: AclService) {
  // Turns "security not enabled on the server" into an empty result instead of a failure
  def makeSecurityNotEnabledOnServerNone[A](io: IO[Error, A]): IO[Error, Option[A]] =
    // Only this one error is caught; any other Error still fails the effect, and a success is
    // wrapped in Some.
    io.map(Some(_)).catchSome { case SecurityNotEnabledOnServer =>
      ZIO.none
    }

  def forCluster(clusterId: ClusterId, brokerConnectionParams: BrokerConnectionParams): UIO[AclDto] = for {
    // memoize yields an effect that fetches once, on its first run, so count and all reuse one ACL
    // list instead of querying twice.
    allACLs <- service.allAcl(brokerConnectionParams).memoize
  } yield AclDto(
    _id = clusterId.toString,
    count = allACLs.map(AclCount.fromAclBindings).pipe(makeSecurityNotEnabledOnServerNone).errorInfo,
    all = allACLs.pipe(makeSecurityNotEnabledOnServerNone).errorInfo,
    forTopic = (args: TopicAclArgs) =>
      service
        .aclForTopic(args.topicName)(brokerConnectionParams)
        .pipe(makeSecurityNotEnabledOnServerNone)
        .errorInfo
  )
}

object AclDtoFactory {
  val layer: URLayer[AclService, AclDtoFactory] = ZLayer.fromFunction(new AclDtoFactory(_))
}
