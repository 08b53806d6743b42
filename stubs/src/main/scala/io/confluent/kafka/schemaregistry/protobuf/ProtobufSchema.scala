// Stand-in for the Confluent schema-registry library's Protobuf schema type and provider (wire-schema parser, protobuf-java descriptors).
package io.confluent.kafka.schemaregistry.protobuf

import com.google.protobuf.DescriptorProtos.{
  DescriptorProto,
  EnumDescriptorProto,
  EnumOptions,
  EnumValueDescriptorProto,
  FieldDescriptorProto,
  FieldOptions,
  FileDescriptorProto,
  MessageOptions,
  OneofDescriptorProto
}
import com.google.protobuf.Descriptors.{Descriptor, FileDescriptor}
import com.google.protobuf.{
  AnyProto,
  DescriptorProtos,
  DurationProto,
  DynamicMessage,
  EmptyProto,
  FieldMaskProto,
  StructProto,
  TimestampProto,
  WrappersProto
}
import com.squareup.wire.Syntax
import com.squareup.wire.schema.{Field, Location}
import com.squareup.wire.schema.internal.parser.*
import io.confluent.kafka.schemaregistry.{ParsedSchema, SchemaProvider}
import io.confluent.kafka.schemaregistry.client.rest.entities.SchemaReference

import java.util.Collections
import scala.collection.mutable
import scala.jdk.CollectionConverters.*

class ProtobufSchema(schemaString: String, refs: java.util.List[SchemaReference], resolvedReferences: java.util.Map[String, String])
    extends ParsedSchema {
  def this(schemaString: String) = this(schemaString, Collections.emptyList[SchemaReference](), Collections.emptyMap[String, String]())

  private val element: ProtoFileElement = ProtobufSchema.parse(schemaString)
  private val fileDescriptor: FileDescriptor =
    ProtobufSchema.build("default", element, resolvedReferences.asScala.toMap, mutable.Map.empty)

  override def schemaType(): String                           = ProtobufSchema.TYPE
  override def name(): String                                 = toDescriptor.getFullName
  override def canonicalString(): String                      = element.toSchema
  override def rawSchema(): ProtoFileElement                  = element
  override def references(): java.util.List[SchemaReference] = refs
  override def toString: String                               = canonicalString()

  // The first message of the file.
  def toDescriptor: Descriptor =
    fileDescriptor.getMessageTypes.asScala.headOption
      .getOrElse(throw new IllegalArgumentException("Protobuf schema has no message type"))

  def newMessageBuilder: DynamicMessage.Builder = DynamicMessage.newBuilder(toDescriptor)

  // Path of a message in the file: top-level index, then nested indexes.
  private[confluent] def messageIndexes(fullName: String): Option[List[Int]] = {
    def search(ds: Iterable[Descriptor], path: List[Int]): Option[List[Int]] =
      ds.zipWithIndex.iterator.map { case (d, i) =>
        if (d.getFullName == fullName) Some((i :: path).reverse) else search(d.getNestedTypes.asScala, i :: path)
      }.collectFirst { case Some(p) => p }
    search(fileDescriptor.getMessageTypes.asScala, Nil)
  }

  private[confluent] def descriptorAt(indexes: List[Int]): Descriptor =
    indexes.tail.foldLeft(fileDescriptor.getMessageTypes.get(indexes.head))((d, i) => d.getNestedTypes.get(i))
}

object ProtobufSchema {
  val TYPE = "PROTOBUF"

  private def parse(text: String): ProtoFileElement = ProtoParser.Companion.parse(Location.get(""), text)

  /**
   * Only these eight files resolve without references; any other import must appear in
   * resolvedReferences, or build throws IllegalArgumentException. The library's ProtobufSchema
   * bundles further dependencies, such as google/protobuf/api.proto.
   */
  private val wellKnown: Map[String, FileDescriptor] = Map(
    "google/protobuf/any.proto"        -> AnyProto.getDescriptor,
    "google/protobuf/duration.proto"   -> DurationProto.getDescriptor,
    "google/protobuf/empty.proto"      -> EmptyProto.getDescriptor,
    "google/protobuf/field_mask.proto" -> FieldMaskProto.getDescriptor,
    "google/protobuf/struct.proto"     -> StructProto.getDescriptor,
    "google/protobuf/timestamp.proto"  -> TimestampProto.getDescriptor,
    "google/protobuf/wrappers.proto"   -> WrappersProto.getDescriptor,
    "google/protobuf/descriptor.proto" -> DescriptorProtos.getDescriptor
  )

  private def build(
      fileName: String,
      file: ProtoFileElement,
      resolved: Map[String, String],
      built: mutable.Map[String, FileDescriptor]
  ): FileDescriptor = {
    val imports = file.getImports.asScala.toList ++ file.getPublicImports.asScala.toList
    val deps = imports.map { imp =>
      wellKnown.get(imp).orElse(built.get(imp)).getOrElse {
        val text = resolved.getOrElse(imp, throw new IllegalArgumentException(s"Unresolved protobuf import: $imp"))
        val dep  = build(imp, parse(text), resolved, built)
        built.put(imp, dep)
        dep
      }
    }
    val proto3 = file.getSyntax == Syntax.PROTO_3
    val fb     = FileDescriptorProto.newBuilder().setName(fileName).setSyntax(if (proto3) "proto3" else "proto2")
    Option(file.getPackageName).foreach(fb.setPackage)
    imports.foreach(fb.addDependency)
    file.getPublicImports.asScala.indices.foreach(i => fb.addPublicDependency(file.getImports.size + i))
    // Only messages and enums reach the descriptor, and services are skipped, whereas the
    // library's ProtobufSchema keeps the services declared in the file.
    file.getTypes.asScala.foreach {
      case m: MessageElement => fb.addMessageType(message(m, proto3))
      case e: EnumElement    => fb.addEnumType(enumType(e))
      case _                 => ()
    }
    FileDescriptor.buildFrom(fb.build(), deps.toArray)
  }

