// Stand-in for the AWS Glue schema-registry endpoint (AWS JSON 1.1, X-Amz-Target: AWSGlue.<Operation>), in memory.
package standins

import io.circe.{ACursor, Json}
import io.circe.syntax.*

import java.time.Instant
import java.util.UUID
import scala.collection.mutable

final class GlueServer {
  private final case class Version(id: String, number: Long, definition: String, parsed: Parsed, status: String, created: String)
  private final class Schema(val registry: String, val name: String, val format: String, var compatibility: String, val description: Option[String]) {
    val created                   = Instant.now.toString
    var updated                   = created
    var checkpoint                = 1L
    var next                      = 1L
    val versions                  = mutable.ArrayBuffer.empty[Version]
    val metadata                  = mutable.Map.empty[String, mutable.Map[String, String]] // version id -> key -> value
    def latest: Option[Version]   = versions.lastOption
  }
  private final class Registry(val name: String, val description: Option[String]) {
    val created = Instant.now.toString
    val schemas = mutable.LinkedHashMap.empty[String, Schema]
  }

  private val Ct            = "application/x-amz-json-1.1"
  private val Formats       = Set("AVRO", "JSON", "PROTOBUF")
  private val Compatibility = Set("NONE", "DISABLED", "BACKWARD", "BACKWARD_ALL", "FORWARD", "FORWARD_ALL", "FULL", "FULL_ALL")
  private val DefaultName   = "default-registry"
  private val account       = sys.env.getOrElse("AWS_ACCOUNT_ID", "000000000000")
  private val registries    = mutable.LinkedHashMap(DefaultName -> new Registry(DefaultName, Some("Default registry")))
  private var region        = sys.env.getOrElse("AWS_REGION", "us-east-1")

  private def fail(kind: String, msg: String): Nothing =
    throw Fail(Full(400, Json.obj("__type" -> kind.asJson, "message" -> msg.asJson).noSpaces, Ct, Map("x-amzn-ErrorType" -> kind)))
  private def invalid(msg: String): Nothing  = fail("InvalidInputException", msg)
  private def notFound(msg: String): Nothing = fail("EntityNotFoundException", msg)

  private def clean(j: Json): Json =
    j.arrayOrObject(j, a => Json.fromValues(a.map(clean)), o => Json.fromJsonObject(o.filter(!_._2.isNull).mapValues(clean)))

  private def registryArn(r: String)           = s"arn:aws:glue:$region:$account:registry/$r"
  private def schemaArn(s: Schema)             = s"arn:aws:glue:$region:$account:schema/${s.registry}/${s.name}"

  def handle(r: Req): Resp = synchronized {
    """Credential=[^/]+/\d+/([^/]+)/""".r.findFirstMatchIn(r.header("Authorization").getOrElse("")).foreach(m => region = m.group(1))
    val op  = r.header("X-Amz-Target").map(_.stripPrefix("AWSGlue.")).getOrElse(fail("UnknownOperationException", "Missing X-Amz-Target"))
    val in  = r.json.hcursor
    val out = op match {
      case "CreateRegistry"           => createRegistry(in)
      case "ListSchemas"              => listSchemas(in)
      case "CreateSchema"             => createSchema(in)
      case "GetSchema"                => describe(schemaOf(in))
      case "ListSchemaVersions"       => listVersions(in)
      case "GetSchemaVersion"         => getVersion(in)
      case "GetSchemaByDefinition"    => byDefinition(in)
      case "RegisterSchemaVersion"    => registerVersion(in)
      case "UpdateSchema"             => updateSchema(in)
      case "DeleteSchemaVersions"     => deleteVersions(in)
      case "DeleteSchema"             => deleteSchema(in)
      case "PutSchemaVersionMetadata" => putMetadata(in)
      case other                      => fail("UnknownOperationException", s"Operation $other is not served")
    }
    Full(200, clean(out).noSpaces, Ct)
  }

