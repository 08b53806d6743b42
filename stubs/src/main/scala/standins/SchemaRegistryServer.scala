// Stand-in for a Confluent-compatible schema registry server (its public REST API), in memory.
package standins

import io.circe.Json
import io.circe.syntax.*

import scala.collection.mutable

/**
 * Keeps every subject, schema, compatibility level and mode only in this object's fields, so a new
 * instance starts empty and nothing outlives it, unlike the public registry, which stores them in
 * a Kafka topic and reads them back when it starts again.
 */
final class SchemaRegistryServer {
  private final case class Ref(name: String, subject: String, version: Int)
  private final case class Stored(kind: String, text: String, refs: List[Ref], parsed: Parsed) {
    def same(o: Stored): Boolean = kind == o.kind && parsed.canonical == o.parsed.canonical && refs == o.refs
  }
  private final case class Ver(version: Int, id: Int, var deleted: Boolean)

  private val Levels = Set("NONE", "BACKWARD", "BACKWARD_TRANSITIVE", "FORWARD", "FORWARD_TRANSITIVE", "FULL", "FULL_TRANSITIVE")
  private val Modes  = Set("READWRITE", "READONLY", "READONLY_OVERRIDE", "IMPORT")
  private val Ct     = "application/vnd.schemaregistry.v1+json"

  private val schemas     = mutable.Map.empty[Int, Stored]
  private val subjects    = mutable.TreeMap.empty[String, mutable.ArrayBuffer[Ver]]
  private val configs     = mutable.Map.empty[String, String]
  private val modes       = mutable.Map.empty[String, String]
  private var globalLevel = "BACKWARD"
  private var globalMode  = "READWRITE"
  private var nextId      = 1

  private def ok(j: Json): Full = Http.json(200, j, Ct)
  private def err(code: Int, msg: String): Nothing =
    throw Fail(Http.json(if (code >= 10000) code / 100 else code, Json.obj("error_code" -> code.asJson, "message" -> msg.asJson), Ct))

  def handle(r: Req): Resp = synchronized {
    (r.method, r.path) match {
      case ("GET", Nil)                                     => ok(Json.obj())
      case ("GET", List("schemas", "types"))                => ok(List("JSON", "PROTOBUF", "AVRO").asJson)
      case ("GET", List("subjects"))                        =>
        val prefix = r.query.getOrElse("subjectPrefix", "")
        ok(subjects.collect { case (s, vs) if s.startsWith(prefix) && vs.exists(r.flag("deleted") || !_.deleted) => s }.toList.asJson)
      case ("GET", List("subjects", s, "versions"))         => ok(versions(s, r.flag("deleted")).map(_.version).asJson)
      case ("GET", List("subjects", s, "versions", v))      => ok(render(s, find(s, v, r.flag("deleted"))))
      case ("GET", List("subjects", s, "versions", v, "schema")) => Full(200, schemas(find(s, v, r.flag("deleted")).id).text, Ct)
      case ("GET", List("subjects", s, "versions", v, "referencedby")) =>
        val ver = find(s, v, deleted = false)
        ok(referencing(s, ver.version).asJson)
      // The normalize query flag is never read on this route or on lookup, unlike the public
      // registry, which normalizes the schema before registering or looking it up when that flag
      // is true.
      case ("POST", List("subjects", s, "versions"))        => register(s, r.json)
      case ("POST", List("subjects", s))                    => lookup(s, r.json, r.flag("deleted"))
      case ("DELETE", List("subjects", s))                  => deleteSubject(s, r.flag("permanent"))
      case ("DELETE", List("subjects", s, "versions", v))   => deleteVersion(s, v, r.flag("permanent"))
      case ("GET", List("schemas", "ids", id))              => ok(schemaJson(byId(id)._1))
      case ("GET", List("schemas", "ids", id, "schema"))    => Full(200, byId(id)._1.text, Ct)
      case ("GET", List("schemas", "ids", id, "subjects"))  =>
        ok(byId(id)._2.collect { case (s, v) if r.flag("deleted") || !v.deleted => s }.distinct.asJson)
      case ("GET", List("schemas", "ids", id, "versions"))  =>
        ok(byId(id)._2.collect { case (s, v) if r.flag("deleted") || !v.deleted => Json.obj("subject" -> s.asJson, "version" -> v.version.asJson) }.asJson)
      case ("GET", List("schemas"))                         => listSchemas(r)
      case (m, "config" :: rest) if rest.size <= 1          => config(m, rest.headOption, r)
      case (m, "mode" :: rest) if rest.size <= 1            => mode(m, rest.headOption, r)
      case ("POST", "compatibility" :: "subjects" :: s :: "versions" :: rest) if rest.size <= 1 => compatibility(s, rest.headOption, r)
      case _                                                => err(404, "HTTP 404 Not Found")
    }
  }

