/*
 * Checks a GraphQL input for resetting consumer group offsets and turns it into the core
 * OffsetResetSpecification. The input has a `type` tag and three optional fields. toCore matches
 * all four together and returns Right with the core value only when exactly the field that type
 * needs is set. Otherwise it returns Left with an error that carries the requested type. Caliban
 * derivation lets the class be read as a GraphQL argument and shown in the schema.
 */
package io.alrelin.devtools.api.gql.consumergroups

import caliban.schema.Annotations.GQLDescription
import caliban.schema.ArgBuilder
import caliban.schema.Schema
import io.alrelin.devtools.api.common.types.cluster.Offset
import io.alrelin.devtools.api.core.model.consumergroup.OffsetResetSpecification
import io.alrelin.devtools.api.gql.consumergroups.OffsetResetSpecificationInputError.NoN
import io.alrelin.devtools.api.gql.consumergroups.OffsetResetSpecificationInputError.NoOffset
import io.alrelin.devtools.api.gql.consumergroups.OffsetResetSpecificationInputError.NoTimestamp
import io.alrelin.devtools.api.gql.consumergroups.OffsetResetSpecificationInputError.UnnecessaryN
import io.alrelin.devtools.api.gql.consumergroups.OffsetResetSpecificationInputError.UnnecessaryOffset
import io.alrelin.devtools.api.gql.consumergroups.OffsetResetSpecificationInputError.UnnecessaryTimestamp

@GQLDescription(
  """
    |If the `type` parameter value is `ToEarliest` no parameters are expected to be populated.
    |If the `type` parameter value is `ToLatest` no parameters are expected to be populated.
    |If the `type` parameter value is `ToOffset` then only the `offset` parameter is expected to be populated.
    |If the `type` parameter value is `ToTimestamp` then only the `timestamp` parameter is expected to be populated.
    |If the `type` parameter value is `ShiftBy` then only the `n` parameter is expected to be populated.
    |If a parameter is missing or not necessary, an error is returned
    |""".stripMargin
)
/**
 * Each optional field belongs to one `type` only: `offset` to ToOffset, `timestamp` to ToTimestamp
 * and `n` to ShiftBy, while ToEarliest and ToLatest take none.
 */
final case class OffsetResetSpecificationInput(
    `type`: OffsetResetSpecificationInputType,
    offset: Option[Offset],
    timestamp: Option[Long],
    n: Option[Long]
) derives Schema.SemiAuto, ArgBuilder {
  /**
   * Cases are tried top to bottom and the first match wins, so an input with several problems
   * reports only one error.
   */
  def toCore: Either[OffsetResetSpecificationInputError, OffsetResetSpecification] =
    (`type`, offset, timestamp, n) match {
      case (OffsetResetSpecificationInputType.ToEarliest, None, None, None) =>
        Right(OffsetResetSpecification.ToEarliest)
      // For example, ToEarliest with offset 5 and timestamp 100 stops here with UnnecessaryOffset,
      // because the offset check comes before the timestamp check.
      case (OffsetResetSpecificationInputType.ToEarliest, Some(_), _, _) =>
        Left(UnnecessaryOffset(`type`))
      case (OffsetResetSpecificationInputType.ToEarliest, _, Some(_), _) =>
        Left(UnnecessaryTimestamp(`type`))
      case (OffsetResetSpecificationInputType.ToEarliest, _, _, Some(_)) =>
        Left(UnnecessaryN(`type`))

      case (OffsetResetSpecificationInputType.ToLatest, None, None, None) =>
        Right(OffsetResetSpecification.ToLatest)
      case (OffsetResetSpecificationInputType.ToLatest, Some(_), _, _) => Left(UnnecessaryOffset(`type`))
      case (OffsetResetSpecificationInputType.ToLatest, _, Some(_), _) => Left(UnnecessaryTimestamp(`type`))
      case (OffsetResetSpecificationInputType.ToLatest, _, _, Some(_))   => Left(UnnecessaryN(`type`))

      case (OffsetResetSpecificationInputType.ToOffset, Some(offset), None, None) =>
        Right(OffsetResetSpecification.ToOffset(offset))
      // The missing-offset case comes before the extra-field cases, so ToOffset with no offset but
      // with a timestamp yields NoOffset rather than UnnecessaryTimestamp.
      case (OffsetResetSpecificationInputType.ToOffset, None, _, _)    => Left(NoOffset(`type`))
      case (OffsetResetSpecificationInputType.ToOffset, _, Some(_), _) => Left(UnnecessaryTimestamp(`type`))
      case (OffsetResetSpecificationInputType.ToOffset, _, _, Some(_))   => Left(UnnecessaryN(`type`))

      case (OffsetResetSpecificationInputType.ToTimestamp, None, Some(timestamp), None) =>
        Right(OffsetResetSpecification.ToTimestamp(timestamp))
      // A missing timestamp is reported ahead of any extra offset or `n`.
      case (OffsetResetSpecificationInputType.ToTimestamp, _, None, _)   => Left(NoTimestamp(`type`))
      case (OffsetResetSpecificationInputType.ToTimestamp, Some(_), _, _) => Left(UnnecessaryOffset(`type`))
      case (OffsetResetSpecificationInputType.ToTimestamp, _, _, Some(_))   => Left(UnnecessaryN(`type`))

      // `n` is passed through unchanged, with no sign or range check here, so zero or negative
      // values reach ShiftBy as given.
      case (OffsetResetSpecificationInputType.ShiftBy, None, None, Some(v)) =>
        Right(OffsetResetSpecification.ShiftBy(v))
      // For example, ShiftBy with offset 3 and no `n` yields NoN, because the missing-n case is
      // tried before the extra-offset case.
      case (OffsetResetSpecificationInputType.ShiftBy, _, _, None)    => Left(NoN(`type`))
      case (OffsetResetSpecificationInputType.ShiftBy, Some(_), _, _)   => Left(UnnecessaryOffset(`type`))
      case (OffsetResetSpecificationInputType.ShiftBy, _, Some(_), _) => Left(UnnecessaryTimestamp(`type`))

    }
}
