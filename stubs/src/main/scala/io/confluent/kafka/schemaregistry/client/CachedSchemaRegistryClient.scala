// Stand-in for the Confluent schema-registry library's CachedSchemaRegistryClient: REST calls through RestService, bounded caches.
package io.confluent.kafka.schemaregistry.client

import io.confluent.kafka.schemaregistry.{ParsedSchema, SchemaProvider}
import io.confluent.kafka.schemaregistry.client.rest.RestService
import io.confluent.kafka.schemaregistry.client.rest.entities.{Schema, SchemaReference}

import java.util
import scala.jdk.CollectionConverters.*
import scala.jdk.OptionConverters.*
import scala.util.Try

class CachedSchemaRegistryClient(
    restService: RestService,
    cacheCapacity: Int,
    providers: util.List[SchemaProvider],
    originals: util.Map[String, ?],
    httpHeaders: util.Map[String, String]
) extends SchemaRegistryClient {
  restService.configure(originals, httpHeaders)

  private val providersByType: Map[String, SchemaProvider] = providers.asScala.map(p => p.schemaType() -> p).toMap

  private final class Lru[K, V] {
    private val map = new util.LinkedHashMap[K, V](16, 0.75f, true) {
      override def removeEldestEntry(eldest: util.Map.Entry[K, V]): Boolean = size() > math.max(cacheCapacity, 1)
    }
    def getOrElseUpdate(key: K, value: => V): V = {
      val cached = map.synchronized(Option(map.get(key)))
      cached.getOrElse {
        val v = value
        map.synchronized(map.put(key, v))
        v
      }
    }
    def put(key: K, value: V): Unit               = map.synchronized(map.put(key, value))
    def removeIf(p: K => Boolean): Unit           = map.synchronized(map.keySet().removeIf(k => p(k)))
    def clear(): Unit                             = map.synchronized(map.clear())
  }

  // keys of the per-subject caches: (subject, schema type, canonical text)
  private type SchemaKey = (String, String, String)
  private val schemaById      = new Lru[Integer, ParsedSchema]
  private val idBySchema      = new Lru[SchemaKey, Integer]
  private val versionBySchema = new Lru[SchemaKey, Integer]

  private def key(subject: String, schema: ParsedSchema): SchemaKey = (subject, schema.schemaType(), schema.canonicalString())

  private def provider(schemaType: String): SchemaProvider = {
    // A null or empty schema type is looked up as AVRO, and only the providers passed to the
    // constructor are known, so without an AVRO provider in that list the lookup throws here (and
    // parseSchema gives an empty Optional). The library's client instead falls back to its own
    // Avro provider when it is given no providers.
    val tpe = Option(schemaType).filter(_.nonEmpty).getOrElse("AVRO")
    providersByType.getOrElse(tpe, throw new IllegalArgumentException(s"No schema provider for schema type $tpe"))
  }

  // reference name -> schema text, each reference's own references first
  private def resolve(references: util.List[SchemaReference]): util.Map[String, String] = {
    val resolved = new util.LinkedHashMap[String, String]()
    def add(refs: util.List[SchemaReference]): Unit =
      if (refs != null) refs.forEach { ref =>
        if (!resolved.containsKey(ref.getName)) {
          val schema = restService.getVersion(ref.getSubject, ref.getVersion.toString, true)
          add(schema.getReferences)
          resolved.put(ref.getName, schema.getSchema)
        }
      }
    add(references)
    resolved
  }

  private def parseOrThrow(schemaType: String, schemaString: String, references: util.List[SchemaReference]): ParsedSchema =
    provider(schemaType).parseSchemaOrElseThrow(
      schemaString,
      Option(references).getOrElse(util.Collections.emptyList[SchemaReference]()),
      resolve(references)
    )

  private def metadata(s: Schema): SchemaMetadata = new SchemaMetadata(s.getId, s.getVersion, s.getSchemaType, s.getReferences, s.getSchema)

  private def forget(subject: String): Unit = {
    idBySchema.removeIf(_._1 == subject)
    versionBySchema.removeIf(_._1 == subject)
  }

  override def parseSchema(schemaType: String, schemaString: String, references: util.List[SchemaReference]): util.Optional[ParsedSchema] =
    Try(parseOrThrow(schemaType, schemaString, references)).toOption.toJava

  override def register(subject: String, schema: ParsedSchema): Int = register(subject, schema, false)

  override def register(subject: String, schema: ParsedSchema, normalize: Boolean): Int =
    idBySchema.getOrElseUpdate(
      key(subject, schema), {
        val id = restService.registerSchema(subject, schema.canonicalString(), schema.schemaType(), schema.references(), normalize, -1, -1)
        schemaById.put(id, schema)
        Integer.valueOf(id)
      }
    )

  override def register(subject: String, schema: ParsedSchema, version: Int, id: Int): Int = {
    val registered = restService.registerSchema(subject, schema.canonicalString(), schema.schemaType(), schema.references(), false, version, id)
    idBySchema.put(key(subject, schema), registered)
    registered
  }

  override def getSchemaById(id: Int): ParsedSchema = getSchemaBySubjectAndId(null, id)

  override def getSchemaBySubjectAndId(subject: String, id: Int): ParsedSchema =
    schemaById.getOrElseUpdate(
      id, {
        val s = restService.getId(id, subject)
        parseOrThrow(s.getSchemaType, s.getSchema, s.getReferences)
      }
    )

  override def getAllSubjectsById(id: Int): util.Collection[String] = restService.getAllSubjectsById(id)

  override def getLatestSchemaMetadata(subject: String): SchemaMetadata = metadata(restService.getVersion(subject, "latest", false))

  override def getSchemaMetadata(subject: String, version: Int): SchemaMetadata =
    metadata(restService.getVersion(subject, version.toString, false))

  override def getVersion(subject: String, schema: ParsedSchema): Int =
    versionBySchema.getOrElseUpdate(
      key(subject, schema),
      restService.lookUpSubjectVersion(subject, schema.canonicalString(), schema.schemaType(), schema.references(), false).getVersion
    )

  override def getAllVersions(subject: String): util.List[Integer] = restService.getAllVersions(subject)

  override def testCompatibility(subject: String, schema: ParsedSchema): Boolean =
    restService.testCompatibility(subject, schema.canonicalString(), schema.schemaType(), schema.references(), false)._1

  override def testCompatibilityVerbose(subject: String, schema: ParsedSchema): util.List[String] =
    restService.testCompatibility(subject, schema.canonicalString(), schema.schemaType(), schema.references(), true)._2.asJava

  override def updateCompatibility(subject: String, compatibility: String): String = restService.updateConfig(subject, compatibility)

  override def getCompatibility(subject: String): String = restService.getConfig(subject)

  override def setMode(mode: String): String = restService.setMode(mode, null)

  override def setMode(mode: String, subject: String): String = restService.setMode(mode, subject)

  override def getMode: String = restService.getMode(null)

  override def getMode(subject: String): String = restService.getMode(subject)

  override def getAllSubjects: util.Collection[String] = restService.getAllSubjects(false)

  override def getAllSubjects(lookupDeletedSubject: Boolean): util.Collection[String] = restService.getAllSubjects(lookupDeletedSubject)

  override def getId(subject: String, schema: ParsedSchema): Int = getId(subject, schema, false)

  override def getId(subject: String, schema: ParsedSchema, normalize: Boolean): Int =
    idBySchema.getOrElseUpdate(
      key(subject, schema),
      restService.lookUpSubjectVersion(subject, schema.canonicalString(), schema.schemaType(), schema.references(), normalize).getId
    )

  override def reset(): Unit = {
    schemaById.clear()
    idBySchema.clear()
    versionBySchema.clear()
  }

  override def deleteSchemaVersion(subject: String, version: String, permanently: Boolean): Integer = {
    forget(subject)
    restService.deleteSchemaVersion(subject, version, permanently)
  }

  override def deleteSubject(subject: String, permanently: Boolean): util.List[Integer] = {
    forget(subject)
    restService.deleteSubject(subject, permanently)
  }

  override def getByVersion(subject: String, version: Int, deleted: Boolean): Schema =
    restService.getVersion(subject, version.toString, deleted)

  override def deleteCompatibility(subject: String): Unit = restService.deleteConfig(subject)
}
