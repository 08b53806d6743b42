/*
 * Defines three credential shapes that Caliban can expose both as GraphQL schema types and as
 * parsed mutation arguments.
 */
package io.alrelin.devtools.api.gql.clusters

import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.core.domain.clusters.values.KafkaAccessCertPem
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.{given, *}
import io.alrelin.devtools.api.common.types.cluster.AccessKeyPem
import io.alrelin.libs.primitives.prelude.types.NonEmptyString

/**
 * Only username must be non-empty; password is a plain String, so an empty password is accepted.
 */
final case class BasicAuth(username: NonEmptyString, password: String) derives Schema.SemiAuto, ArgBuilder
final case class BearerToken(token: NonEmptyString) derives Schema.SemiAuto, ArgBuilder
/**
 * Derivation compiles only if Schema and ArgBuilder instances exist for both PEM field types.
 */
final case class SSLAuth(key: AccessKeyPem, certificateChain: KafkaAccessCertPem) derives Schema.SemiAuto, ArgBuilder
