/*
 * Exercises the ACL model conversions. One helper-built binding travels to the zio-kafka and Java
 * admin forms and back, and principals are parsed from their Type:name string. Filter-only values
 * are refused as bindings but accepted as filters, and counts are taken over a set of bindings.
 */
package io.alrelin.devtools.api.core.model.acl

import io.alrelin.devtools.api.core.model.acl.AclOperation.AclOperationForAccessControlEntry.{Read, Write}
import io.alrelin.devtools.api.core.model.acl.AclPermissionType.AclPermissionTypeForAccessControlEntry.Allow
import io.alrelin.devtools.api.core.model.acl.PatternType.PatternTypeForResourcePattern.Literal
import io.alrelin.devtools.api.core.model.acl.ResourceType.ResourceTypeForResourcePattern.{Group, Topic}
import zio.test.*
import zio.test.junit.JUnitRunnableSpec

class AclBindingSpec extends JUnitRunnableSpec {
  /**
   * Builds a literal, allow, any-host binding for a user principal. Only the user, resource type,
   * name and operation vary, and the operation defaults to Read.
   */
  private def binding(user: String, rt: ResourceType.ResourceTypeForResourcePattern, name: String, op: AclOperation.AclOperationForAccessControlEntry = Read) =
    AclBinding(
      ResourcePattern(rt, ResourceName.wrap(name), Literal),
      AccessControlEntry(AclPrincipal(AclPrincipalType.user, AclPrincipalName(user)), AclHost.wildcard, op, Allow)
    )
  private val b = binding("alice", Topic, "orders")

  def spec = suite("ACL conversions")(
    test("a binding survives the trip to Kafka's Java form and back") {
      assertTrue(AclBinding.fromJava(b.toKafka.asJava).toOption.contains(b))
    },
    test("principals parse as Type:name, splitting at the first ':' only") {
      assertTrue(
        AclPrincipal.fromJavaString("User:CN=a:b").toOption.map(_.name).contains(AclPrincipalName("CN=a:b")),
        AclPrincipal.fromJavaString("alice").isFailure
      )
    },
    test("filter-only values do not convert to a binding, but do to a filter") {
      // Any is an operation that only a filter may carry, so fromKafka must fail on a binding that
      // holds it.
      val anyOp = zio.kafka.admin.acl.AclBinding(b.toKafka.pattern, b.toKafka.entry.copy(operation = zio.kafka.admin.acl.AclOperation.Any))
      assertTrue(
        AclBinding.fromKafka(anyOp).isFailure,
        AclBindingFilter.fromJava(b.toFilter.toKafka).contains(b.toFilter)
      )
    },
    test("the filter of a binding matches it in Kafka and not another binding") {
      val f = b.toFilter.toKafka.asJava
      assertTrue(f.matches(b.toKafka.asJava), !f.matches(binding("bob", Topic, "orders").toKafka.asJava))
    },
    test("counts collapse duplicates and skip wildcards") {
      // The four bindings are all distinct, so aclCount is 4. userCount is 2 from the two named
      // users, with the "*" principal skipped. topicCount is 1 because the one named topic is
      // counted once and the "*" topic is skipped. consumerGroupCount is 1 from "g".
      val c = AclCount.fromAclBindings(Set(b, binding("alice", Topic, "orders", Write), binding("*", Group, "g"), binding("bob", Topic, "*")))
      assertTrue(c.aclCount == 4, c.userCount == 2, c.topicCount == 1, c.consumerGroupCount == 1)
    }
  )
}
