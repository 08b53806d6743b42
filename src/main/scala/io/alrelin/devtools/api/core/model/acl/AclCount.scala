/*
 * Summarizes a set of ACL bindings into four non-negative counts and exposes that summary as a
 * GraphQL type through a derived Caliban schema.
 */
package io.alrelin.devtools.api.core.model.acl

import caliban.schema.Schema.auto._
import caliban.schema.Schema
import io.alrelin.devtools.api.common.types.primitives.Natural
import io.alrelin.devtools.api.core.model.acl.ResourceType.ResourceTypeForResourcePattern
import io.alrelin.devtools.api.core.model.acl.ResourceType.ResourceTypeForResourcePattern.Topic

final case class AclCount(
    aclCount: Natural,
    userCount: Natural,
    topicCount: Natural,
    consumerGroupCount: Natural
)

object AclCount {

  // Counts distinct principals, topics and groups, ignoring wildcard entries
  def fromAclBindings(aclBindings: Set[AclBinding]): AclCount =
    // Distinctness comes from mapping over a Set, which merges equal names, while aclCount counts
    // every binding; for example, two bindings on topic "orders" plus one on the wildcard topic
    // give aclCount 3 and topicCount 1, and an empty set gives all zeros.
    AclCount(
      aclCount = Natural.unsafe(aclBindings.size),
      userCount = Natural.unsafe(
        aclBindings
          .filter(_.entry.principal.name != AclPrincipalName.wildcard)
          .map(_.entry.principal.name)
          .size
      ),
      topicCount = Natural.unsafe(
        aclBindings
          .filter(aclBinding =>
            aclBinding.pattern.resourceType == Topic && aclBinding.pattern.name != ResourceName.wildcard
          )
          .map(_.pattern.name)
          .size
      ),
      consumerGroupCount = Natural.unsafe(
        aclBindings
          .filter(aclBinding =>
            aclBinding.pattern.resourceType == ResourceTypeForResourcePattern.Group && aclBinding.pattern.name != ResourceName.wildcard
          )
          .map(_.pattern.name)
          .size
      )
    )

  /**
   * The schema is derived automatically from the case class fields, so renaming a field also
   * renames it in the GraphQL type.
   */
  implicit lazy val schema: Schema[Any, AclCount] = Schema.gen[Any, AclCount]
}
