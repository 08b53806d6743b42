/*
 * Carries one view kind as a GraphQL argument, with Caliban schema and argument decoding derived.
 */
package io.alrelin.devtools.api.gql.topics

import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.devtools.api.common.types.view.ViewKind

final case class TopicViewArgs(kind: ViewKind) derives Schema.SemiAuto, ArgBuilder
