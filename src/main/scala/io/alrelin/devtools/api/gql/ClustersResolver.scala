/*
 * Builds the Caliban root resolver for cluster-scoped GraphQL queries, mutations and
 * subscriptions, each a function from decoded arguments to a SecureRequest or SecureStream that
 * receives the calling user. Private helpers look the cluster up within the user's organization,
 * join it with the organization's certificates to make broker connection parameters, run platform
 * permission checks, and turn Either parse results into BadRequest errors. Most handlers run a
 * permission check first, then resolve the cluster, then call a domain service and map its errors
 * with errorInfo. Subscriptions check and parse inside one effect before their stream starts, so a
 * denied or malformed request fails before any record is read.
 */
package io.alrelin.devtools.api.gql

import caliban.RootResolver
import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.admin.domain.models.Certificate
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.consumer.kafka.ConsumeTopKeyEvent
import io.alrelin.core.domain.auth.ApiCaller.User
import io.alrelin.core.domain.cluster.KafkaCluster
import io.alrelin.core.domain.clusters.values.{BootstrapServers, ClusterId, KafkaClusterProperties, KafkaServerCaPem, Properties}
import io.alrelin.core.service.platform.PlatformPermission.{KafkaClustersAclCreate, KafkaClustersAclDelete, KafkaClustersAclRead, KafkaGroupsReset, KafkaTopicsDescribe, KafkaTopicsRead}
import io.alrelin.core.service.platform.{Check, PlatformPermission, PlatformPermissionService, Resource}
import io.alrelin.devtools.api.Server
import io.alrelin.devtools.api.Utils.{SecureRequest, SecureStream}
import io.alrelin.devtools.api.common.model.BrokerConnectionParams
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.{*, given}
import io.alrelin.devtools.api.common.types.cluster.{ConsumerGroupName, TopicName}
import io.alrelin.devtools.api.common.types.primitives.{Percentage, PosLong}
import io.alrelin.devtools.api.core.model.*
import io.alrelin.devtools.api.core.model.acl.AclBinding
import io.alrelin.devtools.api.core.model.consumer.{ConsumeFilter, KeyFormat, ValueFormat}
import io.alrelin.devtools.api.core.model.producer.{Ack, ProducerCompressionType, ProducerMode}
import io.alrelin.devtools.api.core.service.*
import io.alrelin.devtools.api.core.service.ConsumeServiceError.JsonPathInfo
import io.alrelin.devtools.api.db.repository.ViewRepository
import io.alrelin.devtools.api.gql.ErrorInfo.{BadRequest, ZIOErrInfoOpts, ZStreamErrInfoOpts}
import io.alrelin.devtools.api.gql.acl.*
import io.alrelin.devtools.api.gql.brokers.BrokersDto
import io.alrelin.devtools.api.gql.clusters.*
import io.alrelin.devtools.api.gql.clusters.ConsumeCommonArgs.*
import io.alrelin.devtools.api.gql.consumer.ConsumeDataDto
import io.alrelin.devtools.api.gql.consumergroups.*
import io.alrelin.devtools.api.gql.tags.TagDto
import io.alrelin.devtools.api.gql.topics.*
import io.alrelin.devtools.api.gql.views.{ViewDto, ViewsMutations}
import io.alrelin.devtools.api.services.{AclDtoFactory, ConsumerGroupInfoDtoFactory, ConsumerGroupsDtoFactory}
import io.alrelin.devtools.api.types.Seconds
import zio.prelude.NonEmptySet
import zio.query.ZQuery
import zio.stream.ZStream
import zio.{durationInt, Schedule, ZIO}

import java.time.{Instant, ZoneId}
import scala.collection.immutable.SortedSet
import scala.util.Try

object ClustersResolver {

  /**
   * Deriving Schema and ArgBuilder lets Caliban expose this as the arguments of a field and decode
   * them into a ClusterId.
   */
  final case class ClusterIdArgs(clusterId: ClusterId) derives Schema.SemiAuto, ArgBuilder

  /**
   * Connection data of a cluster that is not saved yet; the organization's certificates are trusted as server CAs.
   */
  final case class IsClusterReachableArgs(
      bootstrapServers: BootstrapServers,
      properties: Option[String],
      sslAuth: Option[SSLAuth],
      ignoreUntrustedCertificate: Option[Boolean],
      timeout: Option[Seconds]
  ) derives Schema.SemiAuto, ArgBuilder

