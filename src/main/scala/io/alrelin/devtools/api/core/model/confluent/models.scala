/*
 * Service account and API key records, with the inputs to create each. Only the service account
 * name must be non-empty, which NonEmptyString enforces.
 */
package io.alrelin.devtools.api.core.model.confluent

import io.alrelin.libs.primitives.prelude.types.NonEmptyString

import java.time.Instant

final case class ServiceAccount(id: ResourceId, internalId: InternalResourceId, name: String, description: String)

final case class CreateServiceAccount(name: NonEmptyString, description: String)

final case class ApiKey(id: ApiKeyId, description: String, createdAt: Instant, secret: String)

final case class CreateApiKey(name: String, description: String)
