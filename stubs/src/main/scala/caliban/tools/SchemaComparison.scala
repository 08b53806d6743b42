// Stand-in for caliban-tools' SchemaComparison: the changes between two schema Documents, each flagged breaking or not.
package caliban.tools

import caliban.parsing.adt.{Document, Type}
import caliban.parsing.adt.Definition.TypeSystemDefinition.DirectiveDefinition
import caliban.parsing.adt.Definition.TypeSystemDefinition.TypeDefinition
import caliban.parsing.adt.Definition.TypeSystemDefinition.TypeDefinition.*
import zio.Task

/**
 * Compares two loaded GraphQL schema documents and reports each difference as one change with a
 * target, a description and a breaking flag. Removals, kind changes and lost roots or
 * repeatability break. Among additions, only required inputs without a default break. Type changes
 * break unless outputs only tighten or inputs only loosen. In caliban-tools SchemaComparisonChange
 * is a sealed trait with one case class per kind of change; this stub instead uses a single case
 * class with free-text descriptions.
 */
final case class SchemaComparisonChange(target: String, description: String, breaking: Boolean) {
  override def toString: String = s"$target: $description${if (breaking) " (breaking)" else ""}"
}

object SchemaComparison {

  def compare(left: SchemaLoader, right: SchemaLoader): Task[List[SchemaComparisonChange]] =
    left.load.zipWith(right.load)(compareDocuments)

  private def change(target: String, description: String, breaking: Boolean) = List(SchemaComparisonChange(target, description, breaking))

  // Changes of a named collection: removed ones break, added ones break only when `addedBreaks` says so.
  private def byName[A](target: String, kind: String, left: List[A], right: List[A])(name: A => String)(
      addedBreaks: A => Boolean,
      both: (A, A) => List[SchemaComparisonChange]
  ): List[SchemaComparisonChange] = {
    val l = left.map(a => name(a) -> a).toMap
    val r = right.map(a => name(a) -> a).toMap
    left.filterNot(a => r.contains(name(a))).flatMap(a => change(s"$target${name(a)}", s"$kind removed", breaking = true)) ++
      right.filterNot(a => l.contains(name(a))).flatMap(a => change(s"$target${name(a)}", s"$kind added", addedBreaks(a))) ++
      left.flatMap(a => r.get(name(a)).toList.flatMap(both(a, _)))
  }

  private def compareDocuments(left: Document, right: Document): List[SchemaComparisonChange] =
    compareRoots(left, right) ++
      byName("directive @", "directive", left.directiveDefinitions, right.directiveDefinitions)(_.name)(_ => false, compareDirectives) ++
      byName("", "type", userTypes(left), userTypes(right))(_.name)(_ => false, compareTypes)

  // The built-in scalars are left out: a rendered SDL file omits them.
  private val builtInScalars = Set("String", "Int", "Float", "Boolean", "ID")
  private def userTypes(d: Document): List[TypeDefinition] =
    d.typeDefinitions.filterNot(t => t.isInstanceOf[ScalarTypeDefinition] && builtInScalars(t.name))

  private def compareRoots(left: Document, right: Document): List[SchemaComparisonChange] = {
    def roots(d: Document) = d.schemaDefinition.toList.flatMap(s => List("query" -> s.query, "mutation" -> s.mutation, "subscription" -> s.subscription))
    val r = roots(right).toMap
    roots(left).flatMap { case (operation, before) =>
      val after = r.getOrElse(operation, None)
      if (before == after) Nil
      else change("schema", s"$operation root type changed from ${before.getOrElse("none")} to ${after.getOrElse("none")}", before.isDefined)
    }
  }

  private def kind(t: TypeDefinition): String = t match {
    case _: ObjectTypeDefinition      => "object"
    case _: InterfaceTypeDefinition   => "interface"
    case _: InputObjectTypeDefinition => "input object"
    case _: EnumTypeDefinition        => "enum"
    case _: UnionTypeDefinition       => "union"
    case _: ScalarTypeDefinition      => "scalar"
  }

