/*
 * Lists the Kafka topics of a cluster, reads one record at a given partition and offset, and
 * manages saved consumer views, shaping every failure into an ErrorInfo for the REST layer.
 * listTopics is a pipeline: it resolves the cluster, reads all topic names from the brokers, keeps
 * only those the caller may describe, and applies the name-based filters. It then loads metadata
 * for the surviving names, filters and sorts the topics with metadata, and appends the topics
 * without metadata. Only then does it cut the requested page. The view operations are thin
 * wrappers that resolve the cluster where needed and convert the ViewService result to ViewDto.
 */
package io.alrelin.devtools.api.rest.topics

import io.circe.JsonObject
import io.alrelin.admin.api.common.{ErrorInfo, ErrorInfoEncoder}
import io.alrelin.admin.api.common.ConsoleErrorInfoEncoder.consoleErrorInfoEncoder
import io.alrelin.admin.repository.CertificateRepository
import io.alrelin.admin.service.KafkaClusterService
import io.alrelin.api.topics.TopicListFilter.{CleanupPolicyFilter, HideInternal, HideStream, LabelsFilter, TagsFilter, TopicNameFilter}
import io.alrelin.api.topics.{TagInfo, TopicListFilter, TopicListSort, TopicResponse}
import io.alrelin.api.topics.TopicResponse.{IndexedTopic, NotIndexedTopic}
import io.alrelin.common.utils.PageRequest
import io.alrelin.core.domain.auth.ApiCaller
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.organization
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.service.platform.Resource.Topic
import io.alrelin.core.service.platform.codecs.resourceTopicCodec
import io.alrelin.core.service.platform.{PlatformPermission, PlatformPermissionService}
import io.alrelin.core.v3.domain.Realm
import io.alrelin.devtools.api.common.types.cluster._
import io.alrelin.devtools.api.common.types.primitives._
import io.alrelin.devtools.api.common.types.view.{ViewId, ViewKind, ViewName}
import io.alrelin.core.domain.values.{Email, ItemsPerPage, Page}
import io.alrelin.devtools.api.core.model.consumer.{KeyFormat, ValueFormat}
import io.alrelin.devtools.api.core.model.{CleanupPolicy, ConsumeData, ConsumeFrom, ConsumeLimit}
import io.alrelin.devtools.api.core.service.{ConsumeService, TopicService, ViewService}
import io.alrelin.devtools.api.gql.consumer.ConsumeDataDto.RecordDto
import io.alrelin.devtools.api.gql.views.ViewDto
import io.alrelin.devtools.api.utils.OrderingUtils
import io.alrelin.errors.{ConsoleError, ConsoleErrorKind}
import io.alrelin.metadata.db.repository.MetadataRepository
import io.alrelin.metadata.db.repository.MetadataRepository.TopicExtraInfo
import zio.ZIO
import zio.prelude.NonEmptyList

object SharedRoutesLogic {

  /**
   * Topic config keys requested from MetadataRepository in listTopics and read back from the
   * returned config map in toIndexedTopic, so both places must use the same constants.
   */
  private val retentionMsKey      = "retention.ms"
  private val cleanupPolicyKey    = "cleanup.policy"
  private val retentionBytesKey   = "retention.bytes"
  private val minIsrKey           = "min.insync.replicas"

