package io.alrelin.datamasking.core

import io.alrelin.devtools.api.common.types.datamasking.PolicyName
import io.circe.{Json, parser}

/** A masking rule, the fields it hides and the policy it comes from. */
final case class RuleWithPolicyName(policyName: PolicyName, rule: Rule, fields: Set[FieldName])

/**
 * The masking that applies to one consumer on one topic. A field is named by its key, matched at any depth,
 * or by its dotted path from the root (`customer.card.number`); its whole content is masked as text.
 */
final case class RulesWithPolicyName(rules: List[RuleWithPolicyName]) {
  def isEmpty: Boolean = rules.isEmpty

  /** Masks a deserialized key or value; text that is not JSON is left as it is. */
  def mask(text: String): String =
    if (isEmpty) text
    else parser.parse(text).fold(_ => text, json => maskJson(json, Nil).noSpaces)

  private def ruleFor(path: List[String]): Option[Rule] = {
    val dotted = path.reverse.mkString(".")
    rules.find(r => r.fields.exists(f => f == path.head || f == dotted)).map(_.rule)
  }

  // path is reversed: the innermost key first.
  private def maskJson(json: Json, path: List[String]): Json =
    json.arrayOrObject(
      json,
      array => Json.fromValues(array.map(maskJson(_, path))),
      obj =>
        Json.fromFields(obj.toIterable.map { case (key, value) =>
          val fieldPath = key :: path
          key -> ruleFor(fieldPath).fold(maskJson(value, fieldPath))(rule => maskValue(rule, value))
        })
    )

  private def maskValue(rule: Rule, value: Json): Json =
    if (value.isNull) value
    else Json.fromString(rule.mask(value.asString.getOrElse(value.noSpaces)))
}

object RulesWithPolicyName {
  val empty: RulesWithPolicyName = RulesWithPolicyName(Nil)
}
