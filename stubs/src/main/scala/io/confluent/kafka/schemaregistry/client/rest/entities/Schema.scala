// Stand-in for the Confluent schema-registry library's REST entities Schema and SchemaReference.
package io.confluent.kafka.schemaregistry.client.rest.entities

final case class SchemaReference(name: String, subject: String, version: Integer) {
  def getName: String     = name
  def getSubject: String  = subject
  def getVersion: Integer = version
}

// A registry answer without "schemaType" is an Avro schema.
final case class Schema(
    subject: String,
    version: Integer,
    id: Integer,
    schemaType: String,
    references: java.util.List[SchemaReference],
    schema: String
) {
  def getSubject: String                             = subject
  def getVersion: Integer                            = version
  def getId: Integer                                 = id
  def getSchemaType: String                          = schemaType
  def getReferences: java.util.List[SchemaReference] = references
  def getSchema: String                              = schema
}