  /**
   * A None email skips the permission step, so every broker topic is visible. Sorting runs over
   * the whole list and PageRequest.paginate runs last, so page boundaries follow the chosen sort.
   */
  def listTopics(
    userEmail: Option[Email],
    organizationId: OrganizationId,
    clusterSlug: ClusterSlug,
    filters: Set[TopicListFilter],
    sort: TopicListSort,
    desc: Option[Boolean],
    page: Page,
    pageSize: ItemsPerPage
  ): ZIO[
    MetadataRepository & KafkaClusterService & PlatformPermissionService & TopicService & CertificateRepository,
    ErrorInfo,
    io.alrelin.common.utils.Page[TopicResponse]
  ] = for {
    // KafkaClusterService.NotFound becomes ErrorInfo.NotFound, with the message used for both
    // fields. Any other failure is turned into a defect by identity, rather than a typed error.
    cluster      <- ZIO.serviceWithZIO[KafkaClusterService](
                      _.get(clusterSlug, organizationId)
                    ).refineOrDieWith { case KafkaClusterService.NotFound(msg) =>
                      ErrorInfo.NotFound(msg, Some(msg))
                    }(identity)
    // The organization's certificates are needed to build the broker connection parameters on the
    // next line.
    certificates <- ZIO.serviceWithZIO[CertificateRepository](_.findByOrganizationId(organizationId))
    // Failures while listing topic names from the brokers die instead of surfacing as ErrorInfo.
    allTopicName <- ZIO.serviceWithZIO[TopicService](_.allTopicNames(cluster.toBrokerConnectionParams(certificates))).orDie
    // Each name is checked as a Topic resource scoped to the cluster id string. Only names on
    // which the user holds KafkaTopicsDescribe are kept.
    permissionsFilteredTopicName <- userEmail match {
                                      case Some(email) =>
                                        ZIO
                                          .serviceWithZIO[PlatformPermissionService](
                                            _.filterResourcesWithPermissions(
                                              organizationId,
                                              email,
                                              allTopicName,
                                              Set(PlatformPermission.KafkaTopicsDescribe)
                                            )(topic => Topic(topic, Some(cluster.id.toString)))
                                          )
                                          .orDie

                                      case None => ZIO.succeed(allTopicName)
                                    }
    // Name, internal and stream filters run here, before the metadata query, so the repository is
    // asked only about names that can still appear.
    filteredTopicName             = filterTopicsName(filters, permissionsFilteredTopicName)
    dbResult                     <- ZIO
                                      .serviceWithZIO[MetadataRepository](
                                        _.getTopics(
                                          organizationId,
                                          cluster.id,
                                          List(retentionMsKey, retentionBytesKey, cleanupPolicyKey, minIsrKey),
                                          filteredTopicName.toSet
                                        )
                                      )
    result                        = dbResult.map { case (topicDb, extraData) =>
                                      toIndexedTopic(topicDb, extraData)
                                    }
    // Names that passed the name filters but have no metadata row become NotIndexedTopic. For
    // example, broker names {a, b, c} with rows for {a} give NotIndexedTopic b and c.
    missingTopics                 = keepMissingTopics(filters, filteredTopicName, dbResult.keySet.map(_.topic).toList).toList
    // Cleanup-policy, tag and label filters can only drop indexed topics. Not-indexed topics
    // bypass them, except that a tag filter removes them in keepMissingTopics.
    filteredResult                = filterResult(filters, result.toList)
    // With no direction given, the sort is ascending.
    descB                         = desc.getOrElse(false)
    list                          = sortFinalTopicList(descB, filteredResult, missingTopics, sort)
  } yield PageRequest(page, pageSize).paginate(list)

  /**
   * Matches names ending in the Kafka Streams suffixes, e.g. "app-store-changelog" or
   * "app-agg-repartition".
   */
  private def nameFromStream(topicName: TopicName): Boolean = {
    topicName.endsWith("-repartition") || topicName.endsWith("-changelog")
  }

  /**
   * Any leading underscore counts, e.g. "__consumer_offsets".
   */
  private def nameIsInternal(topicName: TopicName): Boolean = {
    topicName.startsWith("_")
  }