  object IsClusterReachableArgs {
    /**
     * The cause is null, so the error carries only the message that parse builds.
     */
    final case class ParsingError(message: String)
        extends DevtoolsError(PublicErrorMessage("Invalid cluster connection", message), null)

    /**
     * Parses the optional free-text properties into a Properties map. Any exception thrown while
     * parsing becomes a ParsingError whose message starts with "Invalid properties:", and absent
     * properties give None without error. On success the given CAs are used as-is,
     * ignoreUntrustedCertificate defaults to false, the fifth field is None, and the optional
     * sslAuth becomes a one-element or empty list of keys and of certificate chains.
     */
    def parse(args: IsClusterReachableArgs, serverCa: List[KafkaServerCaPem]): Either[ParsingError, BrokerConnectionParams] =
      Try(args.properties.map(p => Properties.wrap(KafkaClusterProperties.propertiesMap(KafkaClusterProperties.wrap(p))))).toEither.left
        .map(e => ParsingError(s"Invalid properties: ${e.getMessage}"))
        .map(properties =>
          BrokerConnectionParams(
            args.bootstrapServers,
            serverCa,
            properties,
            args.ignoreUntrustedCertificate.getOrElse(false),
            None,
            args.sslAuth.map(_.key).toList,
            args.sslAuth.map(_.certificateChain).toList
          )
        )
  }

  /**
   * Each field is one query; a field taking arguments is a function from its decoded arguments to
   * the secured request that answers it.
   */
  final case class Queries(
      clusters: Server.SecureRequest[ClusterService & CertificateRepository, List[ClusterDto]],
      cluster: ClusterIdArgs => Server.SecureRequest[ClusterService & CertificateRepository, Option[ClusterDto]],
      isClusterReachable: IsClusterReachableArgs => Server.SecureRequest[ClusterService & CertificateRepository, Unit],
      topicConfigDefaultValues: ClusterIdArgs => Server.SecureRequest[ClusterService, List[TopicConfigDefaultValue]],
      topicJsonPath: TopicJsonPathArgs => Server.SecureRequest[ConsumeService, JsonPathInfo],
      brokers: ClusterIdArgs => Server.SecureRequest[ClusterService & CertificateRepository, BrokersDto],
      consumerGroups: ClusterIdArgs => Server.SecureRequest[ClusterService & ConsumerGroupsDtoFactory, ConsumerGroupsDto],
      acl: ClusterIdArgs => Server.SecureRequest[ClusterService & CertificateRepository & AclDtoFactory, AclDto]
  )
  object Queries {
    /**
     * Names together the services that the query handlers and the DTOs they return need, so the
     * server can provide them all at once.
     */
    type Env = ClusterService & CertificateRepository & ConsumeService & ConsumerGroupsDtoFactory & AclDtoFactory &
      ClusterDto.Env & BrokersDto.Env
  }

  final case class Mutations(
      topic: TopicMutations,
      topics: TopicsMutations,
      consumerGroups: ConsumerGroupsMutations,
      acl: AclMutations
  )
  object Mutations {
    /**
     * Joins the environments of the four mutation groups.
     */
    type Env = TopicMutations.Env & TopicsMutations.Env & ConsumerGroupsMutations.Env & AclMutations.Env
  }

  /**
   * Each field is a subscription that turns its arguments into a secured stream of results.
   */
  final case class Subscriptions(
      consume: ConsumeSubscriptionArgs => Server.SecureStream[ConsumeService, ConsumeDataDto],
      topKeys: TopKeysSubscriptionArgs => Server.SecureStream[ConsumeService, CountByKey],
      produce: ProduceSubscriptionArgs => Server.SecureStream[ProduceService, List[RecordMetadata]],
      topicList: TopicListSubscriptionArgs => Server.SecureStream[ClusterService & CertificateRepository & TopicService, List[TopicDto]]
  )
  object Subscriptions {
    /**
     * TopicDto.Env is included because topicList builds TopicDto values inside its stream.
     */
    type Env = ConsumeService & ProduceService & ClusterService & CertificateRepository & TopicDto.Env
  }

  // -- shared steps ------------------------------------------------------------------------------

  private def clusterOf(user: User, clusterId: ClusterId): ZIO[ClusterService, ErrorInfo, KafkaCluster] =
    // Looks the cluster up by id, organization and email. A None becomes ClusterNotFound, and both
    // that and service errors are mapped to ErrorInfo.
    ZIO
      .serviceWithZIO[ClusterService](_.byId(clusterId, user.organizationId, user.userEmail))
      .someOrFail(ClusterServiceError.ClusterNotFound(clusterId))
      .errorInfo

