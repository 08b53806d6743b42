/*
 * Turns a parsed Avro schema or a parsed Protobuf file into a small sealed tree of type
 * descriptions that can be encoded as JSON with circe. AvroStructure.buildFrom walks an Avro
 * Schema recursively. It turns any record that is already on the current path into a reference.
 * ProtobufStructure.buildFrom walks the top-level types of a Wire ProtoFileElement and maps each
 * field's type text to a case. Hand-written encoders in each companion set the inner JSON shape,
 * and a derived encoder wraps the outer case.
 */
package io.alrelin.devtools.api.core.model.schemaregistry.subject

import com.squareup.wire.schema.internal.parser.EnumElement
import com.squareup.wire.schema.internal.parser.FieldElement
import com.squareup.wire.schema.internal.parser.MessageElement
import com.squareup.wire.schema.internal.parser.ProtoFileElement
import com.squareup.wire.schema.internal.parser.TypeElement
import io.circe.Encoder
import io.circe.derivation.ConfiguredEncoder
import io.circe.syntax.EncoderOps
import io.circe.Json
import io.alrelin.devtools.api.common.exceptions.ShouldNeverHappenError
import org.apache.avro.Schema

import scala.annotation.nowarn
import scala.jdk.CollectionConverters.CollectionHasAsScala

/**
 * Either an Avro tree or a list of Protobuf types; the encoder below is the only JSON entry point
 * for both.
 */
sealed trait SchemaStructure

object SchemaStructure {
  /**
   * Derived with circe's default Configuration, which has no discriminator, so a value is wrapped
   * in an object keyed by its case class name, e.g. {"AvroStructure": {"type": ...}}; inner values
   * use the hand-written AvroType and ProtobufType encoders.
   */
  @nowarn("msg=never used")
  implicit lazy val schemaStructureEncoder: Encoder[SchemaStructure] = ConfiguredEncoder.derived(using io.circe.derivation.Configuration.default)

  /**
   * The backquoted name makes the JSON key "type", so the wrapped content reads like an Avro
   * schema root.
   */
  final case class AvroStructure(`type`: AvroStructure.AvroType) extends SchemaStructure
  object AvroStructure {
    sealed trait AvroType
    object AvroType {
      case object AvroNull                                              extends AvroType
      case object AvroBoolean                                           extends AvroType
      case object AvroInt                                               extends AvroType
      case object AvroLong                                              extends AvroType
      case object AvroFloat                                             extends AvroType
      case object AvroDouble                                            extends AvroType
      case object AvroBytes                                             extends AvroType
      case object AvroString                                            extends AvroType
      final case class AvroRecord(name: String, fields: List[AvroRecord.AvroField]) extends AvroType
      object AvroRecord {
        final case class AvroField(name: String, avroType: AvroType)
        object AvroField {
          /**
           * Writes the key "type" rather than "avroType", following Avro's own field layout.
           */
          implicit val avroFieldEncoder: Encoder[AvroField] = field =>
            Json.obj("name" -> field.name.asJson, "type" -> field.avroType.asJson)
        }
      }
      final case class AvroEnum(name: String)            extends AvroType
      final case class AvroArray(items: AvroType)        extends AvroType
      final case class AvroMap(values: AvroType)         extends AvroType
      final case class AvroUnion(types: List[AvroType])  extends AvroType
      final case class AvroFixed(name: String)           extends AvroType
      /**
       * Only buildFrom creates this, when a record name recurs on the current path; it stands for
       * that outer record and carries no fields.
       */
      final case class AvroRef(name: String)             extends AvroType

      /**
       * Primitives become bare strings, and record, array and map become objects tagged by "type".
       * Fixed keeps only the word "fixed" and drops its name, while an enum keeps only its name.
       */
      implicit lazy val avroTypeEncoder: Encoder[AvroType] = {
        case AvroFixed(_)             => "fixed".asJson
        case AvroString               => "string".asJson
        case AvroBytes                => "bytes".asJson
        case AvroInt                  => "int".asJson
        case AvroLong                 => "long".asJson
        case AvroFloat                => "float".asJson
        case AvroDouble               => "double".asJson
        case AvroBoolean              => "boolean".asJson
        case AvroNull                 => "null".asJson
        // Encoded as a plain JSON array, e.g. a union of null and string gives ["null","string"].
        case AvroUnion(types)         => types.asJson
        case AvroRecord(name, fields) => Json.obj("type" -> "record".asJson, "name" -> name.asJson, "fields" -> fields.asJson)
        case AvroArray(items)         => Json.obj("type" -> "array".asJson, "items" -> items.asJson)
        case AvroMap(values)          => Json.obj("type" -> "map".asJson, "values" -> values.asJson)
        // Emitted as the bare enum name, not as an object, so it appears in the same position as a
        // primitive type name.
        case AvroEnum(name)           => name.asJson
        case AvroRef(name)            => Json.obj("ref" -> name.asJson)
      }
    }

