package io.alrelin.generation.protobuf

import com.google.protobuf.Descriptors.{Descriptor, FieldDescriptor}
import com.google.protobuf.Descriptors.FieldDescriptor.JavaType
import com.google.protobuf.util.JsonFormat
import com.google.protobuf.{ByteString, DynamicMessage}
import nyaya.gen.{Gen, SizeSpec}

import scala.jdk.CollectionConverters.*

/** A generated message: its wire bytes and its JSON form. */
final case class ProtoGen(raw: Array[Byte], asJsonString: String)

/**
 * Random messages for a descriptor. Optional fields are left out at random unless makeAllRequired;
 * repeated fields get 0 to 3 elements (at least 1 with makeAllRequired); a message type nested in
 * itself is cut off after maxRecursion levels.
 */
final class ProtobufGenerator(makeAllRequired: Boolean = false) {
  private val maxRecursion = 1

  def generate(descriptor: Descriptor): Gen[ProtoGen] =
    message(descriptor, Map.empty).map { m =>
      ProtoGen(m.toByteArray, JsonFormat.printer().print(m))
    }

  private def message(descriptor: Descriptor, depth: Map[String, Int]): Gen[DynamicMessage] = {
    val nextDepth = depth.updated(descriptor.getFullName, depth.getOrElse(descriptor.getFullName, 0) + 1)
    // Only one field of a oneof may be set: the first of each group is kept.
    val fields = descriptor.getFields.asScala.toList.filter(f =>
      Option(f.getRealContainingOneof).forall(_.getFields.get(0) == f) && canGenerate(f, nextDepth)
    )
    Gen
      .sequence[List, Option[(FieldDescriptor, AnyRef)]](fields.map(field(_, nextDepth)))
      .map { values =>
        val builder = DynamicMessage.newBuilder(descriptor)
        values.flatten.foreach { case (f, v) => builder.setField(f, v) }
        builder.buildPartial()
      }
  }

  private def canGenerate(f: FieldDescriptor, depth: Map[String, Int]): Boolean =
    f.getJavaType != JavaType.MESSAGE || depth.getOrElse(f.getMessageType.getFullName, 0) <= maxRecursion

  private def field(f: FieldDescriptor, depth: Map[String, Int]): Gen[Option[(FieldDescriptor, AnyRef)]] = {
    val value: Gen[AnyRef] =
      if (f.isRepeated) single(f, depth).list(SizeSpec.OneOf(if (makeAllRequired) 1 to 3 else 0 to 3)).map(_.asJava)
      else single(f, depth)
    if (makeAllRequired || f.isRequired) value.map(v => Some(f -> v))
    else Gen.boolean.flatMap(present => if (present) value.map(v => Some(f -> v)) else Gen.pure(None))
  }

  private def single(f: FieldDescriptor, depth: Map[String, Int]): Gen[AnyRef] =
    f.getJavaType match {
      case JavaType.INT         => Gen.int.map(Int.box)
      case JavaType.LONG        => Gen.long.map(Long.box)
      case JavaType.FLOAT       => Gen.chooseFloat(-1000f, 1000f).map(Float.box)
      case JavaType.DOUBLE      => Gen.chooseDouble(-1000d, 1000d).map(Double.box)
      case JavaType.BOOLEAN     => Gen.boolean.map(Boolean.box)
      case JavaType.STRING      => Gen.stringOf(Gen.alphaNumeric, SizeSpec.OneOf(0 to 20))
      case JavaType.BYTE_STRING => Gen.byte.list(SizeSpec.OneOf(0 to 20)).map(b => ByteString.copyFrom(b.toArray))
      case JavaType.ENUM        => Gen.choose_!(f.getEnumType.getValues.asScala)
      case JavaType.MESSAGE     => message(f.getMessageType, depth)
    }
}
