/*
 * Turns a core connector plugin config validation into a GraphQL-facing list holding only the
 * config values that have errors, each carrying its name and a non-empty list of messages; Caliban
 * derives the schema for that element type.
 */
package io.alrelin.devtools.api.gql.kafkaconnect

import caliban.schema.Schema.auto._
import caliban.schema._
import io.alrelin.devtools.api.common.types.CommonCalibanSchema._
import io.alrelin.devtools.api.core.model.kafkaconnect.ConnectorPluginConfigValidation
import io.alrelin.devtools.api.core.model.kafkaconnect.ConnectorPluginConfigValidation.Config.Value
import zio.prelude.NonEmptyList

/**
  * A succinct view of a ConnectorPluginConfigValidation: only the config values that have errors.
  */
object ConnectorPluginConfigValidationDto {

  final case class ValueErrorsDto(
      name: String,
      errors: NonEmptyList[String]
  )

  object ValueErrorsDto {
    implicit lazy val schema: Schema[Any, ValueErrorsDto] = Schema.gen
  }

  def fromCore(validation: ConnectorPluginConfigValidation): List[ValueErrorsDto] = {
    validation.configs
      .collect({
        // Matching `firstError :: otherErrors` skips values whose error list is empty, so
        // `List("a", "b")` becomes `NonEmptyList("a", "b")` while `Nil` yields no entry. Config
        // order is kept.
        case ConnectorPluginConfigValidation.Config(_, Value(name, _, _, firstError :: otherErrors, _)) =>
          ValueErrorsDto(name, NonEmptyList.fromIterable(firstError, otherErrors))
      })
  }
}