    /**
     * Builds the tree depth first; visited is rebuilt per branch, so it holds only the record
     * names on the path from the root to the current node.
     */
    def buildFrom(schema: Schema): AvroStructure = {
      // Records already on the current path become references to avoid infinite recursion
      def recBuildFrom(schema: Schema, visited: Set[String]): AvroType = {
        import AvroType._
        schema.getType match {
          case Schema.Type.UNION =>
            // Unions do not add to visited, so a record reached through a union is still checked
            // against its enclosing records.
            AvroUnion(schema.getTypes.asScala.map(s => recBuildFrom(s, visited)).toList)
          case Schema.Type.RECORD =>
            // Example: record Node with field next of type union(null, Node) builds Node's fields
            // with visited = {Node}, so the inner Node becomes AvroRef("Node") and recursion
            // stops. A record reused in two sibling fields is not on either path, so it is
            // expanded in full both times.
            if (visited.contains(schema.getName)) AvroRef(schema.getName)
            else
              AvroRecord(
                schema.getName,
                schema.getFields.asScala.map { field =>
                  // The record's own name is added only for its fields, never for siblings, which
                  // keeps visited scoped to the current path.
                  AvroRecord.AvroField(field.name, recBuildFrom(field.schema, visited + schema.getName))
                }.toList
              )
          case Schema.Type.ARRAY   => AvroArray(recBuildFrom(schema.getElementType, visited))
          case Schema.Type.MAP     => AvroMap(recBuildFrom(schema.getValueType, visited))
          case Schema.Type.ENUM    => AvroEnum(schema.getName)
          case Schema.Type.FIXED   => AvroFixed(schema.getName)
          case Schema.Type.STRING  => AvroString
          case Schema.Type.BYTES   => AvroBytes
          case Schema.Type.INT     => AvroInt
          case Schema.Type.LONG    => AvroLong
          case Schema.Type.FLOAT   => AvroFloat
          case Schema.Type.DOUBLE  => AvroDouble
          case Schema.Type.BOOLEAN => AvroBoolean
          case Schema.Type.NULL    => AvroNull
        }
      }

      // The root starts with no records on its path.
      AvroStructure(recBuildFrom(schema, Set.empty))
    }
  }

  /**
   * Holds the file's top-level enums and messages in the order Wire returns them.
   */
  final case class ProtobufStructure(elements: List[ProtobufStructure.ProtobufType]) extends SchemaStructure
  object ProtobufStructure {
    sealed trait ProtobufType
    object ProtobufType {
      case object ProtobufDouble                                         extends ProtobufType
      case object ProtobufFloat                                          extends ProtobufType
      case object ProtobufInt32                                          extends ProtobufType
      case object ProtobufInt64                                          extends ProtobufType
      case object ProtobufUInt32                                         extends ProtobufType
      case object ProtobufUInt64                                         extends ProtobufType
      case object ProtobufSInt32                                         extends ProtobufType
      case object ProtobufSInt64                                         extends ProtobufType
      case object ProtobufFixed32                                        extends ProtobufType
      case object ProtobufFixed64                                        extends ProtobufType
      case object ProtobufSFixed32                                       extends ProtobufType
      case object ProtobufSFixed64                                       extends ProtobufType
      case object ProtobufBoolean                                        extends ProtobufType
      case object ProtobufString                                         extends ProtobufType
      case object ProtobufBytes                                          extends ProtobufType
      case object ProtobufAny                                            extends ProtobufType
      /**
       * Each element is a ProtobufField built from one field of the oneof group; the group's own
       * name is not kept.
       */
      final case class ProtobufOneOf(fields: List[ProtobufType])               extends ProtobufType
      final case class ProtobufMap(keyType: ProtobufType, valueType: ProtobufType) extends ProtobufType
      final case class ProtobufRef(name: String)                               extends ProtobufType
      final case class ProtobufEnum(name: String)                              extends ProtobufType
      final case class ProtobufMessage(name: String, fields: List[ProtobufType]) extends ProtobufType
      /**
       * Pairs a field name with its type, and is a ProtobufType so that fields, oneofs and nested
       * types can share one list inside a message.
       */
      final case class ProtobufField(name: String, protobufType: ProtobufType) extends ProtobufType

