// Stand-in for the Confluent schema-registry library's JSON Schema type, provider and envelope helper (over everit-json-schema).
package io.confluent.kafka.schemaregistry.json

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.fasterxml.jackson.databind.node.ObjectNode
import io.confluent.kafka.schemaregistry.{ParsedSchema, SchemaProvider}
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference
import org.everit.json.schema.Schema
import org.everit.json.schema.loader.SchemaLoader
import org.json.JSONTokener

import java.net.URI
import java.util.Collections

class JsonSchema(jsonNode: JsonNode, refs: java.util.List[SchemaReference], resolvedReferences: java.util.Map[String, String])
    extends ParsedSchema {
  def this(jsonNode: JsonNode) = this(jsonNode, Collections.emptyList[SchemaReference](), Collections.emptyMap[String, String]())
  def this(schemaString: String) = this(JsonSchema.mapper.readTree(schemaString))
  def this(schemaString: String, references: java.util.List[SchemaReference], resolvedReferences: java.util.Map[String, String]) =
    this(JsonSchema.mapper.readTree(schemaString), references, resolvedReferences)

  /**
   * The schema is loaded eagerly, so a malformed schema or unusable reference text throws from the
   * constructor. The library's JsonSchema loads its everit schema lazily, on first use.
   */
  private val schemaObj: Schema = {
    val builder = SchemaLoader.builder().schemaJson(JsonSchema.toOrgJson(jsonNode)).useDefaults(false)
    if (!(jsonNode.isObject && jsonNode.has("$schema"))) builder.draftV7Support()
    resolvedReferences.forEach((name, text) => builder.registerSchemaByURI(URI.create(name), new JSONTokener(text).nextValue()))
    builder.build().load().build()
  }

  override def schemaType(): String                           = JsonSchema.TYPE
  override def name(): String                                 = Option(schemaObj.getTitle).getOrElse("JsonSchema")
  override def canonicalString(): String                      = JsonSchema.mapper.writeValueAsString(jsonNode)
  override def rawSchema(): Schema                            = schemaObj
  override def references(): java.util.List[SchemaReference] = refs
  override def toString: String                               = canonicalString()

  def toJsonNode: JsonNode = jsonNode

  // Throws org.everit.json.schema.ValidationException when the value does not conform.
  def validate(value: JsonNode): Unit = schemaObj.validate(JsonSchema.toOrgJson(value))
}

object JsonSchema {
  val TYPE = "JSON"
  private[confluent] val mapper = new ObjectMapper()
  private def toOrgJson(node: JsonNode): AnyRef = new JSONTokener(mapper.writeValueAsString(node)).nextValue()
}

class JsonSchemaProvider extends SchemaProvider {
  override def schemaType(): String = JsonSchema.TYPE
  override def parseSchemaOrElseThrow(
      schemaString: String,
      references: java.util.List[SchemaReference],
      resolvedReferences: java.util.Map[String, String]
  ): ParsedSchema = new JsonSchema(schemaString, references, resolvedReferences)
}

object JsonSchemaUtils {
  // {"schema": <schema>, "payload": <value>}: the JSON serializer takes the schema from it instead of inferring one.
  def envelope(schema: JsonSchema, payload: JsonNode): ObjectNode = {
    val node = JsonSchema.mapper.createObjectNode()
    node.set[JsonNode]("schema", schema.toJsonNode)
    node.set[JsonNode]("payload", payload)
    node
  }

  private[confluent] def isEnvelope(node: JsonNode): Boolean =
    node != null && node.isObject && node.size() == 2 && node.has("schema") && node.has("payload")
}
