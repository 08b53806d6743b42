/*
 * Defines the errors for an offset-reset input that lacks a field its type needs or carries one
 * its type forbids; each case turns a message naming that type into a DevtoolsError with one
 * shared public title.
 */
package io.alrelin.devtools.api.gql.consumergroups

import caliban.schema.Schema.auto.*
import io.alrelin.devtools.api.core.model.{DevtoolsError, PublicErrorMessage}
import caliban.schema.Schema
/**
 * Only the detail message differs between cases. The cause defaults to null, and none of the cases
 * below pass one. Schema.SemiAuto derives a Caliban schema for the hierarchy.
 */
sealed abstract class OffsetResetSpecificationInputError(
    message: String,
    cause: Throwable = null
) extends DevtoolsError(
      PublicErrorMessage("Wrong input for resetting offsets", message),
      cause
    ) derives Schema.SemiAuto

object OffsetResetSpecificationInputError {
  /**
   * Cases come in pairs per field: a No case for a required field that is missing, and an
   * Unnecessary case for a field that is given but not allowed.
   */
  final case class NoOffset(`type`: OffsetResetSpecificationInputType)
      extends OffsetResetSpecificationInputError(s"Offset must be provided when using type ${`type`}")
  final case class UnnecessaryOffset(`type`: OffsetResetSpecificationInputType)
      extends OffsetResetSpecificationInputError(s"Offset must not be provided when using type ${`type`}")
  final case class NoTimestamp(`type`: OffsetResetSpecificationInputType)
      extends OffsetResetSpecificationInputError(s"Timestamp must be provided when using type ${`type`}")
  final case class UnnecessaryTimestamp(`type`: OffsetResetSpecificationInputType)
      extends OffsetResetSpecificationInputError(s"Timestamp must not be provided when using type ${`type`}")

  /**
   * The N pair follows the same pattern, with the offending type interpolated into the message.
   */
  final case class NoN(`type`: OffsetResetSpecificationInputType)
      extends OffsetResetSpecificationInputError(s"N must be provided when using type ${`type`}")
  final case class UnnecessaryN(`type`: OffsetResetSpecificationInputType)
      extends OffsetResetSpecificationInputError(s"N must not be provided when using type ${`type`}")

}