  private def all(s: String): List[Ver]  = subjects.get(s).fold(List.empty[Ver])(_.toList)
  private def live(s: String): List[Ver] = all(s).filterNot(_.deleted)

  private def versions(s: String, deleted: Boolean): List[Ver] = {
    val vs = all(s).filter(deleted || !_.deleted)
    if (vs.isEmpty) err(40401, s"Subject '$s' not found.")
    vs
  }

  private def find(s: String, v: String, deleted: Boolean): Ver = {
    val vs = versions(s, deleted)
    if (v == "latest" || v == "-1") vs.last
    else
      v.toIntOption.filter(_ > 0) match {
        case None    => err(42202, s"""The specified version '$v' is not a valid version id. Allowed values are between [1, 2^31-1] and the string "latest"""")
        case Some(n) => vs.find(_.version == n).getOrElse(err(40402, s"Version $n not found."))
      }
  }

  private def referencing(s: String, version: Int): List[Int] =
    subjects.values.flatten.filterNot(_.deleted).map(_.id).toList.distinct.sorted
      .filter(id => schemas(id).refs.exists(ref => ref.subject == s && ref.version == version))

  private def schemaJson(st: Stored): Json = Json.fromFields(
    Option.when(st.kind != "AVRO")("schemaType" -> st.kind.asJson).toList ++
      Option.when(st.refs.nonEmpty)("references" -> st.refs.map(ref => Json.obj("name" -> ref.name.asJson, "subject" -> ref.subject.asJson, "version" -> ref.version.asJson)).asJson) :+
      ("schema" -> st.text.asJson)
  )

  private def render(s: String, v: Ver): Json =
    Json.obj("subject" -> s.asJson, "version" -> v.version.asJson, "id" -> v.id.asJson).deepMerge(schemaJson(schemas(v.id)))

  /** The referenced schemas' texts, dependencies first; a missing reference makes the schema invalid. */
  private def refTexts(refs: List[Ref]): List[String] =
    refs.flatMap { ref =>
      val ver = live(ref.subject).filter(v => ref.version == -1 || v.version == ref.version).lastOption
        .getOrElse(err(42201, s"Invalid schema: reference '${ref.name}' to subject '${ref.subject}' version ${ref.version} not found"))
      val st = schemas(ver.id)
      refTexts(st.refs) :+ st.text
    }.distinct

  private def parseBody(body: Json): Stored = {
    val c    = body.hcursor
    val text = c.get[String]("schema").toOption.filter(_.nonEmpty).getOrElse(err(42201, "Empty schema"))
    val kind = c.get[String]("schemaType").getOrElse("AVRO").toUpperCase
    if (!Schemas.Kinds(kind)) err(42201, s"Invalid schema type $kind")
    val refs = c.get[List[Json]]("references").getOrElse(Nil).map { j =>
      val rc = j.hcursor
      Ref(rc.get[String]("name").getOrElse(""), rc.get[String]("subject").getOrElse(""), rc.get[Int]("version").getOrElse(-1))
    }
    Schemas.parse(kind, text, refTexts(refs)) match {
      case Left(why)   => err(42201, s"Invalid schema $text, details: $why")
      case Right(p) =>
        // Avro is shown in its canonical form unless it names referenced types, which that form would inline.
        val shown = kind match {
          case "AVRO" if refs.isEmpty       => p.canonical
          case "AVRO" | "JSON"              => io.circe.parser.parse(text).fold(_ => text, _.noSpaces)
          case _                            => text
        }
        Stored(kind, shown, refs, p)
    }
  }

  private def register(s: String, body: Json): Resp = {
    val mode = modes.getOrElse(s, globalMode)
    if (mode.startsWith("READONLY")) err(42205, s"Subject $s is in read-only mode")
    val st            = parseBody(body)
    val wantedId      = body.hcursor.get[Int]("id").toOption.filter(_ > 0)
    val wantedVersion = body.hcursor.get[Int]("version").toOption.filter(_ > 0)
    if ((wantedId.isDefined || wantedVersion.isDefined) && mode != "IMPORT")
      err(42205, s"Overwrite new schema with id ${wantedId.getOrElse(-1)} is not permitted.")
    live(s).find(v => schemas(v.id).same(st)) match {
      case Some(v) => ok(Json.obj("id" -> v.id.asJson))
      case None =>
        if (mode != "IMPORT") {
          val msgs = Schemas.check(configs.getOrElse(s, globalLevel), st.parsed, live(s).map(v => v.version.toLong -> schemas(v.id).parsed))
          if (msgs.nonEmpty)
            err(409, s"""Schema being registered is incompatible with an earlier schema for subject "$s", details: ${msgs.mkString("[", ", ", "]")}""")
        }
        val id = wantedId.orElse(schemas.collectFirst { case (i, o) if o.same(st) => i }).getOrElse(nextId)
        if (schemas.get(id).exists(!_.same(st))) err(42205, s"Overwrite new schema with id $id is not permitted.")
        val version = wantedVersion.getOrElse(all(s).map(_.version).maxOption.getOrElse(0) + 1)
        if (all(s).exists(_.version == version)) err(42205, s"Overwrite new schema with version $version is not permitted.")
        schemas(id) = st
        nextId = math.max(nextId, id + 1)
        val vs = subjects.getOrElseUpdate(s, mutable.ArrayBuffer.empty)
        vs += Ver(version, id, deleted = false)
        vs.sortInPlaceBy(_.version)
        ok(Json.obj("id" -> id.asJson))
    }
  }

  private def lookup(s: String, body: Json, deleted: Boolean): Resp = {
    val vs = versions(s, deleted)
    val st = parseBody(body)
    vs.findLast(v => schemas(v.id).same(st)).fold(err(40403, "Schema not found"))(v => ok(render(s, v)))
  }

  private def deleteSubject(s: String, permanent: Boolean): Resp = {
    val vs = subjects.getOrElse(s, err(40401, s"Subject '$s' not found."))
    if (!permanent) {
      if (vs.forall(_.deleted)) err(40404, s"Subject '$s' was soft deleted.Set permanent=true to delete permanently")
      val gone = vs.filterNot(_.deleted).toList
      gone.foreach(_.deleted = true)
      ok(gone.map(_.version).asJson)
    } else {
      if (vs.exists(!_.deleted)) err(40405, s"Subject '$s' was not deleted first before being permanently deleted")
      subjects.remove(s)
      configs.remove(s)
      modes.remove(s)
      ok(vs.map(_.version).toList.asJson)
    }
  }

  private def deleteVersion(s: String, v: String, permanent: Boolean): Resp = {
    val ver = find(s, v, deleted = true)
    if (!permanent) {
      if (ver.deleted) err(40406, s"Subject '$s' Version ${ver.version} was soft deleted.Set permanent=true to delete permanently")
      if (referencing(s, ver.version).nonEmpty) err(42206, s"One or more references exist to the schema {subject=$s,version=${ver.version}}.")
      ver.deleted = true
    } else {
      if (!ver.deleted) err(40407, s"Subject '$s' Version ${ver.version} was not deleted first before being permanently deleted")
      subjects(s) -= ver
      if (subjects(s).isEmpty) subjects.remove(s)
    }
    ok(ver.version.asJson)
  }

  private def byId(id: String): (Stored, List[(String, Ver)]) = {
    val n    = id.toIntOption.getOrElse(err(40403, s"Schema $id not found"))
    val uses = subjects.toList.flatMap { case (s, vs) => vs.filter(_.id == n).map(s -> _) }
    schemas.get(n).filter(_ => uses.nonEmpty).fold(err(40403, s"Schema $n not found"))(_ -> uses)
  }

  private def listSchemas(r: Req): Resp = {
    val prefix = r.query.getOrElse("subjectPrefix", "")
    val rows = subjects.toList.filter(_._1.startsWith(prefix)).flatMap { case (s, vs) =>
      val shown = vs.filter(r.flag("deleted") || !_.deleted).toList
      (if (r.flag("latestOnly")) shown.lastOption.toList else shown).map(render(s, _))
    }
    val from = r.query.get("offset").flatMap(_.toIntOption).getOrElse(0)
    val page = r.query.get("limit").flatMap(_.toIntOption).filter(_ > 0).fold(rows.drop(from))(n => rows.slice(from, from + n))
    ok(page.asJson)
  }

  private def config(method: String, subject: Option[String], r: Req): Resp = (method, subject) match {
    case ("GET", None)    => ok(Json.obj("compatibilityLevel" -> globalLevel.asJson))
    case ("GET", Some(s)) =>
      configs.get(s).orElse(Option.when(r.flag("defaultToGlobal"))(globalLevel))
        .fold(err(40408, s"Subject '$s' does not have subject-level compatibility configured"))(l => ok(Json.obj("compatibilityLevel" -> l.asJson)))
    case ("PUT", _) =>
      val level = r.json.hcursor.get[String]("compatibility").toOption.map(_.toUpperCase).filter(Levels)
        .getOrElse(err(42203, "Invalid compatibility level. Valid values are none, backward, forward, full, backward_transitive, forward_transitive, and full_transitive"))
      subject match { case Some(x) => configs(x) = level; case None => globalLevel = level }
      ok(Json.obj("compatibility" -> level.asJson))
    case ("DELETE", None) =>
      val old = globalLevel
      globalLevel = "BACKWARD"
      ok(Json.obj("compatibilityLevel" -> old.asJson))
    case ("DELETE", Some(s)) =>
      if (!subjects.contains(s) && !configs.contains(s)) err(40401, s"Subject '$s' not found.")
      ok(Json.obj("compatibilityLevel" -> configs.remove(s).getOrElse(globalLevel).asJson))
    case _ => err(405, "HTTP 405 Method Not Allowed")
  }

  private def mode(method: String, subject: Option[String], r: Req): Resp = (method, subject) match {
    case ("GET", None)    => ok(Json.obj("mode" -> globalMode.asJson))
    case ("GET", Some(s)) =>
      modes.get(s).orElse(Option.when(r.flag("defaultToGlobal"))(globalMode))
        .fold(err(40409, s"Subject '$s' does not have subject-level mode configured"))(m => ok(Json.obj("mode" -> m.asJson)))
    case ("PUT", _) =>
      val m = r.json.hcursor.get[String]("mode").toOption.map(_.toUpperCase).filter(Modes)
        .getOrElse(err(42204, "Invalid mode. Valid values are READWRITE, READONLY, READONLY_OVERRIDE and IMPORT."))
      val inUse = subject.fold(subjects.nonEmpty)(subjects.contains)
      if (m == "IMPORT" && inUse && !r.flag("force")) err(42205, "Cannot import since found existing subjects")
      subject match { case Some(x) => modes(x) = m; case None => globalMode = m }
      ok(Json.obj("mode" -> m.asJson))
    case ("DELETE", Some(s)) => ok(Json.obj("mode" -> modes.remove(s).getOrElse(globalMode).asJson))
    case _                   => err(405, "HTTP 405 Method Not Allowed")
  }

  private def compatibility(s: String, version: Option[String], r: Req): Resp = {
    val st    = parseBody(r.json)
    val level = configs.getOrElse(s, globalLevel)
    val msgs = version match {
      case Some("latest" | "-1") if live(s).isEmpty => Nil
      case Some(v) =>
        val ver = find(s, v, deleted = false)
        Schemas.check(level.replace("_TRANSITIVE", ""), st.parsed, List(ver.version.toLong -> schemas(ver.id).parsed))
      case None => Schemas.check(level, st.parsed, live(s).map(v => v.version.toLong -> schemas(v.id).parsed))
    }
    ok(Json.obj("is_compatible" -> msgs.isEmpty.asJson, "messages" -> (if (r.flag("verbose")) msgs.asJson else Json.Null)))
  }
}
