package io.alrelin.devtools.api.core.model.kafkaconnect

import io.alrelin.devtools.api.common.types.extensions._
import zio.prelude.Subtype

/**
 * Each Subtype is still a subtype of its Int or String, so it can be passed wherever the plain
 * type is expected. Building one checks its inline assertion, so literals are checked at compile
 * time and other values when they are wrapped.
 */
object types {
  /**
   * The number of errors that were encountered.
   */
  object ErrorCount extends Subtype[Int] with ExtendedSub[Int] {
    /**
     * Zero is valid, and only negative counts fail the assertion.
     */
    override inline def assertion = zio.prelude.Assertion.greaterThanOrEqualTo(0)
  }
  type ErrorCount = ErrorCount.Type

  /**
   * The name of the group to which this configuration property belongs.
   */
  object Group extends Subtype[String] with ExtendedSub[String] {
    /**
     * notEqualTo("") rejects only the empty string, so whitespace such as " " still passes; the
     * same holds for every other String type here.
     */
    override inline def assertion = zio.prelude.Assertion.notEqualTo("")
  }
  type Group = Group.Type

  /**
   * The name of the configuration property.
   */
  object DefinitionName extends Subtype[String] with ExtendedSub[String] {
    override inline def assertion = zio.prelude.Assertion.notEqualTo("")
  }
  type DefinitionName = DefinitionName.Type

  /**
   * The type of the configuration property.
   */
  object DefinitionType extends Subtype[String] with ExtendedSub[String] {
    override inline def assertion = zio.prelude.Assertion.notEqualTo("")
  }
  type DefinitionType = DefinitionType.Type

  /**
   * The default value for the configuration property (if defined).
   */
  object DefinitionDefaultValue extends Subtype[String] with ExtendedSub[String]
  /**
   * This has no assertion, so any string, including the empty one, is a valid default value.
   */
  type DefinitionDefaultValue = DefinitionDefaultValue.Type

  /**
   * Indicates how important it is to provide a value for this property. This value is one of `high`, `medium`, or `low`
   */
  object DefinitionImportance extends Subtype[String] with ExtendedSub[String] {
    override inline def assertion = zio.prelude.Assertion.notEqualTo("")
  }
  type DefinitionImportance = DefinitionImportance.Type

  /**
   * A description of the configuration property.
   */
  object DefinitionDocumentation extends Subtype[String] with ExtendedSub[String]
  /**
   * This has no assertion, so empty documentation is accepted.
   */
  type DefinitionDocumentation = DefinitionDocumentation.Type

  /**
   * The name of the group to which this configuration property belongs.
   */
  object DefinitionGroup extends Subtype[String] with ExtendedSub[String] {
    override inline def assertion = zio.prelude.Assertion.notEqualTo("")
  }
  type DefinitionGroup = DefinitionGroup.Type

  /**
   * An indicator of the expected to width of this configuration property. This value is one of `short`, `medium`, or `long`.
   */
  object DefinitionWidth extends Subtype[String] with ExtendedSub[String] {
    override inline def assertion = zio.prelude.Assertion.notEqualTo("")
  }
  type DefinitionWidth = DefinitionWidth.Type

  /**
   * The name of the configuration property suitable for display in UI.
   */
  object DefinitionDisplayName extends Subtype[String] with ExtendedSub[String] {
    override inline def assertion = zio.prelude.Assertion.notEqualTo("")
  }
  type DefinitionDisplayName = DefinitionDisplayName.Type

  /**
   * The names of other configuration properties whose values cause this config to be visible to the UI or considered in validation.
   */
  object DefinitionDependent extends Subtype[String] with ExtendedSub[String] {
    override inline def assertion = zio.prelude.Assertion.notEqualTo("")
  }
  type DefinitionDependent = DefinitionDependent.Type

  /**
   * An index indicating the order in which this configuration property should be shown in the UI.
   */
  object DefinitionOrder extends Subtype[Int] with ExtendedSub[Int] {
    /**
     * The lower bound is -1, not 0, so -1 passes alongside any non-negative index, and only values
     * below -1 are rejected.
     */
    override inline def assertion = zio.prelude.Assertion.greaterThanOrEqualTo(-1)
  }
  type DefinitionOrder = DefinitionOrder.Type

  /**
   * The name of the configuration property itself.
   */
  object ValueName extends Subtype[String] with ExtendedSub[String] {
    override inline def assertion = zio.prelude.Assertion.notEqualTo("")
  }
  type ValueName = ValueName.Type

  /**
   * The current value of the configuration property.
   */
  object ValueValue extends Subtype[String] with ExtendedSub[String] {
    override inline def assertion = zio.prelude.Assertion.notEqualTo("")
  }
  type ValueValue = ValueValue.Type

  /**
   * The values that can currently be selected for the configuration property. The `value` for the configuration property must be one of the `recommendedValues` if the list is not empty. The empty list is returned when the list of recommended values can be any value. For example, the empty list of recommended values would imply the value can be any date if the `type` was identified as a date type.
   */
  object ValueRecommendedValue extends Subtype[String] with ExtendedSub[String] {
    override inline def assertion = zio.prelude.Assertion.notEqualTo("")
  }
  type ValueRecommendedValue = ValueRecommendedValue.Type

  /**
   * Any error messages produced while performing validation of the configuration property.
   */
  object ValueError extends Subtype[String] with ExtendedSub[String] {
    override inline def assertion = zio.prelude.Assertion.notEqualTo("")
  }
  type ValueError = ValueError.Type

}
