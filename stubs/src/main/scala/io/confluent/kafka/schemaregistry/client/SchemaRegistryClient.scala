// Stand-in for the Confluent schema-registry library's SchemaRegistryClient interface and SchemaMetadata.
package io.confluent.kafka.schemaregistry.client

import io.confluent.kafka.schemaregistry.ParsedSchema
import io.confluent.kafka.schemaregistry.client.rest.entities.{Schema, SchemaReference}

import java.util

final class SchemaMetadata(id: Int, version: Int, schemaType: String, references: util.List[SchemaReference], schema: String) {
  def getId: Int                                = id
  def getVersion: Int                           = version
  def getSchemaType: String                     = schemaType
  def getReferences: util.List[SchemaReference] = references
  def getSchema: String                         = schema
}

/**
 * Every method here is abstract. The library's SchemaRegistryClient gives many of its methods
 * default bodies, so any class that extends this trait must define all of them.
 */
trait SchemaRegistryClient {
  def parseSchema(schemaType: String, schemaString: String, references: util.List[SchemaReference]): util.Optional[ParsedSchema]
  def register(subject: String, schema: ParsedSchema): Int
  def register(subject: String, schema: ParsedSchema, normalize: Boolean): Int
  def register(subject: String, schema: ParsedSchema, version: Int, id: Int): Int
  def getSchemaById(id: Int): ParsedSchema
  def getSchemaBySubjectAndId(subject: String, id: Int): ParsedSchema
  def getAllSubjectsById(id: Int): util.Collection[String]
  def getLatestSchemaMetadata(subject: String): SchemaMetadata
  def getSchemaMetadata(subject: String, version: Int): SchemaMetadata
  def getVersion(subject: String, schema: ParsedSchema): Int
  def getAllVersions(subject: String): util.List[Integer]
  def testCompatibility(subject: String, schema: ParsedSchema): Boolean
  def testCompatibilityVerbose(subject: String, schema: ParsedSchema): util.List[String]
  // subject null: the global level
  def updateCompatibility(subject: String, compatibility: String): String
  def getCompatibility(subject: String): String
  def setMode(mode: String): String
  def setMode(mode: String, subject: String): String
  def getMode: String
  def getMode(subject: String): String
  def getAllSubjects: util.Collection[String]
  def getAllSubjects(lookupDeletedSubject: Boolean): util.Collection[String]
  def getId(subject: String, schema: ParsedSchema): Int
  def getId(subject: String, schema: ParsedSchema, normalize: Boolean): Int
  def reset(): Unit
  def deleteSchemaVersion(subject: String, version: String, permanently: Boolean): Integer
  def deleteSubject(subject: String, permanently: Boolean): util.List[Integer]
  def getByVersion(subject: String, version: Int, deleted: Boolean): Schema
  def deleteCompatibility(subject: String): Unit
}