  /**
   * For every key except name, only indexed topics carry the sort field, so they are sorted alone
   * and addNonIndexed places the not-indexed ones. Sorting by name merges both kinds into one
   * list.
   */
  private def sortFinalTopicList(
    descB: Boolean,
    filteredResult: List[IndexedTopic],
    missingTopics: List[NotIndexedTopic],
    sort: TopicListSort
  ): List[TopicResponse] = {
    sort match {
      case TopicListSort.ByMessageCount      =>
        addNonIndexed(OrderingUtils.sortByDescCond(filteredResult.toList, descB)(_.recordCount), missingTopics, descB)
      case TopicListSort.ByTopicSizeByte     =>
        addNonIndexed(
          OrderingUtils.sortByDescCond(filteredResult.toList, descB)(topic => DiskUsage.unwrapAll(topic.topicSize)),
          missingTopics,
          descB
        )
      case TopicListSort.ByName              =>
        // Compares lower-cased names, so "Orders" and "orders" sort together whatever their case
        // or kind.
        OrderingUtils.sortByDescCond(filteredResult.toList ++ missingTopics.toList, descB) {
          case x: IndexedTopic   => x.name.toLowerCase()
          case x: NotIndexedTopic => x.name.toLowerCase()
        }
      case TopicListSort.ByNumPartition      =>
        addNonIndexed(OrderingUtils.sortByDescCond(filteredResult.toList, descB)(_.partitionCount), missingTopics, descB)
      case TopicListSort.ByCleanupPolicy     =>
        addNonIndexed(OrderingUtils.sortByDescCond(filteredResult.toList, descB)(_.cleanupPolicy.map(_.value)), missingTopics, descB)
      // Passes longOrderingWhereNoneOrMinusOneIsInfinity explicitly instead of the default
      // Option[Long] ordering for retention.
      case TopicListSort.ByRetentionTimes    =>
        addNonIndexed(
          OrderingUtils
            .sortByDescCond(filteredResult.toList, descB)(_.retentionInMs)(OrderingUtils.longOrderingWhereNoneOrMinusOneIsInfinity),
          missingTopics,
          descB
        )
      case TopicListSort.ByMinIsr            =>
        addNonIndexed(OrderingUtils.sortByDescCond(filteredResult.toList, descB)(_.minIsr), missingTopics, descB)
      case TopicListSort.ByReplicationFactor =>
        addNonIndexed(OrderingUtils.sortByDescCond(filteredResult.toList, descB)(_.replicationFactor), missingTopics, descB)
      case TopicListSort.ByLastActivityAt    =>
        addNonIndexed(OrderingUtils.sortByDescCond(filteredResult.toList, descB)(_.lastActivityAt), missingTopics, descB)
      case TopicListSort.ByProduceRate       =>
        addNonIndexed(OrderingUtils.sortByDescCond(filteredResult.toList, descB)(_.produceRate), missingTopics, descB)
    }
  }

  /**
   * Set difference of the filtered broker names minus the names found in metadata. Duplicate names
   * collapse, and the result is empty whenever any TagsFilter is present.
   */
  private def keepMissingTopics(
    filters: Set[TopicListFilter],
    filteredTopicNames: List[TopicName],
    dbResultTopicNames: List[TopicName]
  ) = {
    if (
      filters
        .exists(_.isInstanceOf[TagsFilter])
    ) { // If the user filter on TAG, it means that we only want indexed topics
      Set.empty[NotIndexedTopic]
    } else {
      (filteredTopicNames.toSet -- dbResultTopicNames).map(name => NotIndexedTopic(name))
    }
  }

  /**
   * Folds the filters with AND starting from true, so an empty filter set keeps every topic and
   * each filter must pass. A topic without a cleanup policy fails a CleanupPolicyFilter.
   */
  private def filterResult(filters: Set[TopicListFilter], result: List[IndexedTopic]) = {
    result
      .filter { topicResponse =>
        filters.foldLeft(true) { case (prec, filter) =>
          prec && {
            filter match {
              case CleanupPolicyFilter(oneOf)         =>
                topicResponse.cleanupPolicy.exists(cleanupPolicy => oneOf.contains(cleanupPolicy))
              // Every requested tag must be on the topic. Filter {a, b} keeps a topic tagged {a,
              // b, c} but drops one tagged {a}.
              case TagsFilter(atLeast)                => atLeast.subsetOf(topicResponse.tags.map(_.name))
              case TopicListFilter.TopicNameFilter(_) => true // already filtered on the list of all topic names
              case HideInternal                       => true // already filtered on the list of all topic names
              case HideStream                         => true // already filtered on the list of all topic names
              // The topic must have the label key, and its value must be one of the allowed
              // values. A missing key fails.
              case LabelsFilter(key, values)          => topicResponse.labels.get(key).exists(values.contains)
            }
          }
        }
      }
  }

  /**
   * Applies the name-only filters in sequence. Two TopicNameFilters therefore both have to match,
   * and filters that need metadata pass the list through unchanged.
   */
  private def filterTopicsName(
    filters: Set[TopicListFilter],
    topics: List[TopicName]
  ) = {
    filters
      .foldLeft(topics) { case (topics, filter) =>
        filter match {
          case TopicNameFilter(topicName)         =>
            // Case-insensitive substring match. "Orders" keeps "prod-orders-v2".
            topics.filter(_.toLowerCase.contains(topicName.toLowerCase))
          case CleanupPolicyFilter(_)             => topics
          case TagsFilter(_)                      => topics
          case HideInternal                       =>
            topics.filter(n => !nameIsInternal(n))
          case HideStream                         =>
            topics.filter(n => !nameFromStream(n))
          case LabelsFilter(_, _)                 => topics
        }
      }
  }

