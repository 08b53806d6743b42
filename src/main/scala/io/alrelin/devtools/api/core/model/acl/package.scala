/*
 * Wraps plain Strings for ACL hosts, principal names and types, and resource names as zio-prelude
 * subtypes, with wildcard and other constants. Three of them override the assertion to limit their
 * values; AclPrincipalName keeps whatever ExtendedSub supplies.
 */
package io.alrelin.devtools.api.core.model

import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.Subtype

package object acl:
  object AclHost extends Subtype[String] with ExtendedSub[String]:
    override inline def assertion =
      // An empty host is rejected, so the "*" wildcard below passes.
      zio.prelude.Assertion.notEqualTo("")

    val wildcard = AclHost("*")
  type AclHost = AclHost.Type

  object AclPrincipalName extends Subtype[String] with ExtendedSub[String]:
    val wildcard = AclPrincipalName("*")
  type AclPrincipalName = AclPrincipalName.Type

  object ResourceName extends Subtype[String] with ExtendedSub[String]:
    /**
     * An empty resource name is rejected, which both "*" and "kafka-cluster" pass.
     */
    override inline def assertion =
      zio.prelude.Assertion.notEqualTo("")

    val wildcard = ResourceName("*")

    val kafkaCluster = ResourceName("kafka-cluster")
  type ResourceName = ResourceName.Type

  object AclPrincipalType extends Subtype[String] with ExtendedSub[String]:
    override inline def assertion =
      // Rejects any value containing a colon, so "User" and "Group" pass while "User:x" would
      // fail.
      !zio.prelude.Assertion.contains(":")

    val user = AclPrincipalType("User")
    val group = AclPrincipalType("Group")
  type AclPrincipalType = AclPrincipalType.Type
end acl
