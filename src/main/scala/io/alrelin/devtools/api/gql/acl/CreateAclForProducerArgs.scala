/*
 * Converts a producer's GraphQL arguments into the set of ACL bindings that grant it access.
 * toAcls builds three groups independently: topic grants, optional transactional-id grants and an
 * optional cluster idempotent-write grant. Each binding comes from CreateAclsUtils.createAcl, and
 * resource names are converted with resourceNameToCore, so either call can return Left. The three
 * Either values are then sequenced, so a single failure replaces the whole result. The topic group
 * is a NonEmptySet on success, which keeps the final union non-empty.
 */
package io.alrelin.devtools.api.gql.acl

import caliban.schema.{ArgBuilder, Schema}
import cats.implicits.*
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.devtools.api.common.exceptions.ShouldNeverHappenError
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.core.model.acl.*
import io.alrelin.devtools.api.gql.acl.CreateAclsInputError.InvalidInputError
import io.alrelin.libs.primitives.prelude.types.NonEmptyString
import zio.prelude.NonEmptySet

/**
 * Derives the caliban Schema and ArgBuilder so these fields can be read as GraphQL arguments.
 * Which of topics and topicPrefix may be set depends on topicPatternType, and toAcls checks this
 * instead of the type.
 */
final case class CreateAclForProducerArgs(
    clusterId: ClusterId,
    principal: String,
    host: String,
    // topics
    topicPatternType: PatternTypeInput,
    topics: Option[Set[TopicName]],
    topicPrefix: Option[String],
    // transactional id
    transactionalIdPatternType: PatternTypeInput,
    transactionalId: Option[NonEmptyString],
    // cluster idempotent write
    isIdempotent: Boolean,
) derives Schema.SemiAuto, ArgBuilder {

  /**
   * All three groups are built before they are combined. The for-comprehension at the end returns
   * the first Left in the order topics, transactional id, idempotent. For example, Literal with
   * topics {a, b}, a transactionalId and isIdempotent true gives 3 + 3 + 2 + 1 = 9 bindings.
   */
  def toAcls: Either[RuntimeException, NonEmptySet[AclBinding]] = {
    // Need to handle :
    // topic describe, write and create
    // transactional-id describe, write
    // cluster idempotent write

    // Topics
    val topicsAcls: Either[RuntimeException, NonEmptySet[AclBinding]] =
      (topicPatternType, topics, topicPrefix) match {
        // An empty literal topic set grants on ResourceName.wildcard instead of on named topics.
        // This case must stay above the next one, which also matches an empty set: traversing
        // nothing would produce no bindings and end in ShouldNeverHappenError.
        case (PatternTypeInput.Literal, Some(topicNames), None) if topicNames.isEmpty =>
          // Special case to allow empty topic
          for {
            writeAcl <- CreateAclsUtils.createAcl(
              principal,
              host,
              topicPatternType,
              ResourceName.wildcard,
              ResourceType.ResourceTypeForResourcePattern.Topic,
              AclOperation.AclOperationForAccessControlEntry.Write,
              AclPermissionType.AclPermissionTypeForAccessControlEntry.Allow
            )
            describeAcl <- CreateAclsUtils.createAcl(
              principal,
              host,
              topicPatternType,
              ResourceName.wildcard,
              ResourceType.ResourceTypeForResourcePattern.Topic,
              AclOperation.AclOperationForAccessControlEntry.Describe,
              AclPermissionType.AclPermissionTypeForAccessControlEntry.Allow
            )
            createAcl <- CreateAclsUtils.createAcl(
              principal,
              host,
              topicPatternType,
              ResourceName.wildcard,
              ResourceType.ResourceTypeForResourcePattern.Topic,
              AclOperation.AclOperationForAccessControlEntry.Create,
              AclPermissionType.AclPermissionTypeForAccessControlEntry.Allow
            )
          } yield NonEmptySet(writeAcl, describeAcl, createAcl)
        // traverse stops at the first topic whose name or binding fails and returns that Left.
        // Otherwise each topic gives three bindings that are flattened, so {a, b} yields 6. The
        // fallback error can't be reached here, because the empty set is caught by the case above.
        case (PatternTypeInput.Literal, Some(topicNames), None) => {
          // Create acls
          topicNames.toList
            .traverse { topicName =>
              {
                for {
                  resourceName <- CreateAclsUtils.resourceNameToCore(topicName)
                  writeAcl <- CreateAclsUtils.createAcl(
                    principal,
                    host,
                    topicPatternType,
                    resourceName,
                    ResourceType.ResourceTypeForResourcePattern.Topic,
                    AclOperation.AclOperationForAccessControlEntry.Write,
                    AclPermissionType.AclPermissionTypeForAccessControlEntry.Allow
                  )
                  describeAcl <- CreateAclsUtils.createAcl(
                    principal,
                    host,
                    topicPatternType,
                    resourceName,
                    ResourceType.ResourceTypeForResourcePattern.Topic,
                    AclOperation.AclOperationForAccessControlEntry.Describe,
                    AclPermissionType.AclPermissionTypeForAccessControlEntry.Allow
                  )
                  createAcl <- CreateAclsUtils.createAcl(
                    principal,
                    host,
                    topicPatternType,
                    resourceName,
                    ResourceType.ResourceTypeForResourcePattern.Topic,
                    AclOperation.AclOperationForAccessControlEntry.Create,
                    AclPermissionType.AclPermissionTypeForAccessControlEntry.Allow
                  )

                } yield NonEmptySet(writeAcl, describeAcl, createAcl)
              }
            }
            .flatMap(
              acls => NonEmptySet.fromIterableOption(acls.flatten).toRight(ShouldNeverHappenError(s"No Acls generated for topics: $topicNames"))
            )

        }
        // With a prefix, one resource name is built from the prefix string and given the same
        // three operations. The binding uses topicPatternType, which is Prefixed in this case,
        // rather than Literal.
        case (PatternTypeInput.Prefixed, None, Some(prefix)) =>
          for {
            resourceName <- CreateAclsUtils.resourceNameToCore(prefix)
            writeAcl <- CreateAclsUtils.createAcl(
              principal,
              host,
              topicPatternType,
              resourceName,
              ResourceType.ResourceTypeForResourcePattern.Topic,
              AclOperation.AclOperationForAccessControlEntry.Write,
              AclPermissionType.AclPermissionTypeForAccessControlEntry.Allow
            )
            describeAcl <- CreateAclsUtils.createAcl(
              principal,
              host,
              topicPatternType,
              resourceName,
              ResourceType.ResourceTypeForResourcePattern.Topic,
              AclOperation.AclOperationForAccessControlEntry.Describe,
              AclPermissionType.AclPermissionTypeForAccessControlEntry.Allow
            )
            createAcl <- CreateAclsUtils.createAcl(
              principal,
              host,
              topicPatternType,
              resourceName,
              ResourceType.ResourceTypeForResourcePattern.Topic,
              AclOperation.AclOperationForAccessControlEntry.Create,
              AclPermissionType.AclPermissionTypeForAccessControlEntry.Allow
            )
          } yield NonEmptySet(writeAcl, describeAcl, createAcl)
        // Rejects every other combination, such as Literal with a prefix, Prefixed with topics,
        // both fields set or neither set.
        case _ => Left(InvalidInputError("If topicPatternType is Literal, topics is required. If topicPatternType is Prefixed, topicPrefix is required. Other parameter combinations are forbidden."))
      }

    // Transaction Ids
    val transactionalIdAcls: Either[RuntimeException, Set[AclBinding]] = transactionalId.map {
      // Uses transactionalIdPatternType, which is separate from the topic pattern type, and grants
      // only Write and Describe. When no transactionalId is given, the result is Right of an empty
      // set, so nothing is added.
      transactionalIdResourceName0 =>
        for {
          transactionalIdResourceName <- CreateAclsUtils.resourceNameToCore(transactionalIdResourceName0)
          writeAcl <- CreateAclsUtils.createAcl(
            principal,
            host,
            transactionalIdPatternType,
            transactionalIdResourceName,
            ResourceType.ResourceTypeForResourcePattern.TransactionalId,
            AclOperation.AclOperationForAccessControlEntry.Write,
            AclPermissionType.AclPermissionTypeForAccessControlEntry.Allow
          )
          describeAcl <- CreateAclsUtils.createAcl(
            principal,
            host,
            transactionalIdPatternType,
            transactionalIdResourceName,
            ResourceType.ResourceTypeForResourcePattern.TransactionalId,
            AclOperation.AclOperationForAccessControlEntry.Describe,
            AclPermissionType.AclPermissionTypeForAccessControlEntry.Allow
          )
        } yield Set(writeAcl, describeAcl)
    }.getOrElse(Right(Set.empty))

    // Idempotent
    val idempotentAcls = if isIdempotent then
      // The idempotent grant always targets ResourceName.kafkaCluster with a Literal pattern,
      // whatever the topic pattern type is.
      CreateAclsUtils
        .createAcl(
          principal,
          host,
          PatternTypeInput.Literal,
          ResourceName.kafkaCluster,
          ResourceType.ResourceTypeForResourcePattern.Cluster,
          AclOperation.AclOperationForAccessControlEntry.IdempotentWrite,
          AclPermissionType.AclPermissionTypeForAccessControlEntry.Allow
        )
        .map(Set(_))
    else Right(Set.empty)

    // The transactional-id and idempotent groups are plain Sets that may be empty. Their errors
    // are still seen here, even though they are only unioned after the topic group has succeeded.
    for {
      topicsAcls <- topicsAcls
      transactionalIdAcls <- transactionalIdAcls
      idempotentAcls <- idempotentAcls
    } yield {
      // Union on the NonEmptySet keeps the non-empty type. Equal bindings from different groups
      // collapse into one entry.
      topicsAcls.union(transactionalIdAcls).union((idempotentAcls))
    }
  }
}