  /**
   * Not-indexed topics are ordered by their raw name, case-sensitive unlike ByName. They go before
   * the indexed ones when ascending and after them when descending, so they sit at the low end of
   * the list either way.
   */
  private def addNonIndexed(
    indexedTopics: List[IndexedTopic],
    missingTopics: List[NotIndexedTopic],
    descB: Boolean
  ): List[TopicResponse] = {
    val nonIndexedTopic = OrderingUtils.sortByDescCond(missingTopics.toList, descB)(_.name)
    if (descB) indexedTopics ++ nonIndexedTopic else nonIndexedTopic ++ indexedTopics
  }

  /**
   * Builds an IndexedTopic with the unsafe wrappers, so repository values that break those types
   * are not validated here. A config entry that is missing or does not parse as a number or known
   * cleanup policy becomes None.
   */
  private def toIndexedTopic(topicDb: MetadataRepository.Topic, extraData: TopicExtraInfo) = {
    IndexedTopic(
      name = TopicName.unsafe(topicDb.topic),
      replicationFactor = ReplicationFactor.unsafe(topicDb.replicationFactor),
      partitionCount = PartitionsCount.unsafe(topicDb.partitionCount),
      recordCount = LongNatural.unsafe(topicDb.messageCount),
      topicSize = DiskUsage.unsafeAll(topicDb.size.map(BigInt.long2bigInt)),
      cleanupPolicy = extraData.config.get(cleanupPolicyKey).flatMap(CleanupPolicy.withValueOpt),
      retentionBytes = extraData.config.get(retentionBytesKey).flatMap(_.toLongOption),
      retentionInMs = extraData.config.get(retentionMsKey).flatMap(_.toLongOption),
      minIsr = extraData.config.get(minIsrKey).flatMap(s => Natural.unsafeAll(s.toIntOption)),
      tags = extraData.tag.map(tag => TagInfo(tag.id, tag.name, tag.color)).toSet,
      labels = topicDb.labels,
      lastActivityAt = topicDb.lastActivityAt,
      produceRate = topicDb.produceRate
    )
  }

  /**
   * Raised by consumeOneRecord when no record matches. The detail text names the cluster, topic,
   * partition and offset asked for.
   */
  case class RecordNotFound(clusterSlug: ClusterSlug, topicName: TopicName, partitionId: PartitionId, offset: Offset)
    extends ConsoleError(
      ConsoleErrorKind.NotFound,
      s"Record not found",
      s"""The requested record does not exist.
                     | Cluster: ${clusterSlug}
                     | Topic: ${topicName}
                     | Partition: ${partitionId}
                     | Offset: ${offset}
                     |""".stripMargin
    )

  /**
   * Resolves the cluster, requires KafkaTopicsRead on the topic, then consumes at most one record
   * from the single partition, starting at the offset. Missing key or value formats default to
   * Automatic.
   */
  def consumeOneRecord(
    organizationId: OrganizationId,
    email: Email,
    clusterSlug: ClusterSlug,
    topicName: TopicName,
    partition: PartitionId,
    offset: Offset,
    keyFormat: Option[KeyFormat],
    valueFormat: Option[ValueFormat],
    valueJsonProjection: Option[String]
  ): ZIO[ConsumeService & KafkaClusterService & PlatformPermissionService, ErrorInfo, RecordDto] = {
    for {
      // Cluster lookup failures are converted to ErrorInfo through ErrorInfoEncoder's errorInfo
      // extension.
      cluster                  <- ErrorInfoEncoder.ZIOErrInfoOps(ZIO.serviceWithZIO[KafkaClusterService](_.get(clusterSlug, organizationId))).errorInfo
      // Permission failures die. Only the presence of KafkaTopicsRead in the resolved set decides
      // access.
      hasPermissionToReadTopic <- ZIO
                                    .serviceWithZIO[PlatformPermissionService](
                                      _.resolvePermissions(Realm.fromOrganizationId(organizationId), email, Topic(topicName, Some(cluster.id.toString)))
                                    )
                                    .orDie
                                    .map(_.contains(PlatformPermission.KafkaTopicsRead))
      // Fails with Forbidden only when the read permission is absent. Otherwise this step is a
      // no-op and consumption proceeds.
      _                        <- ZIO
                                    .fail(ErrorInfo.Forbidden(s"Can't read topic ${topicName}"))
                                    .unless(hasPermissionToReadTopic)
      record                   <- ZIO.serviceWithZIO[ConsumeService](consumeService =>
                                    ErrorInfoEncoder.ZIOErrInfoOps(
                                      consumeService.consumeTopic(
                                        clusterId = cluster.id,
                                        userIdentity = ApiCaller.User(email, organizationId),
                                        topic = topicName,
                                        partitions = NonEmptyList(partition),
                                        keyFormat = keyFormat.getOrElse(KeyFormat.Automatic),
                                        valueFormat = valueFormat.getOrElse(ValueFormat.Automatic),
                                        valueJsonProjection = valueJsonProjection,
                                        consumeFrom = ConsumeFrom.FromOffset(offset),
                                        limit = ConsumeLimit.Records(PosInt.one),
                                        maxNumberOfResults = Some(PosInt.one),
                                        filter = None,
                                        advancedConfiguration = None,
                                        limitRecordSize = false
                                      ).collect {
                                        // Keeps only data records at exactly the requested
                                        // partition and offset. If the stream yields anything
                                        // else, such as a record at a later offset, runHead finds
                                        // nothing and the effect fails with RecordNotFound.
                                        case record: ConsumeData.Record if record.partition == partition && record.offset == offset =>
                                          RecordDto.fromRecord(record)
                                      }.runHead
                                        .someOrFail(RecordNotFound(clusterSlug, topicName, partition, offset))
                                    ).errorInfo
                                  )
    } yield record
  }