  private def clusterWithCertificates(
      user: User,
      clusterId: ClusterId
  ): ZIO[ClusterService & CertificateRepository, ErrorInfo, (KafkaCluster, List[Certificate])] =
    // <*> runs the two lookups in order and pairs their results, so a missing cluster fails before
    // the certificates are fetched.
    clusterOf(user, clusterId) <*> ZIO.serviceWithZIO[CertificateRepository](_.findByOrganizationId(user.organizationId))

  private def connectionOf(user: User, clusterId: ClusterId): ZIO[ClusterService & CertificateRepository, ErrorInfo, BrokerConnectionParams] =
    // The cluster and the organization's certificates together give the connection used by the
    // brokers query and the ACL calls.
    clusterWithCertificates(user, clusterId).map((cluster, certificates) => cluster.toBrokerConnectionParams(certificates))

  private def badRequest[E <: Throwable, A](either: Either[E, A]): ZIO[Any, ErrorInfo, A] =
    // Any Left becomes a BadRequest with the exception's message, the exception itself, and the
    // fixed text "Invalid arguments".
    ZIO.fromEither(either).mapError(e => BadRequest(e.getMessage, Some(e), "Invalid arguments"))

  private def required[A](value: Option[A], name: String): Either[IllegalArgumentException, A] =
    // For example, required(None, "date") is a Left whose message is "date must be provided".
    value.toRight(IllegalArgumentException(s"$name must be provided"))

  private def check(user: User, permission: PlatformPermission, resource: Resource): ZIO[PlatformPermissionService, ErrorInfo, Unit] =
    // Fails with ErrorInfo unless the user holds the permission on the resource.
    Check.that(user).hasPermission(permission).onResource(resource).hasAllPermissionsOrFail.errorInfo

  private def canReadTopic(user: User, clusterId: ClusterId, topic: TopicName): ZIO[PlatformPermissionService, ErrorInfo, Unit] =
    // The topic resource is scoped to its cluster by the cluster id as a string.
    check(user, KafkaTopicsRead, Resource.Topic(topic, Some(clusterId.toString)))

  /** The permission that guards a write of the group, as on the REST API. */
  private def canResetGroup(user: User, clusterId: ClusterId, group: ConsumerGroupName): ZIO[PlatformPermissionService, ErrorInfo, Unit] =
    check(user, KafkaGroupsReset, Resource.ConsumerGroup(group, Some(clusterId.toString)))

  private def canOnAcls(user: User, clusterId: ClusterId, permission: PlatformPermission): ZIO[PlatformPermissionService, ErrorInfo, Unit] =
    // ACL permissions are checked on the cluster as a whole, not on each binding.
    check(user, permission, Resource.Cluster(clusterId.toString))

  // -- consume argument conversions --------------------------------------------------------------

  private def consumeFrom(config: ConsumeFromConfiguration, zoneId: ZoneId): Either[IllegalArgumentException, ConsumeFrom] =
    // Modes without a parameter always succeed. Each parameterised mode needs its matching
    // optional field, or it gives a Left through required. Today and Yesterday use the caller's
    // zone.
    config.from match {
      case ConsumeFromType.Latest              => Right(ConsumeFrom.Latest)
      case ConsumeFromType.LastHour            => Right(ConsumeFrom.LastHour)
      case ConsumeFromType.Today               => Right(ConsumeFrom.Today(zoneId))
      case ConsumeFromType.Yesterday           => Right(ConsumeFrom.Yesterday(zoneId))
      case ConsumeFromType.FromDate            => required(config.date, "date").map(ConsumeFrom.FromDate(_))
      // A millisecond timestamp becomes the same FromDate that a date gives; for example 0 gives
      // the epoch instant.
      case ConsumeFromType.FromTimestamp       => required(config.timestamp, "timestamp").map(ms => ConsumeFrom.FromDate(Instant.ofEpochMilli(ms)))
      case ConsumeFromType.Earliest            => Right(ConsumeFrom.Earliest)
      case ConsumeFromType.FromOffset          => required(config.offset, "offset").map(ConsumeFrom.FromOffset(_))
      case ConsumeFromType.LatestMinusXOffsets => required(config.xOffsets, "xOffsets").map(ConsumeFrom.LatestMinusX(_))
      case ConsumeFromType.ConsumerGroup       => required(config.consumerGroupName, "consumerGroupName").map(ConsumeFrom.ConsumerGroup(_))
    }

