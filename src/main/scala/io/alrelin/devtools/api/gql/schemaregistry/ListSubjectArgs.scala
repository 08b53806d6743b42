/*
 * Arguments for paging through a cluster's subjects.
 */
package io.alrelin.devtools.api.gql.schemaregistry

import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.common.utils.PageRequest
import io.alrelin.core.domain.clusters.values.ClusterId
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.given

/**
 * contains is optional. PageRequest and ClusterId rely on the imported CommonCalibanSchema givens.
 */
final case class ListSubjectArgs(clusterId: ClusterId, pageRequest: PageRequest, contains: Option[String])
    derives Schema.Auto,
      ArgBuilder.GenAuto