      /**
       * Scalars become bare strings; composite cases become objects tagged by "type", except
       * ProtobufField, whose "type" key holds the field's encoded type instead of a tag.
       */
      implicit lazy val protobufTypeEncoder: Encoder[ProtobufType] = {
        case ProtobufDouble                    => "double".asJson
        case ProtobufFloat                     => "float".asJson
        case ProtobufInt32                     => "int32".asJson
        case ProtobufInt64                     => "int64".asJson
        case ProtobufUInt32                    => "uint32".asJson
        case ProtobufUInt64                    => "uint64".asJson
        case ProtobufSInt32                    => "sint32".asJson
        case ProtobufSInt64                    => "sint64".asJson
        case ProtobufFixed32                   => "fixed32".asJson
        case ProtobufFixed64                   => "fixed64".asJson
        case ProtobufSFixed32                  => "sfixed32".asJson
        case ProtobufSFixed64                  => "sfixed64".asJson
        // The proto keyword is "bool", but this case is written out as "boolean".
        case ProtobufBoolean                   => "boolean".asJson
        case ProtobufString                    => "string".asJson
        case ProtobufBytes                     => "bytes".asJson
        case ProtobufAny                       => "any".asJson
        case ProtobufOneOf(types)              => Json.obj("type" -> "oneOf".asJson, "types" -> types.asJson)
        case ProtobufMap(key, value)           => Json.obj("type" -> "map".asJson, "key" -> key.asJson, "value" -> value.asJson)
        case ProtobufRef(name)                 => Json.obj("type" -> "ref".asJson, "name" -> name.asJson)
        case ProtobufEnum(name)                => Json.obj("type" -> "enum".asJson, "name" -> name.asJson)
        case ProtobufMessage(name, fields)     => Json.obj("type" -> "message".asJson, "name" -> name.asJson, "fields" -> fields.asJson)
        case ProtobufField(name, protobufType) => Json.obj("name" -> name.asJson, "type" -> protobufType.asJson)
      }
    }

    /**
     * Matches the field's type text exactly. Any text that is not a scalar, a map or
     * "google.protobuf.Any" becomes a ProtobufRef with the text unchanged, including enum types
     * and qualified message names.
     */
    private def buildFieldFromString(field: String): ProtobufType =
      field match {
        case "double"              => ProtobufType.ProtobufDouble
        case "float"               => ProtobufType.ProtobufFloat
        case "int32"               => ProtobufType.ProtobufInt32
        case "int64"               => ProtobufType.ProtobufInt64
        case "uint32"              => ProtobufType.ProtobufUInt32
        case "uint64"              => ProtobufType.ProtobufUInt64
        case "sint32"              => ProtobufType.ProtobufSInt32
        case "sint64"              => ProtobufType.ProtobufSInt64
        case "fixed32"             => ProtobufType.ProtobufFixed32
        case "fixed64"             => ProtobufType.ProtobufFixed64
        case "sfixed32"            => ProtobufType.ProtobufSFixed32
        case "sfixed64"            => ProtobufType.ProtobufSFixed64
        case "bool"                => ProtobufType.ProtobufBoolean
        case "string"              => ProtobufType.ProtobufString
        case "bytes"               => ProtobufType.ProtobufBytes
        // The key and value are trimmed before recursing, e.g. "map<string, Foo>" gives
        // ProtobufMap(ProtobufString, ProtobufRef("Foo")).
        case s"map<$key,$value>"   => ProtobufType.ProtobufMap(buildFieldFromString(key.trim()), buildFieldFromString(value.trim()))
        // Only this exact spelling is matched; a differently qualified Any falls through to
        // ProtobufRef.
        case "google.protobuf.Any" => ProtobufType.ProtobufAny
        case message               => ProtobufType.ProtobufRef(message)
      }

    /**
     * Keeps only the name and type; the field number, label and options are dropped.
     */
    private def buildField(field: FieldElement): ProtobufType =
      ProtobufType.ProtobufField(field.getName(), buildFieldFromString(field.getType()))

    /**
     * Converts each top-level type. Nested types are handled by recursing through buildType, so
     * enums and messages can nest to any depth.
     */
    def buildFrom(schema: ProtoFileElement): ProtobufStructure = {
      def buildType(typeElement: TypeElement): ProtobufType =
        typeElement match {
          case enumType: EnumElement =>
            ProtobufType.ProtobufEnum(enumType.getName())
          case message: MessageElement =>
            // Each oneof group becomes one ProtobufOneOf entry in the message's list.
            val oneOfs = message
              .getOneOfs()
              .asScala
              .map(oneOf => ProtobufType.ProtobufOneOf(oneOf.getFields().asScala.map(buildField).toList))
              .toList
            val fields = message.getFields().asScala.map(buildField)
            val nested = message.getNestedTypes().asScala.map(buildType).toList
            // The list is ordered as oneofs, then plain fields, then nested types, not in
            // declaration order. For example, a message with a field a, a oneof o and a nested
            // enum E yields [oneOf, a, E].
            ProtobufType.ProtobufMessage(message.getName(), oneOfs ++ fields ++ nested)
          // Any TypeElement other than an enum or a message stops the whole build with this error.
          case _ => throw ShouldNeverHappenError("Protobuf types can only be Enum or Message")
        }

      // Only getTypes() is read, so services, imports and options of the file do not appear in the
      // result.
      ProtobufStructure(schema.getTypes().asScala.toList.map(buildType))
    }
  }
}
