/*
 * Turns a produced value into an optional string tagged with a ProducedFormat, with one renderer
 * instance per kind of value. fromProducerType picks the instance for a ProducerType case and
 * casts it to that producer's path-dependent type T, so the caller gets a renderer typed for what
 * the producer emits. Scalars render through toString, bytes as Base64, JSON as compact text, and
 * null as no string at all.
 */
package io.alrelin.devtools.api.core.model.producer

import io.circe.Json
import io.alrelin.generation.avro.AvroGen
import io.alrelin.generation.protobuf.ProtoGen

import java.util.Base64

trait Renderer[A] {
  def producedFormat: ProducedFormat
  def render(data: A): Option[String]
  /**
   * Unchecked cast: a mismatched renderer fails only when render receives a value of another
   * class, so each fromProducerType case must pick the renderer for its real T.
   */
  private final def coerce[Out]: Renderer[Out] = this.asInstanceOf[Renderer[Out]]
}

object Renderer {
  /**
   * Summons whichever implicit Renderer[A] is in scope; the vals below are plain vals, not
   * implicits.
   */
  def apply[A](implicit renderer: Renderer[A]): Renderer[A] = renderer

  // binary renderers
  val nullRenderer: Renderer[Null] = new Renderer[Null] {
    override def producedFormat: ProducedFormat = ProducedFormat.Null
    // A null value has no text form, so the result is None rather than the string "null".
    override def render(data: Null): Option[String] = None
  }
  val stringRenderer: Renderer[String] = new Renderer[String] {
    override def producedFormat: ProducedFormat = ProducedFormat.String
    override def render(data: String): Option[String] = Some(data)
  }
  val longRenderer: Renderer[Long] = new Renderer[Long] {
    override def producedFormat: ProducedFormat = ProducedFormat.Long
    override def render(data: Long): Option[String] = Some(data.toString)
  }
  val doubleRenderer: Renderer[Double] = new Renderer[Double] {
    override def producedFormat: ProducedFormat = ProducedFormat.Double
    override def render(data: Double): Option[String] = Some(data.toString)
  }
  val floatRenderer: Renderer[Float] = new Renderer[Float] {
    override def producedFormat: ProducedFormat = ProducedFormat.Float
    override def render(data: Float): Option[String] = Some(data.toString)
  }
  val byteArrayRenderer: Renderer[Array[Byte]] = new Renderer[Array[Byte]] {
    override def producedFormat: ProducedFormat = ProducedFormat.Bytes
    // Standard Base64 with padding, e.g. bytes 1, 2, 3 render as AQID.
    override def render(data: Array[Byte]): Option[String] = Some(Base64.getEncoder.encodeToString(data))
  }

  // schema-full renderers
  val jsonRenderer: Renderer[Json] = new Renderer[Json] {
    override def producedFormat: ProducedFormat = ProducedFormat.Json
    override def render(data: Json): Option[String] = Some(data.noSpaces)
  }
  /**
   * Renders exactly like jsonRenderer, as compact JSON, but reports Avro as the format; used for
   * constant Avro payloads held as JSON.
   */
  val avroFromJsonRenderer: Renderer[Json] = new Renderer[Json] {
    override def producedFormat: ProducedFormat = ProducedFormat.Avro
    override def render(data: Json): Option[String] = Some(data.noSpaces)
  }
  val protoFromJsonRenderer: Renderer[Json] = new Renderer[Json] {
    override def producedFormat: ProducedFormat = ProducedFormat.Protobuf
    override def render(data: Json): Option[String] = Some(data.noSpaces)
  }
  val avroGenRenderer: Renderer[AvroGen] = new Renderer[AvroGen] {
    override def producedFormat: ProducedFormat = ProducedFormat.Avro
    // Uses the generated datum's toString, not a Circe encoding.
    override def render(data: AvroGen): Option[String] = Some(data.datum.toString)
  }
  val protoGenRenderer: Renderer[ProtoGen] = new Renderer[ProtoGen] {
    override def producedFormat: ProducedFormat = ProducedFormat.Protobuf
    override def render(data: ProtoGen): Option[String] = Some(data.asJsonString)
  }

  import ProducerType._
  /**
   * Constant and generated variants of the same scalar share one renderer, e.g. GenType.GenLong
   * gives longRenderer, so 42L renders as Some("42").
   */
  def fromProducerType(producerType: ProducerType): Renderer[producerType.T] =
    producerType match {
      case ConstType.Null | GenType.Null                                        => nullRenderer.coerce
      case ConstType.ConstString(_) | GenType.GenString(_, _, _)                => stringRenderer.coerce
      case ConstType.ConstLong(_) | GenType.GenLong(_, _)                       => longRenderer.coerce
      case ConstType.ConstDouble(_) | GenType.GenDouble(_, _)                   => doubleRenderer.coerce
      case ConstType.ConstFloat(_) | GenType.GenFloat(_, _)                     => floatRenderer.coerce
      case ConstType.ConstBytes(_) | GenType.GenBytes(_, _, _, _)               => byteArrayRenderer.coerce
      // Every JSON producer, with or without a schema registry, renders as compact JSON with
      // format Json.
      case ConstType.ConstJson(_) | GenType.Json | ConstType.ConstJsonWithConfluentLikeSchemaRegistry(_, _, _) |
          GenType.GenJsonWithConfluentLikeSchemaRegistry(_, _) | ConstType.ConstJsonWithGlueSchemaRegistry(_, _) |
          GenType.GenJsonWithGlueSchemaRegistry(_) =>
        jsonRenderer.coerce
      // Constants hold JSON and reuse its compact text under the Avro or Protobuf format, while
      // generated cases render from the AvroGen or ProtoGen value.
      case ConstType.ConstAvroWithConfluentLikeSchemaRegistry(_, _, _) => avroFromJsonRenderer.coerce
      case GenType.GenAvroWithConfluentLikeSchemaRegistry(_, _)        => avroGenRenderer.coerce
      case ConstType.ConstProtobufWithConfluentLikeSchemaRegistry(_, _, _) =>
        protoFromJsonRenderer.coerce
      case GenType.GenProtobufWithConfluentLikeSchemaRegistry(_, _) => protoGenRenderer.coerce
      // The Glue cases map to the same renderers as the Confluent-like cases above.
      case ConstType.ConstAvroWithGlueSchemaRegistry(_, _)          => avroFromJsonRenderer.coerce
      case GenType.GenAvroWithGlueSchemaRegistry(_)                 => avroGenRenderer.coerce
      case ConstType.ConstProtobufWithGlueSchemaRegistry(_, _)      => protoFromJsonRenderer.coerce
      case GenType.GenProtobufWithGlueSchemaRegistry(_)             => protoGenRenderer.coerce
    }
}
