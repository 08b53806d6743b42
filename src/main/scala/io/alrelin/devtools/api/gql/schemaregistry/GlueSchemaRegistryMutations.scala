/*
 * Declares the GraphQL mutation root for a Glue schema registry as a record of functions, each
 * turning one argument type into a SecureRequest that needs both the Glue registry and Kafka
 * cluster services; the companion derives the Caliban schema that exposes them.
 */
package io.alrelin.devtools.api.gql.schemaregistry

import caliban.schema.Schema.auto.given
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.devtools.api.core.service.GlueSchemaRegistryService
import io.alrelin.devtools.api.Server.*
import io.alrelin.devtools.api.gql.SecureSchema

/**
 * Each function field becomes a mutation whose arguments come from its input case class; only
 * createSchema returns a payload.
 */
final case class GlueSchemaRegistryMutations(
    createSchema: CreateGlueSchemaArgs => SecureRequest[GlueSchemaRegistryService & KafkaClusterService, CreateGlueSchemaAnswer],
    registerSchemaVersion: RegisterSchemaVersionArgs => SecureRequest[GlueSchemaRegistryService & KafkaClusterService, Unit],
    deleteSchema: DeleteGlueSchemaArgs => SecureRequest[GlueSchemaRegistryService & KafkaClusterService, Unit],
    updateCompatibility: UpdateGlueCompatibilityArgs => SecureRequest[GlueSchemaRegistryService & KafkaClusterService, Unit],
    deleteSchemaVersion: DeleteGlueSchemaVersionArgs => SecureRequest[GlueSchemaRegistryService & KafkaClusterService, Unit]
)
object GlueSchemaRegistryMutations extends SecureSchema[GlueSchemaRegistryService & KafkaClusterService]:
  /**
   * The Caliban auto givens imported above supply schemas for the argument and answer types used
   * here.
   */
  given SchemaR[GlueSchemaRegistryMutations] = customSchema.gen
