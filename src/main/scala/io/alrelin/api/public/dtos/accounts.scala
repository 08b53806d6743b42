/*
 * Holds the Aiven service-account request and response bodies. The create response copies the
 * service model field by field and renames access_key and access_cert to camel case. The ACL list
 * response uses the codecs imported from ModelCodecs.
 */
package io.alrelin.api.public.dtos

import io.alrelin.api.public.ModelCodecs.given
import io.alrelin.devtools.api.core.model.aiven.{AivenAcl, AivenSchemaRegistryAcl, AivenServiceAccountDetail}
import io.circe.Codec
import sttp.tapir.Schema

object accounts {
  final case class AivenServiceAccountCreateRequest(username: String) derives Codec.AsObject, Schema

  final case class AivenServiceAccountCreateResponse(
      username: String,
      `type`: String,
      password: String,
      accessKey: String,
      accessCert: String
  ) derives Codec.AsObject, Schema

  object AivenServiceAccountCreateResponse {
    def fromModel(detail: AivenServiceAccountDetail): AivenServiceAccountCreateResponse =
      AivenServiceAccountCreateResponse(detail.username, detail.`type`, detail.password, detail.access_key, detail.access_cert)
  }

  final case class AivenListAclResponse(acls: Set[AivenAcl], schemaRegistryAcls: Set[AivenSchemaRegistryAcl])
      derives Codec.AsObject, Schema
}
