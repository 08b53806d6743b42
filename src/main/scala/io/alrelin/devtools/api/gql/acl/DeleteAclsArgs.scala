/*
 * Carries the GraphQL arguments for deleting ACL bindings on one cluster, with Caliban deriving
 * both schema and argument decoding.
 */
package io.alrelin.devtools.api.gql.acl

import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.given
import io.alrelin.devtools.api.core.model.acl.AclBinding
import zio.prelude.NonEmptySet

/**
 * A NonEmptySet can never be empty and keeps each binding only once, so repeated bindings collapse
 * into one.
 */
final case class DeleteAclsArgs(clusterId: ClusterId, acls: NonEmptySet[AclBinding]) derives Schema.SemiAuto, ArgBuilder