  private def compareTypes(left: TypeDefinition, right: TypeDefinition): List[SchemaComparisonChange] = {
    val name = left.name
    (left, right) match {
      case (l: ObjectTypeDefinition, r: ObjectTypeDefinition) =>
        compareImplements(name, l.implements.map(_.name), r.implements.map(_.name)) ++ compareFields(name, l.fields, r.fields)
      case (l: InterfaceTypeDefinition, r: InterfaceTypeDefinition) =>
        compareImplements(name, l.implements.map(_.name), r.implements.map(_.name)) ++ compareFields(name, l.fields, r.fields)
      case (l: InputObjectTypeDefinition, r: InputObjectTypeDefinition) =>
        compareInputs(s"$name.", "input field", l.fields, r.fields)
      case (l: EnumTypeDefinition, r: EnumTypeDefinition) =>
        byName(s"$name.", "enum value", l.enumValuesDefinition, r.enumValuesDefinition)(_.enumValue)(
          _ => false,
          (a, b) => compareDeprecation(s"$name.${a.enumValue}", a.isDeprecated, b.isDeprecated)
        )
      case (l: UnionTypeDefinition, r: UnionTypeDefinition) =>
        byName(s"$name.", "union member", l.memberTypes, r.memberTypes)(identity)(_ => false, (_, _) => Nil)
      case (_: ScalarTypeDefinition, _: ScalarTypeDefinition) => Nil
      case _ => change(name, s"kind changed from ${kind(left)} to ${kind(right)}", breaking = true)
    }
  }

  private def compareImplements(name: String, left: List[String], right: List[String]): List[SchemaComparisonChange] =
    byName(s"$name implements ", "interface", left, right)(identity)(_ => false, (_, _) => Nil)

  private def compareFields(name: String, left: List[FieldDefinition], right: List[FieldDefinition]): List[SchemaComparisonChange] =
    byName(s"$name.", "field", left, right)(_.name)(
      _ => false,
      (l, r) => {
        val target = s"$name.${l.name}"
        val typeChange =
          if (l.ofType == r.ofType) Nil
          else change(target, s"type changed from ${l.ofType} to ${r.ofType}", !safeOutput(l.ofType, r.ofType))
        typeChange ++ compareInputs(s"$target.", "argument", l.args, r.args) ++ compareDeprecation(target, l.isDeprecated, r.isDeprecated)
      }
    )

  // Arguments and input fields: a new one breaks when it is required without a default.
  private def compareInputs(prefix: String, kind: String, left: List[InputValueDefinition], right: List[InputValueDefinition]): List[SchemaComparisonChange] =
    byName(prefix, kind, left, right)(_.name)(
      a => a.ofType.nonNull && a.defaultValue.isEmpty,
      (l, r) => {
        val target = prefix + l.name
        val typeChange =
          if (l.ofType == r.ofType) Nil
          else change(target, s"type changed from ${l.ofType} to ${r.ofType}", !safeInput(l.ofType, r.ofType))
        val defaultChange =
          if (l.defaultValue == r.defaultValue) Nil
          else
            change(
              target,
              s"default value changed from ${l.defaultValue.fold("none")(_.toInputString)} to ${r.defaultValue.fold("none")(_.toInputString)}",
              breaking = false
            )
        typeChange ++ defaultChange
      }
    )

  private def compareDirectives(left: DirectiveDefinition, right: DirectiveDefinition): List[SchemaComparisonChange] = {
    val target = s"directive @${left.name}"
    compareInputs(s"$target.", "argument", left.args, right.args) ++
      byName(s"$target on ", "location", left.locations.toList, right.locations.toList)(_.toString)(_ => false, (_, _) => Nil) ++
      (if (left.isRepeatable && !right.isRepeatable) change(target, "no longer repeatable", breaking = true) else Nil)
  }

  private def compareDeprecation(target: String, before: Boolean, after: Boolean): List[SchemaComparisonChange] =
    if (before == after) Nil else change(target, if (after) "deprecated" else "no longer deprecated", breaking = false)

  // Output positions may only become stricter (nullable -> non-null).
  private def safeOutput(before: Type, after: Type): Boolean = (before, after) match {
    case (Type.NamedType(a, n1), Type.NamedType(b, n2)) => a == b && (n2 || !n1)
    case (Type.ListType(a, n1), Type.ListType(b, n2))   => (n2 || !n1) && safeOutput(a, b)
    case _                                              => false
  }

  // Input positions may only become looser (non-null -> nullable).
  private def safeInput(before: Type, after: Type): Boolean = (before, after) match {
    case (Type.NamedType(a, n1), Type.NamedType(b, n2)) => a == b && (n1 || !n2)
    case (Type.ListType(a, n1), Type.ListType(b, n2))   => (n1 || !n2) && safeInput(a, b)
    case _                                              => false
  }
}
