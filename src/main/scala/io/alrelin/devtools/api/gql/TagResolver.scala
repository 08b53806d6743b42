/*
 * Wires the tag queries and mutations to TagService. Each field runs as a secure request that
 * receives the caller and the service. Results are converted to TagDto, and error info is
 * attached. The two root values are combined into the resolver that TagGraphQL turns into the API.
 */
package io.alrelin.devtools.api.gql

import caliban.RootResolver
import caliban.schema.{ArgBuilder, Schema}
import io.alrelin.devtools.api.Server
import io.alrelin.devtools.api.common.LanguageExtensions.mapC
import io.alrelin.devtools.api.common.types.CommonCalibanSchema.{memeidUUIDBuildArg, memeidUUIDSchema}
import io.alrelin.devtools.api.Utils.SecureRequest
import io.alrelin.devtools.api.common.types.tag.TagId
import io.alrelin.devtools.api.core.service.TagService
import io.alrelin.devtools.api.gql.ErrorInfo.ZIOErrInfoOpts
import io.alrelin.devtools.api.gql.tags.{TagDto, TagMutations}

object TagResolver {

  final case class TagIdArgs(tagId: TagId)
  object TagIdArgs {
    /**
     * Lazy implicits let Caliban derive the schema and argument parser for the single tagId
     * argument.
     */
    implicit lazy val schema: Schema[Any, TagIdArgs] = Schema.gen[Any, TagIdArgs]
    implicit lazy val argBuilder: ArgBuilder[TagIdArgs] = ArgBuilder.gen[TagIdArgs]
  }

  final case class Queries(
    tags: Server.SecureRequest[TagService, List[TagDto]],
    tag: TagIdArgs => Server.SecureRequest[TagService, Option[TagDto]]
  )

  final case class Mutations(tag: TagMutations)

  private val queries = Queries(
    tags = SecureRequest.serviceWith[TagService](user => service => service.list(user.organizationId).mapC(TagDto.fromCore).errorInfo),
    tag = args => SecureRequest.serviceWith[TagService](user => service => service.byId(args.tagId, user.organizationId).mapC(TagDto.fromCore).errorInfo)
  )

  private val mutations = Mutations(
    TagMutations(
      create = args => SecureRequest.serviceWith[TagService](user => service => service.create(user, args.name, args.color).map(TagDto.fromCore).errorInfo),
      update = args => SecureRequest.serviceWith[TagService](user => service => service.update(args.id, user, args.name, args.color).mapC(TagDto.fromCore).errorInfo),
      delete = id => SecureRequest.serviceWith[TagService](user => service => service.delete(id, user).errorInfo)
    )
  )

  val resolver = RootResolver(queries, mutations)
}
