/*
 * Models what a producer emits as a sealed hierarchy with two branches: constant records
 * (ConstType) that carry a ready value, and generated records (GenType) that carry only the
 * settings for producing values. Each case fixes the abstract member T to the type it holds or
 * yields. Registry-backed cases mix in one of two marker traits, so code can match on the registry
 * family without listing every format. Confluent-like cases carry a subject name strategy and a
 * subject, and Glue cases carry a schema name.
 */
package io.alrelin.devtools.api.core.model.producer

import caliban.schema.{ArgBuilder, Schema}
import enumeratum.{Enum, EnumEntry}
import io.circe.Json
import io.alrelin.devtools.api.common.types.amazon.SchemaName
import io.alrelin.devtools.api.common.types.producer.{GenBytesLength, GenStringLength}
import io.alrelin.devtools.api.common.types.schemaregistry.SubjectName
import io.alrelin.devtools.api.core.model.producer.ProducerType.GenType.GenString.Charset
import io.alrelin.generation.avro.AvroGen
import io.alrelin.generation.protobuf.ProtoGen

/**
 * Represent the type of the produced records, and how to generate them
 */
sealed trait ProducerType {
  /**
   * Each case pins T to a concrete type. For example, ConstLong sets T = Long, so its value is a
   * Long, while GenAvroWithConfluentLikeSchemaRegistry sets T = AvroGen.
   */
  type T

}

object ProducerType {

  /**
   * Sealed, so only the two marker traits below extend it directly.
   */
  sealed trait WithSchemaRegistry

  // Marker for producer types backed by a Confluent-like schema registry
  sealed trait WithConfluentLikeSchemaRegistry extends WithSchemaRegistry

  // same for glue
  sealed trait WithGlueSchemaRegistry extends WithSchemaRegistry

  sealed trait ConstType extends ProducerType {
    /**
     * Typed by the path-dependent T, so a ConstString's value is statically a String and Null's is
     * scala.Null.
     */
    def value: T
  }

  object ConstType {
    case object Null extends ConstType {
      override type T = scala.Null
      /**
       * The null literal is the only value of scala.Null, so it is the only constant this case can
       * hold.
       */
      override val value: T = null
    }
    final case class ConstString(override val value: java.lang.String) extends ConstType {
      override type T = java.lang.String
    }
    final case class ConstLong(override val value: Long) extends ConstType {
      override type T = Long
    }
    final case class ConstDouble(override val value: Double) extends ConstType {
      override type T = Double
    }
    final case class ConstFloat(override val value: Float) extends ConstType {
      override type T = Float
    }
    /**
     * Case-class equality and hashing on an Array compare references, so two ConstBytes with equal
     * contents do not compare equal.
     */
    final case class ConstBytes(override val value: Array[Byte]) extends ConstType {
      override type T = Array[Byte]
    }
    final case class ConstJson(override val value: Json) extends ConstType {
      override type T = Json
    }
    /**
     * The Avro, JSON and Protobuf constant variants all hold their payload as circe Json; they
     * differ only in the case class and the format it names.
     */
    final case class ConstAvroWithConfluentLikeSchemaRegistry(
      override val value: Json,
      strategy: SubjectNameStrategy,
      subject: SubjectName
    ) extends ConstType
        with WithConfluentLikeSchemaRegistry {
      override type T = Json
    }
    final case class ConstJsonWithConfluentLikeSchemaRegistry(
      override val value: Json,
      strategy: SubjectNameStrategy,
      subject: SubjectName
    ) extends ConstType
        with WithConfluentLikeSchemaRegistry {
      override type T = Json
    }
    final case class ConstProtobufWithConfluentLikeSchemaRegistry(
      override val value: Json,
      strategy: SubjectNameStrategy,
      subject: SubjectName
    ) extends ConstType
        with WithConfluentLikeSchemaRegistry {
      override type T = Json
    }

    /**
     * The Glue variants replace the strategy and subject pair with a single schema name.
     */
    final case class ConstAvroWithGlueSchemaRegistry(
      override val value: Json,
      schemaName: SchemaName
    ) extends ConstType
        with WithGlueSchemaRegistry {
      override type T = Json
    }

