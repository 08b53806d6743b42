/*
 * Converts core Kafka cluster domain objects into GraphQL-facing DTOs that carry Caliban schemas.
 * ClusterDefinitionDto.fromCore is the entry point: it copies identifiers and display fields and
 * passes the cluster name and bootstrap servers through SegmentHash.hash. It hands each nested
 * schema registry, Kafka Connect and ksqlDB entry to the fromCore of its own companion, and those
 * also hash the URLs. Core schema registries map onto a local sealed trait with Glue and
 * ConfluentLike cases; that trait's schema is derived automatically and then used by the
 * semi-automatic derivation of SchemaRegistryWithIdDto.
 */
package io.alrelin.devtools.api.gql.clusters

import caliban.schema.Annotations.{GQLDescription, GQLInputName}
import caliban.schema.Schema
import eu.timepit.refined.auto.*
import io.alrelin.core.domain.cluster.KafkaConnectValues.{KafkaConnectId, KafkaConnectSlug, KafkaConnectUrl}
import io.alrelin.core.domain.cluster.KsqlDB.{KsqlDBName, KsqlDBUrl}
import io.alrelin.core.domain.cluster.SchemaRegistry.ConfluentLike.SchemaRegistryUrl
import io.alrelin.core.domain.cluster.{KafkaCluster, KsqlDB, SchemaRegistryWithId}
import io.alrelin.core.domain.clusters.values.*
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.devtools.api.common.model.KafkaClusterProvider
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.{*, given}
import io.alrelin.devtools.api.common.types.cluster.*

/**
 * isOverLimit defaults to false and fromCore never sets it, so every converted cluster reports
 * false.
 */
final case class ClusterDefinitionDto(
    id: ClusterId,
    organizationId: OrganizationId,
    name: ClusterName,
    nameHash: SegmentHash[ClusterName],
    bootstrapServers: SegmentHash[BootstrapServers],
    color: Option[Color],
    icon: Option[Icon],
    schemaRegistry: Option[SchemaRegistryWithIdDto],
    kafkaConnects: List[KafkaConnectWithIdDto],
    ksqlDBs: List[KsqlDBWithIdDto],
    clusterProvider: String,
    technicalId: ClusterSlug,
    securityProtocol: Option[String],
    saslMechanism: Option[String],
    isLocal: Boolean,
    kafkaFlavor: KafkaFlavorType,
    @GQLDescription("Since new free license it's always false")
    isOverLimit: Boolean = false
) derives Schema.SemiAuto

object ClusterDefinitionDto {

  def fromCore(cluster: KafkaCluster): ClusterDefinitionDto = {
    // The provider is picked from the raw bootstrap servers value, and only its name string is
    // kept in the DTO.
    val clusterProvider = KafkaClusterProvider.getProviderFromBoostrap(cluster.bootstrapServers)
    ClusterDefinitionDto(
      id = cluster.id,
      organizationId = cluster.organizationId,
      name = cluster.name,
      nameHash = SegmentHash.hash(cluster.name.value),
      bootstrapServers = SegmentHash.hash(cluster.bootstrapServers.value),
      color = cluster.color,
      icon = cluster.icon,
      schemaRegistry = cluster.schemaRegistry.map(SchemaRegistryWithIdDto.fromCore),
      kafkaConnects =
        cluster.kafkaConnects.toList.sortBy(_.url.value).map(KafkaConnectWithIdDto.fromCore), // make result predictable
      ksqlDBs = cluster.ksqlDBs.toList.sortBy(_.url.value).map(KsqlDBWithIdDto.fromCore),     // make result predictable
      clusterProvider = clusterProvider.name,
      technicalId = cluster.clusterSlug,
      securityProtocol = cluster.properties.flatMap(p =>
        KafkaClusterProperties.propertiesMap(p).get("security.protocol")
      ),
      saslMechanism = cluster.properties.flatMap(p =>
        KafkaClusterProperties.propertiesMap(p).get("sasl.mechanism")
      ),
      isLocal = cluster.bootstrapServers.value.contains("localhost"),
      kafkaFlavor = KafkaFlavorType.apply(cluster.kafkaFlavor)
    )
  }
}

/**
 * Sets the GraphQL input type name to SchemaRegistryWithId instead of one derived from the class
 * name.
 */
