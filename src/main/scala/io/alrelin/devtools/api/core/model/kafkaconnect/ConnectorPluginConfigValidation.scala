/*
 * Converts the Java result object that the Kafka Connect API client returns for a connector-plugin
 * config validation into immutable Scala case classes. The top-level fromJava builds the whole
 * result and maps each config entry through Config.fromJava. That method pairs a Definition with a
 * Value, and each of those is built by its own fromJava. Each field except the Booleans required
 * and visible is wrapped through a type's unsafe or unsafeAll constructor, Java lists become Scala
 * Lists via asScala, and some nullable scalars become Options.
 */
package io.alrelin.devtools.api.core.model.kafkaconnect

import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName
import io.alrelin.devtools.api.core.model.kafkaconnect.ConnectorPluginConfigValidation.Config
import io.alrelin.devtools.api.core.model.kafkaconnect.ConnectorPluginConfigValidation.Config.Definition
import io.alrelin.devtools.api.core.model.kafkaconnect.ConnectorPluginConfigValidation.Config.Value
import io.alrelin.devtools.api.core.model.kafkaconnect.types.DefinitionDefaultValue
import io.alrelin.devtools.api.core.model.kafkaconnect.types.DefinitionDependent
import io.alrelin.devtools.api.core.model.kafkaconnect.types.DefinitionDisplayName
import io.alrelin.devtools.api.core.model.kafkaconnect.types.DefinitionDocumentation
import io.alrelin.devtools.api.core.model.kafkaconnect.types.DefinitionGroup
import io.alrelin.devtools.api.core.model.kafkaconnect.types.DefinitionImportance
import io.alrelin.devtools.api.core.model.kafkaconnect.types.DefinitionName
import io.alrelin.devtools.api.core.model.kafkaconnect.types.DefinitionOrder
import io.alrelin.devtools.api.core.model.kafkaconnect.types.DefinitionType
import io.alrelin.devtools.api.core.model.kafkaconnect.types.DefinitionWidth
import io.alrelin.devtools.api.core.model.kafkaconnect.types.ErrorCount
import io.alrelin.devtools.api.core.model.kafkaconnect.types.Group
import io.alrelin.devtools.api.core.model.kafkaconnect.types.ValueError
import io.alrelin.devtools.api.core.model.kafkaconnect.types.ValueName
import io.alrelin.devtools.api.core.model.kafkaconnect.types.ValueRecommendedValue
import io.alrelin.devtools.api.core.model.kafkaconnect.types.ValueValue
import org.sourcelab.kafka.connect.apiclient.request.dto.ConnectorPluginConfigValidationResults

import scala.jdk.CollectionConverters.CollectionHasAsScala

/**
 * Scala form of one validation response: the connector name, the reported error count, the config
 * groups, and one Config per validated setting, kept in the order the Java list gave them.
 */
final case class ConnectorPluginConfigValidation(
    name: ConnectorName,
    errorCount: ErrorCount,
    groups: List[Group],
    configs: List[Config]
)

object ConnectorPluginConfigValidation {

  /**
   * Kafka Connect's standard config keys for a connector's name and its implementing class.
   */
  val nameProperty          = "name"
  val classNameProperty     = "connector.class"

  /**
   * List order is preserved throughout, since asScala iterates in source order and toList keeps
   * it; the groups are wrapped as one list by Group.unsafeAll rather than element by element here.
   */
  def fromJava(results: ConnectorPluginConfigValidationResults): ConnectorPluginConfigValidation =
    ConnectorPluginConfigValidation(
      ConnectorName.unsafe(results.getName),
      ErrorCount.unsafe(results.getErrorCount),
      Group.unsafeAll(results.getGroups.asScala.toList),
      results.getConfigs.asScala.map(Config.fromJava).toList
    )

  /**
   * Joins a setting's static description (Definition) with its per-request validation outcome
   * (Value), the two parts Kafka Connect returns for each key.
   */
  final case class Config(
      definition: Definition,
      value: Value
  )

  object Config {
    def fromJava(config: ConnectorPluginConfigValidationResults.Config): Config =
      Config(
        Definition.fromJava(config.getDefinition),
        Value.fromJava(config.getValue)
      )

    final case class Definition(
        name: DefinitionName,
        `type`: DefinitionType,
        required: Boolean,
        defaultValue: Option[DefinitionDefaultValue],
        importance: DefinitionImportance,
        documentation: DefinitionDocumentation,
        group: Option[DefinitionGroup],
        width: DefinitionWidth,
        displayName: DefinitionDisplayName,
        dependents: List[DefinitionDependent],
        order: DefinitionOrder
    )
    object Definition {
      /**
       * Only defaultValue and group go through Option, so a null from either getter becomes None;
       * for example, a setting with no group yields group = None. The other getters are passed on
       * as returned, and dependents keeps the Java list order.
       */
      def fromJava(definition: ConnectorPluginConfigValidationResults.Config.Definition): Definition = Definition(
        DefinitionName.unsafe(definition.getName),
        DefinitionType.unsafe(definition.getType),
        definition.isRequired,
        DefinitionDefaultValue.unsafeAll(Option(definition.getDefaultValue)),
        DefinitionImportance.unsafe(definition.getImportance),
        DefinitionDocumentation.unsafe(definition.getDocumentation),
        DefinitionGroup.unsafeAll(Option(definition.getGroup)),
        DefinitionWidth.unsafe(definition.getWidth),
        DefinitionDisplayName.unsafe(definition.getDisplayName),
        DefinitionDependent.unsafeAll(definition.getDependents.asScala.toList),
        DefinitionOrder.unsafe(definition.getOrder)
      )
    }

    /**
     * value is None when the submitted value was absent or empty, and recommendedValues and errors
     * keep the order of the Java lists they came from.
     */
    final case class Value(
        name: ValueName,
        value: Option[ValueValue],
        recommendedValues: List[ValueRecommendedValue],
        errors: List[ValueError],
        visible: Boolean
    )
    object Value {
      /**
       * A null or empty value becomes None, while null recommendedValues or errors lists are not guarded
       * and throw instead of becoming empty.
       */
      def fromJava(value: ConnectorPluginConfigValidationResults.Config.Value): Value = Value(
        ValueName.unsafe(value.getName),
        ValueValue.unsafeAll(Option(value.getValue).filter(_.nonEmpty)),
        ValueRecommendedValue.unsafeAll(value.getRecommendedValues.asScala.toList),
        ValueError.unsafeAll(value.getErrors.asScala.toList),
        value.isVisible
      )
    }
  }
}
