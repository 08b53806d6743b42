/*
 * Tests masking of JSON text by field rules. Plain keys match at any depth, including inside
 * arrays, and dotted paths match one field. ShowLast and ShowFirst keep characters at the ends,
 * and non-JSON input comes back unchanged.
 */
package io.alrelin.datamasking.core

import io.alrelin.devtools.api.common.types.datamasking.PolicyName
import io.circe.parser.parse
import zio.test.*
import zio.test.junit.JUnitRunnableSpec

class MaskingSpec extends JUnitRunnableSpec {
  private def rules(rule: Rule, fields: String*) =
    // Builds one rule under policy p that covers the given field names.
    RulesWithPolicyName(List(RuleWithPolicyName(PolicyName("p"), rule, fields.map(FieldName.wrap).toSet)))
  private val value = """{"email":"a@b.io","card":{"number":"1234567812345678","cvv":123},"items":[{"email":"c@d.io"}],"name":"Al"}"""

  def spec = suite("data masking")(
    test("a field named by key is masked at any depth, in arrays too, and nothing else changes") {
      val masked = parse(rules(Rule.MaskAll, "email").mask(value)).toOption.get
      assertTrue(
        masked.hcursor.get[String]("email").contains("******"),
        masked.hcursor.downField("items").downArray.get[String]("email").contains("******"),
        masked.hcursor.get[String]("name").contains("Al")
      )
    },
    test("a dotted path masks only that field; ShowLast and ShowFirst keep their ends, numbers masked as text") {
      // 16 digits with the last 4 shown leave 12 asterisks before 5678.
      val masked = parse(rules(Rule.ShowLast(4), "card.number").mask(value)).toOption.get
      // cvv is the number 123 and comes back as the string 1**.
      val first  = parse(rules(Rule.ShowFirst(1), "cvv").mask(value)).toOption.get
      assertTrue(
        masked.hcursor.downField("card").get[String]("number").contains("************5678"),
        masked.hcursor.get[String]("email").contains("a@b.io"),
        first.hcursor.downField("card").get[String]("cvv").contains("1**")
      )
    },
    test("text that is not JSON is left as it is") {
      assertTrue(rules(Rule.MaskAll, "email").mask("email=a@b.io") == "email=a@b.io")
    }
  )
}