@GQLInputName("SchemaRegistryWithId")
final case class SchemaRegistryWithIdDto(
    id: SchemaRegistryWithId.SchemaRegistryId,
    schemaRegistry: SchemaRegistryWithIdDto.SchemaRegistry
) derives Schema.SemiAuto

object SchemaRegistryWithIdDto {
  @GQLInputName("SchemaRegistry")
  sealed trait SchemaRegistry

  object SchemaRegistry {
    // Schema of the sum type, picked up by the derivation of SchemaRegistryWithIdDto
    given Schema[Any, SchemaRegistry] = Schema.Auto.derived[SchemaRegistry]

    final case class ConfluentLike(url: SegmentHash[SchemaRegistryUrl]) extends SchemaRegistry

    object ConfluentLike {
      /**
       * The core URL is re-wrapped as SchemaRegistryUrl with unsafe and then hashed. Glue has no
       * URL, so its fields are copied unchanged.
       */
      def fromCore(confluentLike: io.alrelin.core.domain.cluster.SchemaRegistry.ConfluentLike): ConfluentLike =
        ConfluentLike(url = SegmentHash.hash(SchemaRegistryUrl.unsafe(confluentLike.url.value)))
    }

    final case class Glue(registryName: Option[RegistryName], amazonRegion: AmazonRegion) extends SchemaRegistry

    object Glue {
      def fromCore(glue: io.alrelin.core.domain.cluster.SchemaRegistry.Glue): Glue =
        Glue(registryName = glue.registryName, amazonRegion = glue.region)
    }

    /**
     * Dispatches on the core variant to the matching case's fromCore, so each DTO case mirrors
     * exactly one core case.
     */
    def fromCore(schemaRegistry: io.alrelin.core.domain.cluster.SchemaRegistry): SchemaRegistry = schemaRegistry match
      case glue: io.alrelin.core.domain.cluster.SchemaRegistry.Glue               => Glue.fromCore(glue)
      case confluentLike: io.alrelin.core.domain.cluster.SchemaRegistry.ConfluentLike =>
        ConfluentLike.fromCore(confluentLike)
  }

  /**
   * The core id is kept unchanged, and only the nested registry is converted.
   */
  def fromCore(schemaRegistryWithId: SchemaRegistryWithId): SchemaRegistryWithIdDto =
    SchemaRegistryWithIdDto(
      schemaRegistryWithId.id,
      SchemaRegistry.fromCore(schemaRegistryWithId.schemaRegistry)
    )

}

final case class KafkaConnectWithIdDto(
    id: KafkaConnectId,
    url: SegmentHash[KafkaConnectUrl],
    name: KafkaConnectName,
    slug: KafkaConnectSlug
) derives Schema.SemiAuto

object KafkaConnectWithIdDto {
  /**
   * URL and name are re-wrapped from their raw values with unsafe, and the URL is hashed after
   * re-wrapping. Id and slug pass through unchanged.
   */
  def fromCore(kafkaConnectWithId: io.alrelin.core.domain.cluster.KafkaConnectWithId): KafkaConnectWithIdDto =
    KafkaConnectWithIdDto(
      id = kafkaConnectWithId.id,
      url = SegmentHash.hash(KafkaConnectUrl.unsafe(kafkaConnectWithId.url.value)),
      name = KafkaConnectName.unsafe(kafkaConnectWithId.name.value),
      slug = kafkaConnectWithId.slug
    )
}

final case class KsqlDBWithIdDto(
    id: KsqlDB.KsqlDBId,
    url: SegmentHash[KsqlDBUrl],
    name: KsqlDBName,
    slug: KsqlDB.KsqlDBSlug
) derives Schema.SemiAuto

object KsqlDBWithIdDto {
  /**
   * This follows the same steps as the Kafka Connect conversion: the URL is hashed after unsafe
   * re-wrapping, the name is re-wrapped, and id and slug are copied.
   */
  def fromCore(ksqlDBWithId: io.alrelin.core.domain.cluster.KsqlDBWithId): KsqlDBWithIdDto =
    KsqlDBWithIdDto(
      id = ksqlDBWithId.id,
      url = SegmentHash.hash(KsqlDBUrl.unsafe(ksqlDBWithId.url.value)),
      name = KsqlDBName.unsafe(ksqlDBWithId.name.value),
      slug = ksqlDBWithId.slug
    )
}