  private def registryOf(c: ACursor): Registry = {
    val id   = c.downField("RegistryId")
    val name = id.get[String]("RegistryArn").toOption.map(_.split("registry/").last).orElse(id.get[String]("RegistryName").toOption).getOrElse(DefaultName)
    registries.getOrElse(name, notFound(s"Registry is not found. RegistryName: $name"))
  }

  private def schemaOf(c: ACursor): Schema = {
    val id = c.downField("SchemaId")
    val (reg, name) = id.get[String]("SchemaArn").toOption match {
      case Some(arn) =>
        arn.split("schema/").last.split('/') match {
          case Array(reg, name) => (reg, name)
          case _                => invalid(s"Invalid SchemaArn $arn")
        }
      case None =>
        (id.get[String]("RegistryName").getOrElse(DefaultName), id.get[String]("SchemaName").getOrElse(invalid("SchemaId must contain SchemaArn or SchemaName")))
    }
    registries.get(reg).flatMap(_.schemas.get(name)).getOrElse(notFound(s"Schema is not found. RegistryName: $reg, SchemaName: $name"))
  }

  private def parse(s: Schema, definition: String): Parsed =
    Schemas.parse(s.format, definition).fold(why => invalid(s"Schema definition of ${s.format} data format is invalid: $why"), identity)

  private def page[A](c: ACursor, all: List[A]): (List[A], Json) = {
    val from = c.get[String]("NextToken").toOption.flatMap(_.toIntOption).getOrElse(0)
    val size = c.get[Int]("MaxResults").toOption.filter(_ > 0).getOrElse(25)
    (all.slice(from, from + size), if (from + size < all.size) (from + size).toString.asJson else Json.Null)
  }

  private def createRegistry(c: ACursor): Json = {
    val name = c.get[String]("RegistryName").getOrElse(invalid("RegistryName is required"))
    if (registries.contains(name)) fail("AlreadyExistsException", s"Registry already exists. RegistryName: $name")
    // Any Tags in the request are ignored, while AWS Glue attaches them to the new registry.
    val reg = new Registry(name, c.get[String]("Description").toOption)
    registries(name) = reg
    Json.obj("RegistryArn" -> registryArn(name).asJson, "RegistryName" -> name.asJson, "Description" -> reg.description.asJson)
  }

  private def listSchemas(c: ACursor): Json = {
    val (items, token) = page(c, registryOf(c).schemas.values.toList)
    Json.obj(
      "Schemas" -> items.map { s =>
        Json.obj(
          "RegistryName" -> s.registry.asJson, "SchemaName" -> s.name.asJson, "SchemaArn" -> schemaArn(s).asJson,
          "Description" -> s.description.asJson, "SchemaStatus" -> "AVAILABLE".asJson, "CreatedTime" -> s.created.asJson, "UpdatedTime" -> s.updated.asJson
        )
      }.asJson,
      "NextToken" -> token
    )
  }

  private def describe(s: Schema): Json = Json.obj(
    "RegistryName" -> s.registry.asJson, "RegistryArn" -> registryArn(s.registry).asJson, "SchemaName" -> s.name.asJson,
    "SchemaArn" -> schemaArn(s).asJson, "Description" -> s.description.asJson, "DataFormat" -> s.format.asJson,
    "Compatibility" -> s.compatibility.asJson, "SchemaCheckpoint" -> s.checkpoint.asJson, "LatestSchemaVersion" -> s.latest.map(_.number).asJson,
    "NextSchemaVersion" -> s.next.asJson, "SchemaStatus" -> "AVAILABLE".asJson, "CreatedTime" -> s.created.asJson, "UpdatedTime" -> s.updated.asJson
  )

  private def addVersion(s: Schema, definition: String, parsed: Parsed, status: String): Version = {
    val v = Version(UUID.randomUUID.toString, s.next, definition, parsed, status, Instant.now.toString)
    s.versions += v
    s.next += 1
    s.updated = v.created
    v
  }

