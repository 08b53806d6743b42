/*
 * Builds the access-control bindings that let a principal consume from a cluster, by turning the
 * GraphQL arguments into a set of allow rules. Topic and consumer-group arguments are checked
 * separately, each through a pattern match on its pattern type, its explicit names and its prefix.
 * Bindings are built with the shared createAcl and resourceNameToCore helpers. The two results are
 * then merged, so any invalid or failing part makes the whole call fail.
 */
package io.alrelin.devtools.api.gql.acl

import cats.implicits._
import caliban.schema.{ArgBuilder, Schema}
import zio.prelude.NonEmptySet
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.devtools.api.common.exceptions.ShouldNeverHappenError
import io.alrelin.devtools.api.gql.acl.CreateAclsInputError.InvalidInputError
import io.alrelin.devtools.api.common.types.CommonCalibanSchema._
import io.alrelin.devtools.api.common.types.cluster.{ConsumerGroupName, TopicName}
import io.alrelin.devtools.api.core.model.acl.ResourceName.wildcard
import io.alrelin.devtools.api.core.model.acl._
import io.alrelin.devtools.api.core.model.acl.AclOperation.AclOperationForAccessControlEntry.Read
import io.alrelin.devtools.api.core.model.acl.AclOperation.AclOperationForAccessControlEntry.Describe
import io.alrelin.devtools.api.core.model.acl.AclPermissionType.AclPermissionTypeForAccessControlEntry.Allow
import io.alrelin.devtools.api.core.model.acl.ResourceType.ResourceTypeForResourcePattern.{Group, Topic}
import io.alrelin.devtools.api.gql.acl.CreateAclsUtils.{createAcl, resourceNameToCore}
/**
 * The topic fields and the consumer-group fields are read as two independent triples of pattern
 * type, names and prefix, and each triple must match exactly one accepted shape.
 */
final case class CreateAclForConsumersArgs(
    clusterId: ClusterId,
    principal: String,
    host: String,
    topicPatternType: PatternTypeInput,
    topics: Option[Set[TopicName]],
    topicPrefix: Option[String],
    consumerGroupPatternType: PatternTypeInput,
    consumerGroups: Option[Set[ConsumerGroupName]],
    consumerGroupPrefix: Option[String]
) derives Schema.SemiAuto, ArgBuilder {

  /**
   * Gives Right with at least one topic binding plus at least one group binding, or Left with the
   * first error found; for example, Literal topics {a, b} and Literal groups {g} give up to five
   * bindings.
   */
  def toAcls: Either[RuntimeException, NonEmptySet[AclBinding]] = {

    val topicsAcls = (topicPatternType, topics, topicPrefix) match {
      // An empty but present topic set means a Read and a Describe binding on the wildcard
      // resource name, not zero bindings.
      case (PatternTypeInput.Literal, Some(topicNames), None) if topicNames.isEmpty =>
        for {
          readAcl     <- createAcl(principal, host, topicPatternType, wildcard, Topic, Read, Allow)
          describeAcl <- createAcl(principal, host, topicPatternType, wildcard, Topic, Describe, Allow)
        } yield NonEmptySet(readAcl, describeAcl)
      // Each topic yields Read and Describe bindings; traverse on Either stops at the first topic
      // whose name or binding fails.
      case (PatternTypeInput.Literal, Some(topicNames), None) =>
        topicNames.toList
          .traverse { topicName =>
            for {
              resourceName <- resourceNameToCore(topicName)
              readAcl      <- createAcl(principal, host, topicPatternType, resourceName, Topic, Read, Allow)
              describeAcl  <- createAcl(principal, host, topicPatternType, resourceName, Topic, Describe, Allow)
            } yield NonEmptySet(readAcl, describeAcl)
          }
          .flatMap(acls =>
            NonEmptySet
              .fromIterableOption(acls.flatten)
              .toRight(ShouldNeverHappenError(s"No Acls generated for topics: $topicNames"))
          )
      // A Prefixed pattern takes the prefix as a single resource name, so it yields exactly two
      // topic bindings.
      case (PatternTypeInput.Prefixed, None, Some(prefix)) =>
        for {
          resourceName <- resourceNameToCore(prefix)
          readAcl      <- createAcl(principal, host, topicPatternType, resourceName, Topic, Read, Allow)
          describeAcl  <- createAcl(principal, host, topicPatternType, resourceName, Topic, Describe, Allow)
        } yield NonEmptySet(readAcl, describeAcl)
      // Reached when names and a prefix are both given, both missing, or paired with the wrong
      // pattern type.
      case _ =>
        Left(
          InvalidInputError(
            "If topicPatternType is Literal, topics is required. If topicPatternType is Prefixed, topicPrefix is required. Other parameter combinations are forbidden."
          )
        )
    }

    // Groups follow the same shapes as topics, but each yields only a Read binding.
    val consumerGroupsAcls = (consumerGroupPatternType, consumerGroups, consumerGroupPrefix) match {
      // An empty group set gives a single Read binding on the wildcard group name.
      case (PatternTypeInput.Literal, Some(consumerGroups), None) if consumerGroups.isEmpty =>
        for {
          readAcl <- createAcl(principal, host, consumerGroupPatternType, wildcard, Group, Read, Allow)
        } yield NonEmptySet.single(readAcl)
      case (PatternTypeInput.Literal, Some(consumerGroups), None) =>
        consumerGroups.toList
          .traverse { consumerGroup =>
            for {
              resourceName <- resourceNameToCore(consumerGroup)
              readAcl      <- createAcl(principal, host, consumerGroupPatternType, resourceName, Group, Read, Allow)
            } yield NonEmptySet(readAcl)
          }
          .flatMap(acls =>
            NonEmptySet
              .fromIterableOption(acls.flatten)
              .toRight(ShouldNeverHappenError(s"No Acls generated for consumer groups: $consumerGroups"))
          )
      case (PatternTypeInput.Prefixed, None, Some(prefix)) =>
        for {
          resourceName <- resourceNameToCore(prefix)
          readAcl      <- createAcl(principal, host, consumerGroupPatternType, resourceName, Group, Read, Allow)
        } yield NonEmptySet(readAcl)
      case _ =>
        Left(
          InvalidInputError(
            "If consumerGroupPatternType is Literal, consumerGroups is required. If consumerGroupPatternType is Prefixed, consumerGroupPrefix is required. Other parameter combinations are forbidden."
          )
        )
    }

    // Now topicsAcls and consumerGroupsAcls are either a Left with an error or a Right[NonEmptySet[AclBinding]]
    // This bit of code will combine the Right ones
    for {
      // Topics are checked first, so when both sides are invalid, only the topic error is
      // returned.
      topicsAcls         <- topicsAcls
      consumerGroupsAcls <- consumerGroupsAcls
    } yield topicsAcls.union(consumerGroupsAcls)
  }
}
