/*
 * Records for service accounts, topic ACLs and schema registry ACLs, plus the service-user detail
 * as the API returns it.
 */
package io.alrelin.devtools.api.core.model.aiven

import io.alrelin.devtools.api.common.types.aiven.AivenSAUsername
import io.circe.Codec

final case class AivenServiceAccount(username: AivenSAUsername)

final case class AivenAcl(id: String, permission: String, topic: String, username: String)

final case class AivenSchemaRegistryAcl(id: String, permission: String, resource: String, username: String)

/** The `user` object of the service-user creation response; snake_case as the API sends it. */
final case class AivenServiceAccountDetail(access_cert: String, access_key: String, password: String, `type`: String, username: String)

object AivenServiceAccountDetail {
  /**
   * The derived codec uses the field names as JSON keys unchanged, so `access_cert` is read from
   * and written to `access_cert`.
   */
  implicit val circeCodec: Codec[AivenServiceAccountDetail] = Codec.AsObject.derived[AivenServiceAccountDetail]
}