  /**
   * The cluster is looked up under OrganizationId.defaultOrg, not a caller-supplied organization.
   * Only Consumer views for this user, cluster and topic are returned.
   */
  def listConsumerViews(
    userEmail: Email,
    clusterSlug: ClusterSlug,
    topicName: TopicName
  ): ZIO[KafkaClusterService & ViewService, ErrorInfo, List[ViewDto]] = for {
    cluster <-
      ErrorInfoEncoder.ZIOErrInfoOps(
        ZIO.serviceWithZIO[KafkaClusterService](_.get(clusterSlug, organization.OrganizationId.defaultOrg))
      ).errorInfo
    views   <-
      ErrorInfoEncoder.ZIOErrInfoOps(ZIO.serviceWithZIO[ViewService](_.list(userEmail, cluster.id, topicName, ViewKind.Consumer))).errorInfo
  } yield views.map(ViewDto.fromCore)

  /**
   * Resolves the cluster under the default organization, then creates the view with its kind fixed
   * to Consumer.
   */
  def createConsumerView(
    userEmail: Email,
    clusterSlug: ClusterSlug,
    topicName: TopicName,
    name: ViewName,
    parameters: JsonObject,
    shared: Boolean,
    description: String
  ): ZIO[KafkaClusterService & ViewService, ErrorInfo, ViewDto] = for {
    cluster <-
      ErrorInfoEncoder.ZIOErrInfoOps(
        ZIO.serviceWithZIO[KafkaClusterService](_.get(clusterSlug, organization.OrganizationId.defaultOrg))
      ).errorInfo
    v       <-
      ErrorInfoEncoder.ZIOErrInfoOps(
        ZIO.serviceWithZIO[ViewService](
          _.create(
            userEmail = userEmail,
            clusterId = cluster.id,
            topicName = topicName,
            name = name,
            kind = ViewKind.Consumer,
            parameters = parameters,
            shared = shared,
            description = description
          )
        )
      ).errorInfo
  } yield ViewDto.fromCore(v)

  /**
   * Addressed by view id alone, with no cluster lookup. The user email goes to ViewService
   * alongside the new fields.
   */
  def updateConsumerView(
    userEmail: Email,
    viewId: ViewId,
    name: ViewName,
    parameters: JsonObject,
    shared: Boolean,
    description: String
  ): ZIO[ViewService, ErrorInfo, ViewDto] = for {
    v <-
      ErrorInfoEncoder.ZIOErrInfoOps(ZIO.serviceWithZIO[ViewService](_.update(viewId, userEmail, name, parameters, shared, description))).errorInfo
  } yield ViewDto.fromCore(v)

  /**
   * ViewService's delete result is discarded with unit. Its errors are mapped to ErrorInfo.
   */
  def deleteConsumerView(
    userEmail: Email,
    viewId: ViewId
  ): ZIO[ViewService, ErrorInfo, Unit] =
    ErrorInfoEncoder.ZIOErrInfoOps(ZIO.serviceWithZIO[ViewService](_.delete(viewId, userEmail))).errorInfo.unit

}
