package io.alrelin.devtools.api.core.queries

import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.core
import io.alrelin.devtools.api.core.model.Tag
import io.alrelin.devtools.api.core.service.ClusterService
import zio.prelude.{NonEmptyMap, NonEmptySet}
import zio.query.{DataSource, Request, ZQuery}
import zio.{NonEmptyChunk, ZIO}

/** In this object we keep all ZQueries related to cluster */
object ClusterQueries {

  object Queries {

    final case class ListTopicsTags(
        organizationId: OrganizationId,
        userEmail: Email,
        clusterId: ClusterId,
        topicNames: NonEmptySet[TopicName]
    ) extends Request[Throwable, Map[TopicName, Vector[core.model.Tag]]]

    final case class ListTopicTags(
        organizationId: OrganizationId,
        userEmail: Email,
        clusterId: ClusterId,
        topicName: TopicName
    ) extends Request[Throwable, Vector[Tag]]

  }

  object Datasources {

    /** Fetch ALL the topics tags.
      *
      * Note that this is not optimized at all and will perform poorly if we have
      * to fetch a lot of topics.
      * Better go for the individual [[topicTags]] datasource
      */
    val topicsTags: DataSource[ClusterService, Queries.ListTopicsTags] =
      DataSource.fromFunctionZIO("topic-tags") { request =>
        ZIO.serviceWithZIO[ClusterService](
          _.allTopicsTags(request.organizationId, request.userEmail, request.clusterId, request.topicNames)
        )
      }

    /** Fetch topics tags in batch
      *
      * Use this for better perfs
      */
    val topicTags: DataSource[ClusterService, Queries.ListTopicTags] =
      DataSource.fromFunctionBatchedZIO("topic-tag") { requests =>
        // The topic name is left out of the key so that requests differing only by topic share one
        // call.
        type Key = (OrganizationId, Email, ClusterId)

        def requestToKey(req: Queries.ListTopicTags): Key = (req.organizationId, req.userEmail, req.clusterId)

        val groupedRequests: Map[Key, NonEmptyChunk[Queries.ListTopicTags]] =
          // An empty batch gives no group and so no service call.
          NonEmptyChunk
            .fromChunk(requests)
            .map(reqs => NonEmptyMap.groupByFromNonEmptyChunk(reqs)(requestToKey))
            .map(_.toMap)
            .getOrElse(Map.empty)

        // One service call per (organization, user, cluster) group, run in parallel. Duplicate
        // topic names collapse into the set. Example: requests for topics x and y on cluster A and
        // z on cluster B make two calls, {x, y} and {z}.
        val groupedTags = ZIO.foreachPar(groupedRequests) { case (key, reqs) =>
          ZIO
            .serviceWithZIO[ClusterService](
              _.allTopicsTags(key._1, key._2, key._3, NonEmptySet.fromNonEmptyChunk(reqs.map(_.topicName)))
            )
            .map(key -> _)
        }

        // missing keys or topics yield an empty tag list
        ZIO.foreach(requests.map(req => requestToKey(req) -> req)) { case (key, req) =>
          // Yields exactly one result per request, in the order of the requests, since the batched
          // datasource pairs outputs with requests by position.
          groupedTags.map(_.get(key).flatMap(_.get(req.topicName)).getOrElse(Vector.empty))
        }
      }

  }

  def allTopicsTags(
      organizationId: OrganizationId,
      userEmail: Email,
      clusterId: ClusterId,
      topicNames: NonEmptySet[TopicName]
  ): ZQuery[ClusterService, Throwable, Map[TopicName, Vector[core.model.Tag]]] =
    ZQuery.fromRequest(Queries.ListTopicsTags(organizationId, userEmail, clusterId, topicNames))(Datasources.topicsTags)

  /** This method is the one to use to avoid N+1 queries.
    */
  def topicsTags(
      organizationId: OrganizationId,
      userEmail: Email,
      clusterId: ClusterId,
      topicName: TopicName
  ): ZQuery[ClusterService, Throwable, Vector[core.model.Tag]] =
    // Requests made in the same query round are merged by the batched datasource.
    ZQuery.fromRequest(Queries.ListTopicTags(organizationId, userEmail, clusterId, topicName))(Datasources.topicTags)

}
