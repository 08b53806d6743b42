// Stand-in hosts: schema parsing and compatibility rules shared by the schema-registry and Glue stand-ins (Avro through Apache Avro).
package standins

import io.circe.Json
import org.apache.avro.{Schema => AvroSchema, SchemaCompatibility}

import scala.collection.mutable
import scala.jdk.CollectionConverters.*

/** proto: message name -> field number -> (label, type). */
final case class Parsed(kind: String, canonical: String, avro: Option[AvroSchema], json: Option[Json], proto: Map[String, Map[Int, (String, String)]])

object Schemas {
  val Kinds = Set("AVRO", "JSON", "PROTOBUF")

  /** refs: texts of the referenced schemas, dependencies first. Left: why the schema is invalid. */
  def parse(kind: String, text: String, refs: List[String] = Nil): Either[String, Parsed] =
    try
      kind match {
        case "AVRO" =>
          val parser = new AvroSchema.Parser()
          refs.foreach(parser.parse)
          val s = parser.parse(text)
          Right(Parsed(kind, s.toString, Some(s), None, Map.empty))
        case "JSON" =>
          io.circe.parser.parse(text) match {
            case Right(j) if j.isObject || j.isBoolean => Right(Parsed(kind, j.noSpacesSortKeys, None, Some(j), Map.empty))
            case Right(_)                              => Left("a JSON schema must be an object or a boolean")
            case Left(e)                               => Left(e.getMessage)
          }
        case "PROTOBUF" =>
          // The canonical Protobuf text is the source with comments cut out and whitespace
          // collapsed, while the Schema Registry prints the parsed schema back out in its own
          // layout.
          parseProto(text).map(Parsed(kind, text.replaceAll("(?s)//[^\n]*|/\\*.*?\\*/", " ").replaceAll("\\s+", " ").trim, None, None, _))
        case other => Left(s"unknown schema type $other")
      }
    catch { case e: Exception => Left(String.valueOf(e.getMessage)) }

  private val ProtoToken =
    """(?s)//[^\n]*|/\*.*?\*/|"(?:[^"\\]|\\.)*"|\b(message|enum|oneof|service|extend)\s+([\w.]+)\s*\{|\{|\}|(?:\b(repeated|optional|required)\s+)?(map\s*<[^>]*>|[\w.]+)\s+(\w+)\s*=\s*(\d+)""".r

  /**
   * One regex picks out declarations, braces and numbered fields, and the only errors raised are
   * unbalanced braces or no message or enum. The Schema Registry parses Protobuf with a full
   * parser and rejects any other syntax error as well.
   */
  private def parseProto(text: String): Either[String, Map[String, Map[Int, (String, String)]]] = {
    var stack  = List.empty[(String, String)] // (block kind, enclosing message's full name)
    val fields = mutable.LinkedHashMap.empty[String, Map[Int, (String, String)]]
    var types  = 0
    var error  = Option.empty[String]
    ProtoToken.findAllMatchIn(text).foreach { m =>
      val t = m.matched
      if (t.startsWith("//") || t.startsWith("/*") || t.startsWith("\"")) ()
      else if (m.group(1) != null) {
        val outer = stack.collectFirst { case ("message", n) => n }
        val name  = m.group(1) match {
          case "message" => outer.fold(m.group(2))(_ + "." + m.group(2))
          case "oneof"   => outer.getOrElse("")
          case _         => ""
        }
        if (m.group(1) == "message" || m.group(1) == "enum") types += 1
        if (m.group(1) == "message") fields(name) = Map.empty
        stack = (m.group(1), name) :: stack
      } else if (t == "{") stack = ("block", "") :: stack
      else if (t == "}") { if (stack.isEmpty) error = Some("unbalanced '}'") else stack = stack.tail }
      else
        stack.headOption match {
          case Some(("message" | "oneof", msg)) if fields.contains(msg) =>
            fields(msg) = fields(msg) + (m.group(6).toInt -> (Option(m.group(3)).getOrElse(""), m.group(4).replaceAll("\\s", "")))
          case _ => ()
        }
    }
    if (error.isEmpty && stack.nonEmpty) error = Some("unbalanced '{'")
    if (error.isEmpty && types == 0) error = Some("no message or enum is defined")
    error.toLeft(fields.toMap)
  }

