/*
 * Defines the arguments a GraphQL client sends to subscribe to messages consumed from a cluster
 * topic. Caliban both publishes these arguments in the schema and decodes them from the request.
 * The schema and decoders for the custom value types come from the given imports of the common
 * schema module.
 */
package io.alrelin.devtools.api.gql.clusters

import io.alrelin.core.domain.clusters.values.ClusterId
import caliban.schema.Annotations.GQLDescription
import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.{*, given}
import io.alrelin.devtools.api.common.types.cluster.{PartitionId, TopicName}
import io.alrelin.devtools.api.common.types.primitives.PosInt
import io.alrelin.devtools.api.gql.clusters.ConsumeCommonArgs.{
  ConsumeFromConfiguration,
  ConsumeLimitConfiguration,
  KeyFormatConfiguration,
  ValueFormatArgs
}
import zio.prelude.NonEmptyList

import java.time.ZoneId

/**
 * At least one partition id is required, because NonEmptyList cannot be empty. A client may leave
 * out each Option field, which then arrives as None; every other field, zoneId included, must be
 * supplied.
 */
final case class ConsumeSubscriptionArgs(
    clusterId: ClusterId,
    topic: TopicName,
    partitions: NonEmptyList[PartitionId],
    keyFormat: KeyFormatConfiguration,
    valueFormat: ValueFormatArgs,
    @GQLDescription(
      """
                    |`valueJsonProjection` can be used to extract sub data from JSONish (json, avro etc.) data.
                    |The syntax used to query is JQ (JsonQuery) syntax. E.G:
                    |".user.name" will extract the name field from
                    |{
                    |  "user": {"name": "Bernard"}
                    |}
                    |""".stripMargin
    )
    valueJsonProjection: Option[String],
    consumeFrom: ConsumeFromConfiguration,
    limit: ConsumeLimitConfiguration,
    maxNumberOfResults: Option[PosInt],
    zoneId: ZoneId,
    filter: Option[FilterArgs],
    advancedConfiguration: Option[ConsumerAdvancedConfiguration]
) derives Schema.SemiAuto, ArgBuilder
