/*
 * Serves documentation through a GraphQL root query: a Queries value wraps a Documentation record,
 * and its two fields return maps describing topic config keys and config sources.
 */
package io.alrelin.devtools.api.gql

import caliban.RootResolver
import io.alrelin.devtools.api.common.types.cluster.TopicConfigKey
import io.alrelin.devtools.api.core.model.{SourceConfig, TopicConfigs}
import io.alrelin.devtools.api.{Server, Utils}
import zio.ZIO

/**
 * Graphql resolver returning documentation about topic configs
 */
object DocumentationResolver {

  final case class Documentation(
      topicConfigsDoc: Server.SecureTask[Map[TopicConfigKey, String]],
      topicConfigSourcesDoc: Server.SecureTask[Map[SourceConfig, String]]
  )
  object Documentation extends SecureSchema[Any] {
    implicit lazy val schema: SchemaR[Documentation] = gen
  }

  final case class Queries(
      documentation: Documentation
  )
  object Queries extends SecureSchema[Documentation.Env] {
    implicit lazy val schema: SchemaR[Queries] = gen
  }

  private val queries = Queries(
    documentation = Documentation(
      topicConfigsDoc = Utils.SecureTask { _ => ZIO.succeed(TopicConfigs.availableKeysAndDoc) },
      topicConfigSourcesDoc = Utils.SecureTask { _ => ZIO.succeed(SourceConfig.documentation) }
    )
  )

  /**
   * Built once from the queries value; DocumentationGraphQL passes this resolver to graphQL.
   */
  val resolver = RootResolver(queries)
}
