/*
 * Identifies the resource an audit event is about, with one case class per kind. Every kind is
 * scoped by cluster id except Tag. PostgresAuditLogService stores these ids in their toString
 * form.
 */
package io.alrelin.auditlog.domain

import io.alrelin.core.domain.cluster.KafkaConnectValues.KafkaConnectId
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.devtools.api.common.types.cluster.{ConsumerGroupName, TopicName}
import io.alrelin.devtools.api.common.types.kafkaconnect.ConnectorName
import io.alrelin.devtools.api.common.types.tag.TagName

/**
 * Because the trait is sealed, every resource id is one of the case classes below.
 */
sealed trait ResourceId

object ResourceId {
  object Devtools {
    final case class Topic(clusterId: ClusterId, topicName: TopicName) extends ResourceId
    /** A registry subject or a Glue schema name. */
    final case class Subject(clusterId: ClusterId, subject: String)                extends ResourceId
    final case class SchemaRegistry(clusterId: ClusterId)                          extends ResourceId
    final case class ConsumerGroup(clusterId: ClusterId, name: ConsumerGroupName)  extends ResourceId
    /**
     * A connector is located by three values: its cluster, its Kafka Connect id and its name.
     */
    final case class Connector(clusterId: ClusterId, kafkaConnectId: KafkaConnectId, name: ConnectorName) extends ResourceId
    final case class Tag(name: TagName)                                            extends ResourceId
  }
}
