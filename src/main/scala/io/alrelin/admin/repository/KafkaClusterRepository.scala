package io.alrelin.admin.repository

import io.alrelin.core.domain.cluster.KafkaCluster
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization.OrganizationId
import zio.Task

/** The clusters as stored, with their schema registry, Kafka Connects and ksqlDBs. */
trait KafkaClusterRepository {
  def find(id: ClusterId): Task[Option[KafkaCluster]]

  def findByOrganizationId(organizationId: OrganizationId): Task[List[KafkaCluster]]
}