  private def consumeLimit(config: ConsumeLimitConfiguration): Either[IllegalArgumentException, ConsumeLimit] =
    // All four size-based limits read the same size field, and UntilTimestamp reads timestamp; the
    // other limits need no field.
    config.limit match {
      case ConsumeLimitType.Forever             => Right(ConsumeLimit.Forever)
      case ConsumeLimitType.UntilLatestOffset   => Right(ConsumeLimit.UntilLatestOffset)
      case ConsumeLimitType.Records             => required(config.size, "size").map(ConsumeLimit.Records(_))
      case ConsumeLimitType.RecordsPerPartition => required(config.size, "size").map(ConsumeLimit.RecordsPerPartition(_))
      case ConsumeLimitType.MaxSize             => required(config.size, "size").map(ConsumeLimit.MaxSize(_))
      case ConsumeLimitType.MaxSizePerPartition => required(config.size, "size").map(ConsumeLimit.MaxSizePerPartition(_))
      case ConsumeLimitType.UntilTimestamp      => required(config.timestamp, "timestamp").map(ConsumeLimit.UntilTimestamp(_))
    }

  private def valueFormat(args: ValueFormatArgs): Either[IllegalArgumentException, ValueFormat] = {
    // Only the custom Avro and Protobuf schema cases read this flag, and an absent value counts as
    // false.
    val confluentEncoding = args.confluentEncoding.getOrElse(false)
    args.format match {
      case ValueFormatConfiguration.NoFormat                   => Right(ValueFormat.NoFormat)
      case ValueFormatConfiguration.Automatic                  => Right(ValueFormat.Automatic)
      case ValueFormatConfiguration.StringValue                => Right(ValueFormat.StringValue)
      case ValueFormatConfiguration.FloatValue                 => Right(ValueFormat.FloatValue)
      case ValueFormatConfiguration.DoubleValue                => Right(ValueFormat.DoubleValue)
      case ValueFormatConfiguration.LongValue                  => Right(ValueFormat.LongValue)
      case ValueFormatConfiguration.Json                       => Right(ValueFormat.Json)
      case ValueFormatConfiguration.Bytes                      => Right(ValueFormat.Bytes)
      case ValueFormatConfiguration.MessagePack                => Right(ValueFormat.MessagePack)
      case ValueFormatConfiguration.AvroEmbedded               => Right(ValueFormat.AvroEmbedded)
      case ValueFormatConfiguration.AvroWithSchemaRegistry     => Right(ValueFormat.AvroWithSchemaRegistry)
      case ValueFormatConfiguration.ProtobufWithSchemaRegistry => Right(ValueFormat.ProtobufWithSchemaRegistry)
      case ValueFormatConfiguration.JsonWithSchemaRegistry     => Right(ValueFormat.JsonWithSchemaRegistry)
      case ValueFormatConfiguration.CustomAvroSchema     => required(args.schema, "schema").map(ValueFormat.CustomAvroSchema(_, confluentEncoding))
      case ValueFormatConfiguration.CustomProtobufSchema => required(args.schema, "schema").map(ValueFormat.CustomProtobufSchema(_, confluentEncoding))
      case ValueFormatConfiguration.AvroWithSchemaId     => required(args.schemaId, "schemaId").map(ValueFormat.AvroWithSchemaId(_))
      case ValueFormatConfiguration.AvroWithSubject      => required(args.subject, "subject").map(ValueFormat.AvroWithSubject(_))
      // The plugin name, class name and properties go into the core format unchanged.
      case ValueFormatConfiguration.CustomDeserializer =>
        required(args.customDeserializerArgs, "customDeserializerArgs").map(d => ValueFormat.CustomDeserializer(d.className, d.pluginName, d.properties))
    }
  }

  /** The parts shared by the consume and top-keys subscriptions, parsed or failed with BadRequest. */
  private def consumeParams(
      keyFormat: KeyFormatConfiguration,
      value: ValueFormatArgs,
      from: ConsumeFromConfiguration,
      limit: ConsumeLimitConfiguration,
      zoneId: ZoneId,
      filter: Option[FilterArgs]
  ): ZIO[Any, ErrorInfo, (KeyFormat, ValueFormat, ConsumeFrom, ConsumeLimit, Option[ConsumeFilter])] =
    // The steps run in order and stop at the first Left, so a bad value format is reported before
    // a bad start point, limit or filter. The key format is mapped to the core KeyFormat case of
    // the same name.
    for {
      v <- badRequest(valueFormat(value))
      f <- badRequest(consumeFrom(from, zoneId))
      l <- badRequest(consumeLimit(limit))
      // Turns an optional Either into an Either of an Option: no filter gives Right(None), and an
      // invalid filter fails the request.
      c <- badRequest(filter.map(FilterArgs.toCore) match {
             case Some(result) => result.map(Some(_))
             case None         => Right(None)
           })
    } yield (KeyFormat.valueOf(keyFormat.toString), v, f, l, c)

