/*
 * Holds the body of the Aiven ACL PUT: lists of topic ACLs and schema-registry ACLs, each made of
 * a permission enum and the resource it applies to.
 */
package io.alrelin.api.public.dtos

import io.alrelin.devtools.api.common.types.aiven.{AivenAclPermission, AivenSchemaRegistryAclPermission}
import io.circe.Codec
import sttp.tapir.Schema
import sttp.tapir.codec.enumeratum.*

object acls {
  final case class AivenAclCreate(permission: AivenAclPermission, topic: String) derives Codec.AsObject, Schema

  final case class AivenSchemaRegistryAclCreate(permission: AivenSchemaRegistryAclPermission, resource: String)
      derives Codec.AsObject, Schema

  final case class AivenAclsCreateRequest(acls: List[AivenAclCreate], schemaRegistryAcls: List[AivenSchemaRegistryAclCreate])
      derives Codec.AsObject, Schema
}
