/*
 * Turns GraphQL arguments describing a Kafka Streams application into the set of ACL bindings it
 * needs, deriving Caliban's Schema and ArgBuilder so the case class can be used as GraphQL input.
 * toAcls builds one literal binding per listed topic and two prefixed bindings from the
 * application id, then merges them into one Either that stops at the first conversion or creation
 * error.
 */
package io.alrelin.devtools.api.gql.acl

import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.{given, *}
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.core.model.acl.AclOperation.AclOperationForAccessControlEntry.{All, Read, Write}
import io.alrelin.devtools.api.core.model.acl.AclBinding
import io.alrelin.devtools.api.core.model.acl.AclPermissionType.AclPermissionTypeForAccessControlEntry.Allow
import io.alrelin.devtools.api.core.model.acl.ResourceType.ResourceTypeForResourcePattern.{Group, Topic}
import io.alrelin.libs.primitives.prelude.types.NonEmptyString
import zio.prelude.NonEmptySet
import cats.implicits._
final case class CreateAclForKafkaStreamArgs(
  clusterId: ClusterId,
  principal: String,
  host: String,
  fromTopics: Set[TopicName],
  intoTopics: Set[TopicName],
  applicationId: NonEmptyString
) derives Schema.SemiAuto,
      ArgBuilder {

  // Read on the input topics, write on the output topics, and everything on the
  // topics and consumer groups prefixed by the application id.
  def toAcls: Either[RuntimeException, NonEmptySet[AclBinding]] = {
    // traverse over Either stops at the first topic whose name or binding fails, so one bad topic
    // makes the whole set a Left.
    val fromTopicsAcls = fromTopics.toList.traverse { fromTopic =>
      for {
        resourceName <- CreateAclsUtils.resourceNameToCore(fromTopic)
        acl          <- CreateAclsUtils
                          .createAcl(principal, host, PatternTypeInput.Literal, resourceName, Topic, Read, Allow)
      } yield acl
    }.map(_.toSet)
    val intoTopicsAcls = intoTopics.toList.traverse { intoTopic =>
      for {
        resourceName <- CreateAclsUtils.resourceNameToCore(intoTopic)
        acl          <- CreateAclsUtils
                          .createAcl(principal, host, PatternTypeInput.Literal, resourceName, Topic, Write, Allow)
      } yield acl
    }.map(_.toSet)
    // The application-id steps run before the topic results are checked, so their error wins when
    // both fail.
    for {
      applicationIdResourceName     <- CreateAclsUtils.resourceNameToCore(applicationId)
      applicationIdTopicAcl         <- CreateAclsUtils
                                         .createAcl(principal, host, PatternTypeInput.Prefixed, applicationIdResourceName, Topic, All, Allow)
      applicationIdConsumerGroupAcl <- CreateAclsUtils
                                         .createAcl(principal, host, PatternTypeInput.Prefixed, applicationIdResourceName, Group, All, Allow)
      // The two prefixed bindings always exist, so the set is non-empty even with both topic sets
      // empty; topics {a,b} and {c} give five bindings.
      fromTopicsAcls                <- fromTopicsAcls
      intoTopicsAcls                <- intoTopicsAcls
    } yield NonEmptySet.apply(
      applicationIdTopicAcl,
      applicationIdConsumerGroupAcl
    ).union(fromTopicsAcls).union(intoTopicsAcls)
  }

}