  /** Counts the keys read so far; percent is over all records read, relativeFrequency over the readable keys. */
  private val TopKeysCount = 10
  /**
   * Sorts the keys by count, highest first, and keeps the first TopKeysCount. For counts a→6, b→2
   * and 2 errors, keys is 8, so a gets 6/10 = 0.6 over all records and 6/8 = 0.75 over readable
   * keys. With no readable keys the map is empty, so no ratio is computed.
   */
  private def countByKey(counts: Map[String, Long], errorCount: Long): CountByKey = {
    // This is the number of readable records, not the number of distinct keys.
    val keys = counts.values.sum
    CountByKey.fromLib(
      ConsumeTopKeyEvent.CountByKey(
        counts.toSeq.sortBy(-_._2).take(TopKeysCount).map { case (key, count) =>
          key -> ConsumeTopKeyEvent.KeyStats(count, count.toFloat / (keys + errorCount), count.toFloat / keys)
        },
        errorCount
      )
    )
  }

  // -- root values -------------------------------------------------------------------------------

  private val queries = Queries(
    clusters = SecureRequest.serviceWith[ClusterService](user => service =>
      (service.list(user.organizationId, user.userEmail).errorInfo <*>
        ZIO.serviceWithZIO[CertificateRepository](_.findByOrganizationId(user.organizationId)))
        .map((clusters, certificates) => clusters.map(ClusterDto.fromCore(user, _, certificates)))
    ),
    cluster = args => SecureRequest.serviceWith[ClusterService](user => service =>
      (service.byId(args.clusterId, user.organizationId, user.userEmail).errorInfo <*>
        ZIO.serviceWithZIO[CertificateRepository](_.findByOrganizationId(user.organizationId)))
        .map((cluster, certificates) => cluster.map(ClusterDto.fromCore(user, _, certificates)))
    ),
    isClusterReachable = args => SecureRequest.serviceWith[ClusterService](user => service =>
      for {
        serverCa <- ZIO.serviceWithZIO[CertificateRepository](_.listOrganizationCertificateAsPem(user.organizationId))
        // A properties parse failure stops here, before any connection is attempted.
        params   <- ZIO.fromEither(IsClusterReachableArgs.parse(args, serverCa)).errorInfo
        // With no timeout the empty reachability options are used; otherwise oneShotCall is given
        // the timeout as a duration.
        _        <- service.isReachable(params, args.timeout.fold(IsReachableOption.empty)(t => IsReachableOption.oneShotCall(t.toDuration))).errorInfo
      } yield ()
    ),
    topicConfigDefaultValues = args => SecureRequest.serviceWith[ClusterService](user => service =>
      service.topicConfigDefaultValues(args.clusterId, user.organizationId, user.userEmail).map(_.toList).errorInfo
    ),
    topicJsonPath = args => SecureRequest.serviceWith[ConsumeService](user => service =>
      canReadTopic(user, args.clusterId, args.topic) *>
        service.jsonPath(args.clusterId, user, args.topic, args.partitions, args.advancedConfiguration.map(_.toCore)).errorInfo
    ),
    brokers = args => SecureRequest.serviceWith[ClusterService](user => _ =>
      connectionOf(user, args.clusterId).map(BrokersDto.fromCore(user.organizationId, args.clusterId, user.userEmail, _))
    ),
    consumerGroups = args => SecureRequest.serviceWith[ClusterService](user => _ =>
      clusterOf(user, args.clusterId).flatMap(ConsumerGroupsDto.fromCore(_, user.userEmail))
    ),
    acl = args => SecureRequest.serviceWith[ClusterService](user => _ =>
      canOnAcls(user, args.clusterId, KafkaClustersAclRead) *> clusterWithCertificates(user, args.clusterId).flatMap(AclDto.fromCore(_, _))
    )
  )