  private def createSchema(c: ACursor): Json = {
    val reg  = registryOf(c)
    val name = c.get[String]("SchemaName").toOption.filter(_.matches("[a-zA-Z0-9-_$#.]{1,255}")).getOrElse(invalid("SchemaName is missing or invalid"))
    val fmt  = c.get[String]("DataFormat").toOption.filter(Formats).getOrElse(invalid("DataFormat must be one of AVRO, JSON, PROTOBUF"))
    val comp = c.get[String]("Compatibility").getOrElse("BACKWARD")
    if (!Compatibility(comp)) invalid(s"Invalid Compatibility $comp")
    if (reg.schemas.contains(name)) fail("AlreadyExistsException", s"Schema already exists. RegistryName: ${reg.name}, SchemaName: $name")
    // Tags are ignored here as well, unlike AWS Glue, which stores them on the new schema.
    val s       = new Schema(reg.name, name, fmt, comp, c.get[String]("Description").toOption)
    val first   = c.get[String]("SchemaDefinition").toOption.map(d => d -> parse(s, d))
    reg.schemas(name) = s
    val version = first.map { case (d, p) => addVersion(s, d, p, "AVAILABLE") }
    describe(s).deepMerge(Json.obj("SchemaVersionId" -> version.map(_.id).asJson, "SchemaVersionStatus" -> version.map(_.status).asJson))
  }

  private def versionItem(s: Schema, v: Version): Json = Json.obj(
    "SchemaArn" -> schemaArn(s).asJson, "SchemaVersionId" -> v.id.asJson, "VersionNumber" -> v.number.asJson,
    "Status" -> v.status.asJson, "CreatedTime" -> v.created.asJson
  )

  private def listVersions(c: ACursor): Json = {
    val s              = schemaOf(c)
    val (items, token) = page(c, s.versions.toList)
    Json.obj("Schemas" -> items.map(versionItem(s, _)).asJson, "NextToken" -> token)
  }

  private def versionOf(s: Schema, number: ACursor): Version =
    (if (number.get[Boolean]("LatestVersion").getOrElse(false)) s.latest
     else number.get[Long]("VersionNumber").toOption.flatMap(n => s.versions.find(_.number == n)))
      .getOrElse(notFound(s"Schema version is not found. SchemaName: ${s.name}"))

  private def schemaVersion(c: ACursor): (Schema, Version) = c.get[String]("SchemaVersionId").toOption match {
    case Some(id) =>
      registries.values.flatMap(_.schemas.values).flatMap(s => s.versions.find(_.id == id).map(s -> _)).headOption
        .getOrElse(notFound(s"Schema version is not found. SchemaVersionId: $id"))
    case None if c.downField("SchemaId").succeeded =>
      val s = schemaOf(c)
      s -> versionOf(s, c.downField("SchemaVersionNumber"))
    case None => invalid("SchemaVersionId or SchemaId with SchemaVersionNumber is required")
  }

  private def getVersion(c: ACursor): Json = {
    val (s, v) = schemaVersion(c)
    versionItem(s, v).deepMerge(Json.obj("SchemaDefinition" -> v.definition.asJson, "DataFormat" -> s.format.asJson))
  }

  private def byDefinition(c: ACursor): Json = {
    val s      = schemaOf(c)
    val parsed = parse(s, c.get[String]("SchemaDefinition").getOrElse(invalid("SchemaDefinition is required")))
    val v      = s.versions.findLast(_.parsed.canonical == parsed.canonical).getOrElse(notFound(s"Schema version is not found. SchemaName: ${s.name}"))
    Json.obj(
      "SchemaVersionId" -> v.id.asJson, "SchemaArn" -> schemaArn(s).asJson, "DataFormat" -> s.format.asJson,
      "Status" -> v.status.asJson, "CreatedTime" -> v.created.asJson
    )
  }

