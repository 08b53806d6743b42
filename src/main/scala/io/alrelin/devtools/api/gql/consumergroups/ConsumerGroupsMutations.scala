/*
 * Exposes the consumer-group write operations as a GraphQL mutation type, where each field is a
 * function from its arguments to a secured effect that needs the listed services. The companion
 * derives the Caliban schema that turns these fields into mutations with arguments.
 */
package io.alrelin.devtools.api.gql.consumergroups

import caliban.schema.Schema.auto.*
import io.alrelin.devtools.api.Server.SecureRequest
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.*
import io.alrelin.devtools.api.core.service.{ClusterService, ConsumerGroupService}
import io.alrelin.devtools.api.gql.SecureSchema
import io.alrelin.devtools.api.services.ConsumerGroupInfoDtoFactory

/**
 * Consumer Group Mutations are:
 * - resetOffsets
 * - deleteConsumerGroups
 * - createConsumerGroup
 * - duplicateConsumerGroup
 */
final case class ConsumerGroupsMutations(
    resetOffsets: ResetOffsetsArgs => SecureRequest[
      ConsumerGroupService & ClusterService,
      Unit
    ],
    deleteConsumerGroups: DeleteConsumerGroupsArgs => SecureRequest[
      ConsumerGroupService & ClusterService,
      Unit
    ],
    createConsumerGroup: CreateConsumerGroupsArgs => SecureRequest[
      ConsumerGroupService & ClusterService & ConsumerGroupInfoDtoFactory,
      Option[ConsumerGroupInfoDto]
    ],
    duplicateConsumerGroup: DuplicateConsumerGroupArgs => SecureRequest[
      ConsumerGroupService & ClusterService & ConsumerGroupInfoDtoFactory,
      Option[ConsumerGroupInfoDto]
    ]
)

/**
 * The environment is the intersection of every service that any field needs, so the field types
 * that also need ConsumerGroupInfoDtoFactory fit the shared schema.
 */
object ConsumerGroupsMutations extends SecureSchema[ConsumerGroupService & ClusterService & ConsumerGroupInfoDtoFactory] {

  /**
   * Derivation draws on the automatic Caliban schemas and the CommonCalibanSchema givens to cover
   * the argument and DTO types.
   */
  given SchemaR[ConsumerGroupsMutations] = customSchema.gen

}