  private val scalarTypes: Map[String, FieldDescriptorProto.Type] = {
    import FieldDescriptorProto.Type.*
    Map(
      "double" -> TYPE_DOUBLE, "float" -> TYPE_FLOAT, "int64" -> TYPE_INT64, "uint64" -> TYPE_UINT64, "int32" -> TYPE_INT32,
      "fixed64" -> TYPE_FIXED64, "fixed32" -> TYPE_FIXED32, "bool" -> TYPE_BOOL, "string" -> TYPE_STRING, "bytes" -> TYPE_BYTES,
      "uint32" -> TYPE_UINT32, "sfixed32" -> TYPE_SFIXED32, "sfixed64" -> TYPE_SFIXED64, "sint32" -> TYPE_SINT32, "sint64" -> TYPE_SINT64
    )
  }

  private def setType(fb: FieldDescriptorProto.Builder, tpe: String): Unit =
    scalarTypes.get(tpe) match {
      case Some(t) => fb.setType(t)
      case None    => fb.setTypeName(tpe) // resolved (message or enum) by protobuf-java against the scope
    }

  private def message(m: MessageElement, proto3: Boolean): DescriptorProto = {
    val b = DescriptorProto.newBuilder().setName(m.getName)
    val proto3Optionals = mutable.ListBuffer.empty[FieldDescriptorProto.Builder]
    val mapEntries      = mutable.ListBuffer.empty[DescriptorProto.Builder]

    def field(f: FieldElement, oneof: Option[Int]): FieldDescriptorProto.Builder = {
      val fb = FieldDescriptorProto.newBuilder().setName(f.getName).setNumber(f.getTag)
      fb.setLabel(f.getLabel match {
        case Field.Label.REPEATED => FieldDescriptorProto.Label.LABEL_REPEATED
        case Field.Label.REQUIRED => FieldDescriptorProto.Label.LABEL_REQUIRED
        case _                    => FieldDescriptorProto.Label.LABEL_OPTIONAL
      })
      val tpe = f.getType
      if (tpe.startsWith("map<")) {
        val Array(k, v) = tpe.stripPrefix("map<").stripSuffix(">").split(",", 2).map(_.trim)
        val entryName   = f.getName.split("_").filter(_.nonEmpty).map(_.capitalize).mkString + "Entry"
        val entry = DescriptorProto.newBuilder().setName(entryName).setOptions(MessageOptions.newBuilder().setMapEntry(true))
        Seq("key" -> k, "value" -> v).zipWithIndex.foreach { case ((n, t), i) =>
          val eb = FieldDescriptorProto.newBuilder().setName(n).setNumber(i + 1).setLabel(FieldDescriptorProto.Label.LABEL_OPTIONAL)
          setType(eb, t)
          entry.addField(eb)
        }
        mapEntries += entry
        fb.setLabel(FieldDescriptorProto.Label.LABEL_REPEATED).setTypeName(entryName)
      } else setType(fb, tpe)
      Option(f.getDefaultValue).foreach(fb.setDefaultValue)
      Option(f.getJsonName).foreach(fb.setJsonName)
      f.getOptions.asScala.find(_.getName == "packed").foreach(o => fb.setOptions(FieldOptions.newBuilder().setPacked(o.getValue.toString == "true")))
      oneof.foreach(fb.setOneofIndex)
      fb
    }

    m.getFields.asScala.foreach { f =>
      val fb = field(f, None)
      if (proto3 && f.getLabel == Field.Label.OPTIONAL) proto3Optionals += fb.setProto3Optional(true) else b.addField(fb)
    }
    m.getOneOfs.asScala.zipWithIndex.foreach { case (o, i) =>
      b.addOneofDecl(OneofDescriptorProto.newBuilder().setName(o.getName))
      o.getFields.asScala.foreach(f => b.addField(field(f, Some(i))))
    }
    // proto3 "optional" fields each get a synthetic oneof, declared after the real ones
    proto3Optionals.foreach { fb =>
      fb.setOneofIndex(b.getOneofDeclCount)
      b.addOneofDecl(OneofDescriptorProto.newBuilder().setName("_" + fb.getName))
      b.addField(fb)
    }
    m.getNestedTypes.asScala.foreach {
      case nm: MessageElement => b.addNestedType(message(nm, proto3))
      case ne: EnumElement    => b.addEnumType(enumType(ne))
      case _                  => ()
    }
    // after the declared nested types, so those keep their declaration indexes (message indexes)
    mapEntries.foreach(b.addNestedType)
    b.build()
  }

  private def enumType(e: EnumElement): EnumDescriptorProto = {
    val b         = EnumDescriptorProto.newBuilder().setName(e.getName)
    val constants = e.getConstants.asScala
    constants.foreach(c => b.addValue(EnumValueDescriptorProto.newBuilder().setName(c.getName).setNumber(c.getTag)))
    // allow_alias is set here only because two constants share a tag, and no other option written
    // on the enum is carried over. The library's ProtobufSchema copies enum options declared in
    // the schema text.
    if (constants.map(_.getTag).distinct.size != constants.size) b.setOptions(EnumOptions.newBuilder().setAllowAlias(true))
    b.build()
  }
}

class ProtobufSchemaProvider extends SchemaProvider {
  override def schemaType(): String = ProtobufSchema.TYPE
  override def parseSchemaOrElseThrow(
      schemaString: String,
      references: java.util.List[SchemaReference],
      resolvedReferences: java.util.Map[String, String]
  ): ParsedSchema = new ProtobufSchema(schemaString, references, resolvedReferences)
}