  /** Why data written with `writer` cannot be read with `reader`; empty when it can. */
  def incompatibilities(reader: Parsed, writer: Parsed): List[String] =
    if (reader.kind != writer.kind) List("{errorType:'TYPE_MISMATCH', description:'Incompatible because of different schema type'}")
    else
      (reader.avro, writer.avro) match {
        case (Some(r), Some(w)) =>
          SchemaCompatibility.checkReaderWriterCompatibility(r, w).getResult.getIncompatibilities.asScala.toList.map { i =>
            s"{errorType:'${i.getType}', description:'Incompatible at path '${i.getLocation}': ${i.getMessage}', additionalInfo:'${i.getMessage}'}"
          }
        case _ if reader.kind == "JSON" => jsonIncompat(reader.json.get, writer.json.get, "#")
        case _ =>
          for {
            (msg, rf)        <- reader.proto.toList
            wf               <- writer.proto.get(msg).toList
            (num, (rl, rt)) <- rf.toList.sortBy(_._1)
            (wl, wt)         <- wf.get(num).toList
            if rt != wt || (rl != wl && (rl == "repeated" || wl == "repeated"))
          } yield s"{errorType:'FIELD_CHANGED', description:'Field $num of message $msg changed from '$wl $wt' to '$rl $rt''}"
      }

  /**
   * Only four kinds of change are reported: a changed type, a property the reader newly requires,
   * a property dropped where the reader sets additionalProperties to false, and the same checks on
   * nested properties both sides share. The registry's JSON Schema check covers many more kinds of
   * change.
   */
  private def jsonIncompat(r: Json, w: Json, at: String): List[String] = {
    def field(j: Json, k: String)    = j.asObject.flatMap(_(k))
    def props(j: Json)               = field(j, "properties").flatMap(_.asObject).map(_.toMap).getOrElse(Map.empty[String, Json])
    def required(j: Json)            = field(j, "required").flatMap(_.asArray).map(_.flatMap(_.asString).toSet).getOrElse(Set.empty[String])
    val typeChanged = (field(r, "type"), field(w, "type")) match {
      case (Some(rt), Some(wt)) if rt != wt =>
        List(s"{errorType:'TYPE_CHANGED', description:'The type at path '$at' changed from ${wt.noSpaces} to ${rt.noSpaces}'}")
      case _ => Nil
    }
    val requiredAdded = (required(r) -- required(w)).toList.sorted.map { p =>
      s"{errorType:'REQUIRED_PROPERTY_ADDED', description:'The property '$at/properties/$p' is required by the reader but not by the writer'}"
    }
    val removedFromClosed =
      if (!field(r, "additionalProperties").contains(Json.False)) Nil
      else
        (props(w).keySet -- props(r).keySet).toList.sorted.map { p =>
          s"{errorType:'PROPERTY_REMOVED_FROM_CLOSED_CONTENT_MODEL', description:'The property '$at/properties/$p' is not allowed by the reader'}"
        }
    val nested = props(r).toList.sortBy(_._1).flatMap { case (k, rv) =>
      props(w).get(k).toList.flatMap(wv => jsonIncompat(rv, wv, s"$at/properties/$k"))
    }
    typeChanged ++ requiredAdded ++ removedFromClosed ++ nested
  }

  /**
   * Checks a candidate against the earlier versions (oldest first) under a compatibility level (Confluent names, or
   * Glue's *_ALL). Returns the messages of the failed checks; empty means compatible.
   */
  def check(level: String, candidate: Parsed, previous: List[(Long, Parsed)]): List[String] = {
    val lvl     = level.replace("_ALL", "_TRANSITIVE")
    val against = if (lvl.endsWith("_TRANSITIVE")) previous else previous.lastOption.toList
    against.flatMap { case (version, old) =>
      val backward = if (lvl.startsWith("BACKWARD") || lvl.startsWith("FULL")) incompatibilities(candidate, old) else Nil
      val forward  = if (lvl.startsWith("FORWARD") || lvl.startsWith("FULL")) incompatibilities(old, candidate) else Nil
      val msgs     = (backward ++ forward).distinct
      if (msgs.isEmpty) Nil
      else msgs ++ List(s"{oldSchemaVersion: $version}", s"{oldSchema: '${old.canonical}'}", s"{compatibility: '$level'}")
    }
  }
}
