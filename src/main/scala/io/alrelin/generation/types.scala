/*
 * Describes, as a sealed hierarchy, the options for producing a value: ConstType cases carry a
 * fixed value, GenType cases carry the bounds, charset or schema that random generation works
 * from, and SchemaGenType is a third branch with no cases here. Each option exposes a type member
 * T that every case fixes to the Scala type it yields. String and byte length bounds use
 * zio-prelude subtypes of Int rather than bare Ints.
 */
package io.alrelin.generation

import com.google.protobuf.Descriptors.Descriptor
import enumeratum.Enum
import enumeratum.EnumEntry
import io.circe.Json
import io.alrelin.generation.avro.AvroGen
import io.alrelin.generation.avro.AvroDataGenerator.DEFAULT_AVRO_MAX_RECURSION
import io.alrelin.generation.protobuf.ProtoGen
import org.apache.avro.Schema
import zio.prelude.Subtype

object types {
  sealed trait GeneratorOptions {
    /**
     * Abstract here; each case object or class sets it, for example ConstLong sets T = Long, so
     * its value is a Long.
     */
    type T
  }

  sealed trait ConstType                                                                   extends GeneratorOptions {
    /**
     * Typed by T, so each constant case's constructor parameter has to match the T that case
     * declares.
     */
    def value: T
  }
  sealed trait GenType                                                                     extends GeneratorOptions
  sealed trait SchemaGenType                                                               extends GeneratorOptions

  object ConstType {
    case object Null                                         extends ConstType {
      override type T = scala.Null
      /**
       * The null constant's value is the literal null, typed as scala.Null through T.
       */
      override val value: T = null
    }
    final case class ConstString(override val value: String) extends ConstType {
      override type T = String
    }
    final case class ConstLong(override val value: Long)     extends ConstType {
      override type T = Long
    }
    final case class ConstDouble(override val value: Double) extends ConstType {
      override type T = Double
    }

    final case class ConstFloat(override val value: Float)   extends ConstType {
      override type T = Float
    }

    final case class ConstBytes(override val value: Array[Byte]) extends ConstType {
      override type T = Array[Byte]
    }

    final case class ConstJson(override val value: Json) extends ConstType {
      override type T = Json
    }
  }

  object GenType {
    case object Null                                                             extends GenType {
      override type T = scala.Null
    }
    case object AnyJson extends GenType {
      override type T = Json
    }
    /**
     * When not given, maxRecursion takes DEFAULT_AVRO_MAX_RECURSION; T is AvroGen, not a plain
     * value type.
     */
    final case class Avro(schema: Schema, maxRecursion: Int = DEFAULT_AVRO_MAX_RECURSION) extends GenType {
      override type T = AvroGen
    }
    /**
     * makeAllRequired is false unless set.
     */
    final case class Protobuf(descriptor: Descriptor, makeAllRequired: Boolean = false)  extends GenType {
      override type T = ProtoGen
    }
    final case class GenString(charset: GenString.Charset, minLength: GenStringLength, maxLength: GenStringLength)
        extends GenType {
      override type T = String
    }
    object GenString {
      sealed trait Charset extends EnumEntry
      object Charset       extends Enum[Charset] {
        /**
         * findValues gathers the case objects declared inside Charset, here UTF8, Alphanumeric and
         * ASCII.
         */
        override def values: IndexedSeq[Charset] = findValues

        case object UTF8         extends Charset
        case object Alphanumeric extends Charset
        case object ASCII        extends Charset
      }
    }
    final case class GenLong(min: Long, max: Long)                               extends GenType {
      override type T = Long
    }
    final case class GenFloat(min: Float, max: Float)                            extends GenType {
      override type T = Float
    }
    final case class GenDouble(min: Double, max: Double)                         extends GenType {
      override type T = Double
    }
    final case class GenBytes(min: Byte, max: Byte, minLength: GenBytesLength, maxLength: GenBytesLength)
        extends GenType {
      override type T = Array[Byte]
    }

    /**
     * A GenStringLength can be used wherever an Int is expected, but a bare Int must be wrapped
     * with GenStringLength(...) to become one.
     */
    object GenStringLength extends Subtype[Int]
    type GenStringLength = GenStringLength.Type
    object GenBytesLength  extends Subtype[Int]
    type GenBytesLength  = GenBytesLength.Type
  }
}
