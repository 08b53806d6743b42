package io.alrelin.api.public.dtos

import io.alrelin.devtools.api.core.model.kafkaconnect.ConnectorPluginConfigValidation
import io.circe.Codec
import sttp.tapir.Schema

/** The validation of a connector configuration, one entry per group of options, in the plugin's group order. */
final case class ConnectorValidationGroup(name: String, configs: List[ConnectorValidationGroup.ConfigValidation])
    derives Codec.AsObject, Schema

object ConnectorValidationGroup {

  /** One option: its definition, the value given (or else the validated one) and the errors found. */
  final case class ConfigValidation(
      name: String,
      displayName: String,
      documentation: String,
      `type`: String,
      required: Boolean,
      importance: String,
      defaultValue: Option[String],
      value: Option[String],
      recommendedValues: List[String],
      errors: List[String],
      visible: Boolean
  ) derives Codec.AsObject, Schema

  /** Options with no group go in a last group named "Others"; empty groups are left out. */
  def fromConfigAndValidation(config: Map[String, String], validation: ConnectorPluginConfigValidation): List[ConnectorValidationGroup] = {
    val others = "Others"
    val configs = validation.configs
      .sortBy(_.definition.order: Int)
      .map(c =>
        c.definition.group.map(g => g: String).getOrElse(others) -> ConfigValidation(
          c.definition.name,
          c.definition.displayName,
          c.definition.documentation,
          c.definition.`type`,
          c.definition.required,
          c.definition.importance,
          c.definition.defaultValue,
          config.get(c.definition.name).orElse(c.value.value),
          c.value.recommendedValues,
          c.value.errors,
          c.value.visible
        )
      )
    ((validation.groups: List[String]) :+ others).distinct
      .map(group => ConnectorValidationGroup(group, configs.collect { case (`group`, c) => c }))
      .filter(_.configs.nonEmpty)
  }
}
