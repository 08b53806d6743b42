/*
 * Builds a small GraphQL topic view from core data: a combined id, the topic name, and a deferred
 * tag query.
 */
package io.alrelin.devtools.api.gql.topics

import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.devtools.api.core.model
import io.alrelin.devtools.api.gql.tags.TagDto
import io.alrelin.devtools.api.gql.ApiSchema
import io.alrelin.devtools.api.gql.ErrorInfo.ZQueryErrInfoOpts
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.devtools.api.core.service.ClusterService
import zio.query.ZQuery

object MinimalTopicDto extends ApiSchema[ClusterService]:
  given SchemaR[MinimalTopicDto] = gen

  /**
   * The tag query is not run here; it is mapped so each core tag becomes a TagDto, then passed
   * through errorInfo.
   */
  def fromCore(clusterId: ClusterId, topicName: TopicName, tags: ZQuery[ClusterService, Throwable, Vector[model.Tag]]) =
    MinimalTopicDto(
      TopicDto._id(clusterId, topicName),
      topicName,
      tags.map(_.map(TagDto.fromCore)).errorInfo
    )

/**
 * The id comes from TopicDto._id, so both topic views share one id form.
 */
final case class MinimalTopicDto(
    _id: String, // cluster id + topic name
    name: TopicName,
    tags: ZQuery[ClusterService, Throwable, Vector[TagDto]]
)
