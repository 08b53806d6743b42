// Stand-in for the Confluent schema-registry library's ParsedSchema and SchemaProvider.
package io.confluent.kafka.schemaregistry

import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference

trait ParsedSchema {
  def schemaType(): String
  def name(): String
  def canonicalString(): String
  def rawSchema(): AnyRef
  def references(): java.util.List[SchemaReference]
}

trait SchemaProvider {
  def schemaType(): String
  // resolvedReferences: import/reference name -> schema text, dependencies first; throws on an invalid schema
  def parseSchemaOrElseThrow(
      schemaString: String,
      references: java.util.List[SchemaReference],
      resolvedReferences: java.util.Map[String, String]
  ): ParsedSchema
}
