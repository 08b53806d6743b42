/*
 * Adapts a Confluent schema-registry client by forwarding each overridden client call unchanged to
 * a wrapped `client`, and adds two calls the base interface lacks: a compatibility lookup with no
 * subject and a listing of raw schema entities. SchemaRegistryWrapper holds the forwarding, and
 * SchemaRegistryClientWrapper supplies the concrete client plus a RestService used only for the
 * raw listing. No state of its own is kept, so caching and connection behaviour come from the
 * wrapped client and the RestService.
 */
package io.alrelin.devtools.api.core.adapters

import io.confluent.kafka.schemaregistry.ParsedSchema
import io.confluent.kafka.schemaregistry.client.rest.RestService
import io.confluent.kafka.schemaregistry.client.rest.entities.{Schema, SchemaReference}
import io.confluent.kafka.schemaregistry.client.{SchemaMetadata, SchemaRegistryClient}

import java.util

/**
 * Since every override here only forwards, an implementer can change one operation without
 * reimplementing the others.
 */
trait SchemaRegistryWrapper extends SchemaRegistryClient {
  /**
   * Target of all forwarded calls; the concrete class sets it as a constructor parameter, so it is
   * ready before any forwarding method can run.
   */
  val client: SchemaRegistryClient

  /**
   * Separate from the per-subject overload below; the concrete class answers it with the
   * registry-wide level.
   */
  def getCompatibility: String

  override def parseSchema(schemaType: String, schemaString: String, references: util.List[SchemaReference]): util.Optional[ParsedSchema] = client.parseSchema(schemaType, schemaString, references)

  override def register(subject: String, schema: ParsedSchema): Int = client.register(subject, schema)

  /**
   * The normalize flag is passed through as given, with no default applied here.
   */
  override def register(subject: String, schema: ParsedSchema, normalize: Boolean): Int = client.register(subject, schema, normalize)

  override def register(subject: String, schema: ParsedSchema, version: Int, id: Int): Int = client.register(subject, schema, version, id)

  override def getSchemaById(id: Int): ParsedSchema = client.getSchemaById(id)

  override def getSchemaBySubjectAndId(subject: String, id: Int): ParsedSchema = client.getSchemaBySubjectAndId(subject, id)

  override def getAllSubjectsById(id: Int): util.Collection[String] = client.getAllSubjectsById(id)

  override def getLatestSchemaMetadata(subject: String): SchemaMetadata = client.getLatestSchemaMetadata(subject)

  override def getSchemaMetadata(subject: String, version: Int): SchemaMetadata = client.getSchemaMetadata(subject, version)

  override def getVersion(subject: String, schema: ParsedSchema): Int = client.getVersion(subject, schema)

  override def getAllVersions(subject: String): util.List[Integer] = client.getAllVersions(subject)

  override def testCompatibility(subject: String, schema: ParsedSchema): Boolean = client.testCompatibility(subject, schema)

  override def testCompatibilityVerbose(subject: String, schema: ParsedSchema): util.List[String] = client.testCompatibilityVerbose(subject, schema)

  override def updateCompatibility(subject: String, compatibility: String): String = client.updateCompatibility(subject, compatibility)

  override def getCompatibility(subject: String): String = client.getCompatibility(subject)

  override def setMode(mode: String): String = client.setMode(mode)

  override def setMode(mode: String, subject: String): String = client.setMode(mode, subject)

  override def getMode: String = client.getMode

  override def getMode(subject: String): String = client.getMode(subject)

  override def getAllSubjects: util.Collection[String] = client.getAllSubjects

  override def getAllSubjects(lookupDeletedSubject: Boolean): util.Collection[String] = client.getAllSubjects(lookupDeletedSubject)

  override def getId(subject: String, schema: ParsedSchema): Int = client.getId(subject, schema)

  override def getId(subject: String, schema: ParsedSchema, normalize: Boolean): Int = client.getId(subject, schema, normalize)

  /**
   * Acts only on the wrapped client; the RestService held by the concrete class is left untouched.
   */
  override def reset(): Unit = client.reset()

  override def deleteSchemaVersion(subject: String, version: String, permanently: Boolean): Integer = client.deleteSchemaVersion(subject, version, permanently)

  override def deleteSubject(subject: String, permanently: Boolean): util.List[Integer] = client.deleteSubject(subject, permanently)

  override def getByVersion(subject: String, version: Int, deleted: Boolean): Schema = client.getByVersion(subject, version, deleted)

  override def deleteCompatibility(subject: String): Unit = client.deleteCompatibility(subject)

  def getRawSchemas: util.List[Schema] = ???
}

/**
 * Takes two collaborators so typed client calls and the raw REST listing can be served by
 * different objects.
 */
final class SchemaRegistryClientWrapper(override val client: SchemaRegistryClient, restService: RestService) extends SchemaRegistryWrapper {
  // A null subject asks the registry for its global compatibility level
  override def getCompatibility: String = client.getCompatibility(null)
  /**
   * A null subject prefix applies no filter, and the two false flags leave out deleted schemas and
   * return every version rather than only the latest.
   */
  override def getRawSchemas: util.List[Schema] = restService.getSchemas(null, false, false)
}