    final case class ConstJsonWithGlueSchemaRegistry(
      override val value: Json,
      schemaName: SchemaName
    ) extends ConstType
        with WithGlueSchemaRegistry {
      override type T = Json
    }

    final case class ConstProtobufWithGlueSchemaRegistry(
      override val value: Json,
      schemaName: SchemaName
    ) extends ConstType
        with WithGlueSchemaRegistry {
      override type T = Json
    }
  }

  sealed trait GenType extends ProducerType

  object GenType {
    case object Null extends GenType {
      override type T = scala.Null
    }
    /**
     * Inside GenType this object shadows io.circe.Json, which is why the cases below write
     * io.circe.Json in full for their T.
     */
    case object Json extends GenType {
      override type T = io.circe.Json
    }
    final case class GenString(charset: Charset, minLength: GenStringLength, maxLength: GenStringLength)
        extends GenType {
      override type T = java.lang.String
    }
    object GenString {
      sealed trait Charset extends EnumEntry

      /**
       * findValues collects the three case objects below as the enum's values. The caliban Schema
       * and ArgBuilder are derived lazily so Charset can appear in GraphQL output and be read from
       * arguments.
       */
      object Charset extends Enum[Charset] {
        implicit lazy val schema: Schema[Any, Charset]       = Schema.Auto.derived
        implicit lazy val argBuilder: ArgBuilder[Charset]    = ArgBuilder.Auto.derived
        override def values: IndexedSeq[Charset]             = findValues
        case object UTF8 extends Charset
        case object Alphanumeric extends Charset
        case object ASCII extends Charset
      }
    }
    /**
     * min and max give the range for generated numbers; GenFloat and GenDouble follow the same
     * pattern.
     */
    final case class GenLong(min: Long, max: Long) extends GenType {
      override type T = Long
    }
    final case class GenFloat(min: Float, max: Float) extends GenType {
      override type T = Float
    }
    final case class GenDouble(min: Double, max: Double) extends GenType {
      override type T = Double
    }
    /**
     * min and max bound each generated byte value, while minLength and maxLength bound the array
     * length.
     */
    final case class GenBytes(min: Byte, max: Byte, minLength: GenBytesLength, maxLength: GenBytesLength)
        extends GenType {
      override type T = Array[Byte]
    }
    final case class GenAvroWithConfluentLikeSchemaRegistry(
      strategy: SubjectNameStrategy,
      subject: SubjectName
    ) extends GenType
        with WithConfluentLikeSchemaRegistry {
      /**
       * T is a generator type from the Avro generation library rather than Json. The JSON variant
       * uses circe Json, and the Protobuf variant uses ProtoGen.
       */
      override type T = AvroGen
    }
    final case class GenJsonWithConfluentLikeSchemaRegistry(
      strategy: SubjectNameStrategy,
      subject: SubjectName
    ) extends GenType
        with WithConfluentLikeSchemaRegistry {
      override type T = io.circe.Json
    }
    final case class GenProtobufWithConfluentLikeSchemaRegistry(
      strategy: SubjectNameStrategy,
      subject: SubjectName
    ) extends GenType
        with WithConfluentLikeSchemaRegistry {
      override type T = ProtoGen
    }

    /**
     * These mirror the Confluent-like generator cases, with the same T for each format, but are
     * keyed by a Glue schema name.
     */
    final case class GenAvroWithGlueSchemaRegistry(
      schemaName: SchemaName
    ) extends GenType
        with WithGlueSchemaRegistry {
      override type T = AvroGen
    }
    final case class GenJsonWithGlueSchemaRegistry(
      schemaName: SchemaName
    ) extends GenType
        with WithGlueSchemaRegistry {
      override type T = io.circe.Json
    }
    final case class GenProtobufWithGlueSchemaRegistry(
      schemaName: SchemaName
    ) extends GenType
        with WithGlueSchemaRegistry {
      override type T = ProtoGen
    }
  }

}