  /**
   * Each key/value argument becomes a dynamic topic config entry of unknown type, named for the
   * broker through brokerKeyName. Absent configs give an empty set, and the cleanup policy
   * argument is then applied with setCleanupPolicy.
   */
  private def topicConfigs(args: CreateTopicArgs): TopicConfigs =
    TopicConfigs
      .wrap(SortedSet.from(args.configs.getOrElse(Nil).map { c =>
        TopicConfigEntry(c.key, Some(c.value), ConfigType.UNKNOWN, true, SourceConfig.DYNAMIC_TOPIC_CONFIG, TopicConfigs.brokerKeyName(c.key), None, false)
      }))
      .setCleanupPolicy(args.cleanupPolicy)

  /**
   * Shared by all ACL-creating mutations. The create permission is checked before the bindings are
   * validated, so a caller without it gets a permission error even for invalid input. Then the
   * connection is built, and the created result is returned.
   */
  private def createAcls(clusterId: ClusterId, acls: Either[RuntimeException, NonEmptySet[AclBinding]]) =
    SecureRequest.serviceWith[AclService](user => service =>
      for {
        _       <- canOnAcls(user, clusterId, KafkaClustersAclCreate)
        // A Left from building the bindings becomes ErrorInfo, and nothing is sent to the cluster.
        binding <- ZIO.fromEither(acls).errorInfo
        params  <- connectionOf(user, clusterId)
        created <- service.createAcls(params, binding).errorInfo
      } yield created
    )

  /**
   * Topic deletion and group deletion do nothing for empty input: NonEmptySet.fromIterableOption
   * and fromSetOption give None, and foreachDiscard over None runs no call. deleteConsumerGroups
   * checks the permission for every group before the cluster is looked up or any group deleted.
   * createAcl wraps its single binding with NonEmptySet.single to share createAcls.
   */
  private val mutations = Mutations(
    topic = TopicMutations(
      create = args => SecureRequest.serviceWith[ClusterService](user => service =>
        service
          .createTopic(user, args.clusterId, args.topicName, args.partitionCount, args.replicationFactor, topicConfigs(args), args.tagIds)
          .as(
            MinimalTopicDto.fromCore(
              args.clusterId,
              args.topicName,
              ZQuery.serviceWithZIO[ClusterService](_.topicTags(user.organizationId, user.userEmail, args.clusterId, args.topicName))
            )
          )
          .errorInfo
      ),
      updateConfig = args => SecureRequest.serviceWith[ClusterService](user => service =>
        service.updateTopicConfig(args.clusterId, user, args.topicName, args.key, args.value).errorInfo
      ),
      deleteConfig = args => SecureRequest.serviceWith[ClusterService](user => service =>
        service.deleteTopicConfig(args.clusterId, user, args.topicName, args.key).errorInfo
      ),
      delete = args => SecureRequest.serviceWith[ClusterService](user => service =>
        ZIO.foreachDiscard(NonEmptySet.fromIterableOption(args.topicNames))(service.deleteTopics(user, args.clusterId, _)).errorInfo
      ),
      increasePartitions = args => SecureRequest.serviceWith[ClusterService](user => service =>
        service.increaseTopicPartitions(args.clusterId, user.organizationId, user.userEmail, args.topicName, args.totalPartitionsCount).errorInfo
      ),
      tag = args => SecureRequest.serviceWith[ClusterService](user => service =>
        service.tagTopic(user.organizationId, user.userEmail, args.clusterId, args.topicName, args.tagIds).map(_.map(TagDto.fromCore)).errorInfo
      ),
      // The GraphQL arguments carry no sharing or description: views made here are private and undescribed,
      // and an update keeps the ones the view has.
      views = ViewsMutations(
        create = args => SecureRequest.serviceWith[ViewService](user => service =>
          service
            .create(user.userEmail, args.clusterId, args.topicName, args.name, args.kind, args.parameters, shared = false, description = "")
            .map(ViewDto.fromCore)
            .errorInfo
        ),
        update = args => SecureRequest.servicesWith[ViewService, ViewRepository](user => service => repository =>
          repository.get(args.id).orDie.flatMap { existing =>
            // The repository read dies on its own failure. When the view is not found, shared is
            // false and the description empty; otherwise the stored values are passed through.
            service.update(args.id, user.userEmail, args.name, args.parameters, existing.exists(_.shared), existing.fold("")(_.description))
          }.map(ViewDto.fromCore).errorInfo
        ),
        delete = args => SecureRequest.serviceWith[ViewService](user => service => service.delete(args.id, user.userEmail).unit.errorInfo)
      ),
      emptyPartitions = args => SecureRequest.serviceWith[ClusterService](user => service =>
        service.emptyPartitions(user, args.clusterId, args.topicPartitions).errorInfo
      )
    ),
    topics = TopicsMutations(
      empty = args => SecureRequest.serviceWith[ClusterService](user => service => service.emptyTopics(user, args.clusterId, args.topicNames).errorInfo)
    ),
    consumerGroups = ConsumerGroupsMutations(
      resetOffsets = args => SecureRequest.serviceWith[ConsumerGroupService](user => service =>
        for {
          // The permission comes first, then the cluster, then the partition selection and reset
          // specification are converted. A Left at any step stops the mutation before resetOffsets
          // runs.
          _         <- canResetGroup(user, args.clusterId, args.consumerGroup)
          cluster   <- clusterOf(user, args.clusterId)
          selection <- ZIO.fromEither(args.topicPartitionSelection.toCore).errorInfo
          spec      <- ZIO.fromEither(args.resetSpecification.toCore).errorInfo
          _         <- service.resetOffsets(cluster, user, args.consumerGroup, selection, spec).errorInfo
        } yield ()
      ),
      deleteConsumerGroups = args => SecureRequest.serviceWith[ConsumerGroupService](user => service =>
        ZIO.foreachDiscard(args.consumerGroups)(canResetGroup(user, args.clusterId, _)) *> clusterOf(user, args.clusterId).flatMap(cluster =>
          ZIO.foreachDiscard(NonEmptySet.fromSetOption(args.consumerGroups))(service.deleteConsumerGroups(cluster, user, _)).errorInfo
        )
      ),
      createConsumerGroup = args => SecureRequest.servicesWith[ConsumerGroupService, ConsumerGroupInfoDtoFactory](user => service => factory =>
        canResetGroup(user, args.clusterId, args.consumerGroupName) *> clusterOf(user, args.clusterId).flatMap(cluster =>
          service
            .createAndGetConsumerGroup(cluster, user, args.consumerGroupName, args.topics, args.offsetCreationSpecification)
            .flatMap(ZIO.foreach(_)(factory.forConsumerGroup(cluster, _)))
            .errorInfo
        )
      ),
      duplicateConsumerGroup = args => SecureRequest.servicesWith[ConsumerGroupService, ConsumerGroupInfoDtoFactory](user => service => factory =>
        canResetGroup(user, args.clusterId, args.newName) *> clusterOf(user, args.clusterId).flatMap(cluster =>
          service
            .duplicateAndGetConsumerGroup(cluster, user, args.consumerGroupToDuplicate, args.newName)
            .flatMap(ZIO.foreach(_)(factory.forConsumerGroup(cluster, _)))
            .errorInfo
        )
      )
    ),
    acl = AclMutations(
      createAclForConsumers = args => createAcls(args.clusterId, args.toAcls),
      createAclForProducers = args => createAcls(args.clusterId, args.toAcls),
      createAclForKafkaStream = args => createAcls(args.clusterId, args.toAcls),
      createAcl = args => createAcls(args.clusterId, args.toAcl.map(NonEmptySet.single)),
      deleteAcls = args => SecureRequest.serviceWith[AclService](user => service =>
        canOnAcls(user, args.clusterId, KafkaClustersAclDelete) *> connectionOf(user, args.clusterId).flatMap(service.deleteAcls(_, args.acls).errorInfo)
      )
    )
  )

