// Stand-in for the Confluent schema-registry library's Avro schema type and provider (over Apache Avro).
package io.confluent.kafka.schemaregistry.avro

import io.confluent.kafka.schemaregistry.{ParsedSchema, SchemaProvider}
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference
import org.apache.avro.Schema

import java.util.Collections

class AvroSchema(schemaObj: Schema, refs: java.util.List[SchemaReference]) extends ParsedSchema {
  def this(schemaObj: Schema) = this(schemaObj, Collections.emptyList[SchemaReference]())
  def this(schemaString: String) = this(AvroSchema.parse(schemaString, Collections.emptyMap[String, String]()))
  def this(schemaString: String, references: java.util.List[SchemaReference], resolvedReferences: java.util.Map[String, String]) =
    this(AvroSchema.parse(schemaString, resolvedReferences), references)

  override def schemaType(): String                              = AvroSchema.TYPE
  override def name(): String                                    = schemaObj.getFullName
  override def canonicalString(): String                         = schemaObj.toString
  override def rawSchema(): Schema                               = schemaObj
  override def references(): java.util.List[SchemaReference]    = refs
  override def toString: String                                  = canonicalString()
}

object AvroSchema {
  val TYPE = "AVRO"

  // Referenced schemas are parsed first into the same parser, so their named types are known.
  private def parse(schemaString: String, resolvedReferences: java.util.Map[String, String]): Schema = {
    val parser = new Schema.Parser()
    resolvedReferences.values().forEach(s => parser.parse(s))
    parser.parse(schemaString)
  }
}

class AvroSchemaProvider extends SchemaProvider {
  override def schemaType(): String = AvroSchema.TYPE
  override def parseSchemaOrElseThrow(
      schemaString: String,
      references: java.util.List[SchemaReference],
      resolvedReferences: java.util.Map[String, String]
  ): ParsedSchema = new AvroSchema(schemaString, references, resolvedReferences)
}
