// Stand-in for caliban-tools' compile-time client generation: writes a plain Scala client file for the API's real schema.
package caliban.tools.compiletime

import caliban.GraphQL
import caliban.parsing.adt.{Document, Type}
import caliban.tools.SchemaLoader
import zio.{Task, ZIO}

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Paths}

object Config {
  final case class ClientGenerationSettings(
      packageName: String,
      clientName: String,
      scalafmtPath: Option[String],
      genView: Boolean,
      scalarMappings: List[(String, String)],
      imports: List[String],
      splitFiles: Boolean,
      enableFmt: Boolean,
      extensibleEnums: Boolean,
      supportIsRepeatable: Boolean,
      excludeDeprecated: Boolean
  )
}

object CompileTime {

  // args.headOption is the project base directory (default "."); the client goes to
  // <base>/src/main/scala/<package path>/<clientName>.scala
  def generateClient[R](args: List[String], api: GraphQL[R], settings: Config.ClientGenerationSettings): Task[Unit] =
    for {
      document <- SchemaLoader.fromCaliban(api).load
      file = Paths
               .get(args.headOption.getOrElse("."))
               .resolve("src/main/scala")
               .resolve(settings.packageName.replace('.', '/'))
               .resolve(s"${settings.clientName}.scala")
      _ <- ZIO.attemptBlocking {
             Files.createDirectories(file.getParent)
             Files.write(file, ClientWriter.write(document, settings).getBytes(StandardCharsets.UTF_8))
           }
      _ <- ZIO.logInfo(s"GraphQL client written to $file")
    } yield ()

  private object ClientWriter {
    private val builtIn = Map(
      "String" -> "String", "ID" -> "String", "Int" -> "Int", "Float" -> "Double", "Boolean" -> "Boolean",
      "Long" -> "Long", "BigInt" -> "BigInt", "BigDecimal" -> "BigDecimal", "Unit" -> "Unit"
    )
    private val reserved = Set(
      "abstract", "case", "catch", "class", "def", "do", "else", "enum", "export", "extends", "false", "final", "finally", "for",
      "given", "if", "implicit", "import", "lazy", "match", "new", "null", "object", "override", "package", "private", "protected",
      "return", "sealed", "super", "then", "this", "throw", "trait", "true", "try", "type", "val", "var", "while", "with", "yield"
    )
    private def id(name: String): String = if (reserved(name) || name.startsWith("_")) s"`$name`" else name

    def write(doc: Document, s: Config.ClientGenerationSettings): String = {
      val mappings                    = s.scalarMappings.toMap
      def kept(deprecated: Boolean)   = !(s.excludeDeprecated && deprecated)
      def scalaType(t: Type): String = t match {
        case Type.NamedType(n, nonNull) => optional(builtIn.getOrElse(n, id(n)), nonNull)
        case Type.ListType(of, nonNull) => optional(s"List[${scalaType(of)}]", nonNull)
      }
      def optional(t: String, nonNull: Boolean) = if (nonNull) t else s"Option[$t]"
      def param(name: String, t: Type)          = s"${id(name)}: ${scalaType(t)}${if (t.nonNull) "" else " = None"}"

      val roots = doc.schemaDefinition
        .map(d => List("query" -> d.query, "mutation" -> d.mutation, "subscription" -> d.subscription).collect { case (op, Some(n)) => n -> op })
        .getOrElse(List("Query" -> "query", "Mutation" -> "mutation", "Subscription" -> "subscription"))
        .toMap
      val composite = (doc.objectTypeDefinitions.map(_.name) ++ doc.interfaceTypeDefinitions.map(_.name) ++ doc.unionTypeDefinitions.map(_.name)).toSet
      val parents = (doc.unionTypeDefinitions.flatMap(u => u.memberTypes.map(_ -> u.name)) ++
        doc.objectTypeDefinitions.flatMap(o => o.implements.map(o.name -> _.name))).groupMap(_._1)(_._2)
      def extendsClause(name: String) = parents.get(name).fold("")(ps => ps.map(p => id(p)).mkString(" extends ", " with ", ""))

      val scalars = doc.scalarTypeDefinitions.filterNot(t => builtIn.contains(t.name)).map { t =>
        s"  type ${id(t.name)} = ${mappings.getOrElse(t.name, "String")}"
      }

      val enums = doc.enumTypeDefinitions.map { e =>
        val values  = e.enumValuesDefinition.filter(v => kept(v.isDeprecated)).map(_.enumValue)
        val name    = id(e.name)
        val cases   = values.map(v => s"""    case object ${id(v)} extends $name { val value: String = "$v" }""")
        val unknown = if (s.extensibleEnums) List(s"    final case class __Unknown(value: String) extends $name") else Nil
        val lookup =
          if (s.extensibleEnums) s"    def fromString(s: String): $name = values.find(_.value == s).getOrElse(__Unknown(s))"
          else s"    def fromString(s: String): Option[$name] = values.find(_.value == s)"
        (List(s"  sealed trait $name extends Product with Serializable { def value: String }", s"  object $name {") ++ cases ++ unknown ++
          List(s"    val values: Vector[$name] = Vector(${values.map(id).mkString(", ")})", lookup, "  }")).mkString("\n")
      }

      val inputs = doc.inputObjectTypeDefinitions.map { i =>
        s"  final case class ${id(i.name)}(${i.fields.filter(f => kept(f.isDeprecated)).map(f => param(f.name, f.ofType)).mkString(", ")})"
      }

      val traits = doc.unionTypeDefinitions.map(u => s"  sealed trait ${id(u.name)}") ++
        doc.interfaceTypeDefinitions.map(i => s"  trait ${id(i.name)}")

      val views =
        if (!s.genView) Nil
        else
          doc.objectTypeDefinitions.filterNot(o => roots.contains(o.name)).map { o =>
            val fields = o.fields.filter(f => kept(f.isDeprecated)).map(f => s"${id(f.name)}: ${scalaType(f.ofType)}")
            s"  final case class ${id(o.name + "View")}(${fields.mkString(", ")})${extendsClause(o.name)}"
          }

      // One GraphQL document per root field, with its arguments as variables.
      val operations = doc.objectTypeDefinitions.filter(o => roots.contains(o.name)).map { o =>
        val op = roots(o.name)
        // Each root field becomes a fixed query string. The string selects only __typename on
        // composite results. In caliban-tools, the generated client instead builds its selections
        // with SelectionBuilder values.
        val docs = o.fields.filter(f => kept(f.isDeprecated)).map { f =>
          val args      = f.args.filter(a => kept(a.isDeprecated))
          val variables = if (args.isEmpty) "" else args.map(a => s"$$${a.name}: ${a.ofType}").mkString("(", ", ", ")")
          val arguments = if (args.isEmpty) "" else args.map(a => s"${a.name}: $$${a.name}").mkString("(", ", ", ")")
          val selection = if (composite(Type.innerType(f.ofType))) " { __typename }" else ""
          s"""    val ${id(f.name)}: String = "$op ${f.name}$variables { ${f.name}$arguments$selection }""""
        }
        (s"  object ${id(o.name)} {" :: docs ::: List("  }")).mkString("\n")
      }

      val body = List(scalars, enums, inputs, traits, views, operations).filter(_.nonEmpty).map(_.mkString("\n")).mkString("\n\n")
      val header = (s"package ${s.packageName}" :: (if (s.imports.isEmpty) Nil else "" :: s.imports.map(i => s"import $i"))).mkString("\n")
      s"$header\n\nobject ${id(s.clientName)} {\n\n$body\n\n}\n"
    }
  }
}
