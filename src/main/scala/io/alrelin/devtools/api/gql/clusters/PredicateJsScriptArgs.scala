/*
 * Carries a predicate script's name and code as one GraphQL argument object.
 */
package io.alrelin.devtools.api.gql.clusters

import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.consumer.kafka.filter.js.model.Predicate.{JsScriptCode, JsScriptName}
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.given

/**
 * Derivation compiles only if Schema and ArgBuilder instances for both field types are in implicit
 * scope.
 */
final case class PredicateJsScriptArgs(
    name: JsScriptName,
    script: JsScriptCode
) derives Schema.SemiAuto,
      ArgBuilder
