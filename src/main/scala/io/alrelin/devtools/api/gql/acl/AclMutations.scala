/*
 * Defines the ACL mutation root of a Caliban GraphQL API as a record of five handlers. Each
 * handler takes its own argument type and returns a SecureRequest needing AclService,
 * ClusterService and CertificateRepository. The companion derives the schema for the record.
 */
package io.alrelin.devtools.api.gql.acl

import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.devtools.api.Server.SecureRequest
import io.alrelin.devtools.api.common.types.CommonCalibanSchema
import io.alrelin.devtools.api.core.model.acl.AclBinding
import io.alrelin.devtools.api.core.service.{AclService, ClusterService}
import io.alrelin.devtools.api.gql.SecureSchema
import zio.prelude.NonEmptySet

/**
 * Each field is one mutation. Because the create handlers return NonEmptySet, a successful call
 * yields at least one AclBinding. deleteAcls yields only Unit.
 */
final case class AclMutations(
  createAclForConsumers: CreateAclForConsumersArgs => SecureRequest[
    AclService & ClusterService & CertificateRepository,
    NonEmptySet[AclBinding]
  ],
  createAclForProducers: CreateAclForProducerArgs => SecureRequest[
    AclService & ClusterService & CertificateRepository,
    NonEmptySet[AclBinding]
  ],
  createAclForKafkaStream: CreateAclForKafkaStreamArgs => SecureRequest[
    AclService & ClusterService & CertificateRepository,
    NonEmptySet[AclBinding]
  ],
  createAcl: CreateAclArgs => SecureRequest[
    AclService & ClusterService & CertificateRepository,
    NonEmptySet[AclBinding]
  ],
  deleteAcls: DeleteAclsArgs => SecureRequest[AclService & ClusterService & CertificateRepository, Unit]
)

/**
 * The environment type matches the handlers' requirements, so the derived schema can carry their
 * requests.
 */
object AclMutations extends SecureSchema[AclService & ClusterService & CertificateRepository] {
  import CommonCalibanSchema.given
  /**
   * gen relies on the CommonCalibanSchema givens imported above to resolve schemas for the field
   * types they cover.
   */
  given SchemaR[AclMutations] = gen
}
