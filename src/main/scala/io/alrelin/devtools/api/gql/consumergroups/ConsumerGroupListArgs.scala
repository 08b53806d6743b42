/*
 * Bundles paging, an optional filter string and a sort order into one GraphQL argument type, with
 * Caliban deriving its schema and argument decoder.
 */
package io.alrelin.devtools.api.gql.consumergroups

import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.common.utils.PageRequest
import io.alrelin.devtools.api.common.SortOrder
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.{*, given}

/**
 * When a query omits the filter argument, it decodes as None.
 */
final case class ConsumerGroupListArgs(
    pageRequest: PageRequest,
    filter: Option[String],
    sortOrder: SortOrder,
) derives Schema.SemiAuto, ArgBuilder