  private def registerVersion(c: ACursor): Json = {
    val s          = schemaOf(c)
    val definition = c.get[String]("SchemaDefinition").getOrElse(invalid("SchemaDefinition is required"))
    val parsed     = parse(s, definition)
    val v = s.versions.find(_.parsed.canonical == parsed.canonical).getOrElse {
      if (s.compatibility == "DISABLED") invalid(s"Compatibility DISABLED does not allow new versions of schema ${s.name}")
      val earlier = s.versions.filter(v => v.status == "AVAILABLE" && v.number >= s.checkpoint).map(v => v.number -> v.parsed).toList
      val status  = if (Schemas.check(s.compatibility, parsed, earlier).isEmpty) "AVAILABLE" else "FAILURE"
      addVersion(s, definition, parsed, status)
    }
    Json.obj("SchemaVersionId" -> v.id.asJson, "VersionNumber" -> v.number.asJson, "Status" -> v.status.asJson)
  }

  private def updateSchema(c: ACursor): Json = {
    val s    = schemaOf(c)
    val comp = c.get[String]("Compatibility").toOption
    val num  = c.downField("SchemaVersionNumber")
    if (comp.isEmpty && !num.succeeded) invalid("Compatibility or SchemaVersionNumber is required")
    comp.foreach(x => if (!Compatibility(x)) invalid(s"Invalid Compatibility $x"))
    val checkpoint = Option.when(num.succeeded)(versionOf(s, num))
    checkpoint.foreach(v => if (v.status != "AVAILABLE") invalid(s"Schema version ${v.number} is not AVAILABLE"))
    // A Description sent with UpdateSchema is ignored, so a schema's description never changes
    // here, whereas AWS Glue updates it.
    comp.foreach(s.compatibility = _)
    checkpoint.foreach(v => s.checkpoint = v.number)
    s.updated = Instant.now.toString
    Json.obj("SchemaArn" -> schemaArn(s).asJson, "SchemaName" -> s.name.asJson, "RegistryName" -> s.registry.asJson)
  }

  private def deleteVersions(c: ACursor): Json = {
    val s = schemaOf(c)
    val numbers = c.get[String]("Versions").getOrElse(invalid("Versions is required")).split(',').toList.map(_.trim).flatMap { part =>
      part.split('-').toList.map(_.trim.toLongOption) match {
        case List(Some(n))           => List(n)
        case List(Some(a), Some(b))  => (a to b).toList
        case _                       => invalid(s"Invalid Versions $part")
      }
    }
    if (numbers.contains(s.checkpoint)) invalid("Cannot delete checkpoint version.")
    val errors = numbers.flatMap { n =>
      s.versions.find(_.number == n) match {
        case Some(v) =>
          s.versions -= v
          s.metadata.remove(v.id)
          Nil
        case None =>
          List(Json.obj("VersionNumber" -> n.asJson, "ErrorDetails" -> Json.obj("ErrorCode" -> "EntityNotFoundException".asJson, "ErrorMessage" -> "Schema version is not found.".asJson)))
      }
    }
    Json.obj("SchemaVersionErrors" -> errors.asJson)
  }

  private def deleteSchema(c: ACursor): Json = {
    val s = schemaOf(c)
    // The schema and its versions are removed at once, even though the reply says DELETING; AWS
    // Glue deletes a schema asynchronously.
    registries(s.registry).schemas.remove(s.name)
    Json.obj("SchemaArn" -> schemaArn(s).asJson, "SchemaName" -> s.name.asJson, "Status" -> "DELETING".asJson)
  }

  private def putMetadata(c: ACursor): Json = {
    val (s, v) = schemaVersion(c)
    val kv    = c.downField("MetadataKeyValue")
    val key   = kv.get[String]("MetadataKey").getOrElse(invalid("MetadataKey is required"))
    val value = kv.get[String]("MetadataValue").getOrElse(invalid("MetadataValue is required"))
    s.metadata.getOrElseUpdate(v.id, mutable.Map.empty)(key) = value
    Json.obj(
      "SchemaArn" -> schemaArn(s).asJson, "SchemaName" -> s.name.asJson, "RegistryName" -> s.registry.asJson,
      "LatestVersion" -> s.latest.contains(v).asJson, "VersionNumber" -> v.number.asJson, "SchemaVersionId" -> v.id.asJson,
      "MetadataKey" -> key.asJson, "MetadataValue" -> value.asJson
    )
  }
}