  /**
   * Both consuming subscriptions do their permission check and argument parsing inside
   * ZStream.fromZIO, so a denied or malformed request fails the stream before the topic is read.
   */
  private val subscriptions = Subscriptions(
    consume = args => SecureStream.serviceWith[ConsumeService](user => service =>
      ZStream
        .fromZIO(
          canReadTopic(user, args.clusterId, args.topic) *>
            consumeParams(args.keyFormat, args.valueFormat, args.consumeFrom, args.limit, args.zoneId, args.filter)
        )
        .flatMap { case (keyFormat, valueFormat, from, limit, filter) =>
          // Unlike topKeys, this passes the JSON projection, the result cap and limitRecordSize =
          // true, and maps each consume event to its DTO.
          service
            .consumeTopic(args.clusterId, user, args.topic, args.partitions, keyFormat, valueFormat, args.valueJsonProjection, from, limit,
              args.maxNumberOfResults, filter, args.advancedConfiguration.map(_.toCore), limitRecordSize = true)
            .map(ConsumeDataDto.fromCore)
            .errorInfo
        }
    ),
    // No service counts keys: the consumption is read here and its key counts sent once per batch of records.
    topKeys = args => SecureStream.serviceWith[ConsumeService](user => service =>
      ZStream
        .fromZIO(
          canReadTopic(user, args.clusterId, args.topic) *>
            consumeParams(args.keyFormat, args.valueFormat, args.consumeFrom, args.limit, args.zoneId, args.filter)
        )
        .flatMap { case (keyFormat, valueFormat, from, limit, filter) =>
          // Key counting passes no projection or result cap and turns off the record size limit.
          // Only Record events are kept, reduced to their key, and they are batched at up to 1000
          // keys or one second, whichever comes first.
          service
            .consumeTopic(args.clusterId, user, args.topic, args.partitions, keyFormat, valueFormat, None, from, limit, None, filter,
              args.advancedConfiguration.map(_.toCore), limitRecordSize = false)
            .collect { case record: ConsumeData.Record => record.key }
            .groupedWithin(1000, 1.second)
            .mapAccum((Map.empty[String, Long], 0L)) { case ((counts, errors), keys) =>
              // mapAccum carries the running key counts and error count across batches, so each
              // emission is cumulative. For example, keys a, a and one error in the first batch,
              // then b in the second, make the second emission a→2, b→1 with 1 error.
              val next = keys.foldLeft((counts, errors)) {
                case ((c, e), ConsumeData.Record.Data.Deserialized(data, _)) =>
                  // A null key is counted under the literal string "null", together with any real
                  // key spelled that way.
                  val key = data.fold("null")(_.value)
                  (c.updated(key, c.getOrElse(key, 0L) + 1), e)
                // A key that failed to deserialize only raises the error count and never appears
                // in the ranking.
                case ((c, e), ConsumeData.Record.Data.Error(_)) => (c, e + 1)
              }
              (next, countByKey(next._1, next._2))
            }
            .errorInfo
        }
    ),
    produce = args => SecureStream.serviceWith[ProduceService](user => service =>
      ZStream
        .fromZIO(
          badRequest(ProduceSubscriptionArgs.parse(args.keyFormat, args.keyOptions)) <*>
            badRequest(ProduceSubscriptionArgs.parse(args.valueFormat, args.valueOptions))
        )
        .flatMap { (key, value) =>
          // Key and value options were both parsed before this call. Absent options default to no
          // compression, idempotence off, ack All, and manual mode, and each produced batch of
          // metadata is emitted as a list.
          service
            .produce(
              user,
              args.clusterId,
              args.topic,
              key,
              value,
              args.chunkSize,
              args.compression.getOrElse(ProducerCompressionType.None),
              args.idempotence.getOrElse(false),
              args.ack.getOrElse(Ack.All),
              args.automaticMode.fold(ProducerMode.Manual)(ProduceSubscriptionArgs.parseAutomaticMode),
              args.headers,
              args.partitionId
            )
            .map(_.toList)
            .errorInfo
        }
    ),
    // Polls the named topics the caller may describe.
    topicList = args => SecureStream.serviceWith[TopicService](user => service =>
      ZStream.repeatZIOWithSchedule(
        clusterWithCertificates(user, args.clusterId).flatMap { (cluster, certificates) =>
          // Runs once and then again with 5 seconds between the end of one round and the start of
          // the next. The cluster and certificates are fetched again each round, and an error in
          // any round ends the stream.
          for {
          // An empty topicNames set skips the service call and yields an empty list; otherwise the
          // returned topics are sorted by name.
          topics <- ZIO
                      .foreach(NonEmptySet.fromSetOption(args.topicNames))(service.topics(cluster.toBrokerConnectionParams(certificates), _))
                      .map(_.fold(List.empty[Topic])(_.values.toList.sortBy(_.name)))
                      .errorInfo
          // Keeps only the topics on which the user holds KafkaTopicsDescribe, each scoped to this
          // cluster's id in the cluster's organization.
          allowed <- ZIO
                       .serviceWithZIO[PlatformPermissionService](
                         _.filterResourcesWithPermissions(cluster.organizationId, user.userEmail, topics, Set(KafkaTopicsDescribe),
                           topic => Resource.Topic(topic.name, Some(cluster.id.toString)))
                       )
                       .errorInfo
          // A DTO is built for each allowed topic in turn, keeping the sorted order.
          dtos <- ZIO.foreach(allowed)(TopicDto.fromCore(user.userEmail, cluster, certificates)(_))
        } yield dtos
        },
        Schedule.spaced(5.seconds)
      )
    )
  )

  /**
   * Combines the three root values into Caliban's RootResolver.
   */
  val resolver = RootResolver(queries, mutations, subscriptions)
}
