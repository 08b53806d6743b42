package io.alrelin.datamasking.service

import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.core.domain.organization.OrganizationId
import io.alrelin.core.domain.values.Email
import io.alrelin.datamasking.core.RulesWithPolicyName
import io.alrelin.devtools.api.common.types.cluster.TopicNamePattern
import zio.IO

/** The data masking policies of an organisation. */
trait PolicyService {
  /** The masking that applies to the user (or to anyone, when None) reading the topic on the cluster. */
  def getRules(org: OrganizationId, cluster: ClusterId, topic: TopicNamePattern, email: Option[Email]): IO[Throwable, RulesWithPolicyName]
}
