package io.alrelin.serde.deserializers

import io.circe.Json
import org.apache.avro.generic.{GenericData, GenericFixed}

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets

/**
 * Renders Avro data as JSON text with Avro's generic representation, except that bytes and fixed
 * values are plain strings (one ISO-8859-1 character per byte), as JsonToAvro reads them back.
 */
class AlrelinGenericData extends GenericData {
  override protected def toString(datum: Any, buffer: java.lang.StringBuilder, seen: java.util.IdentityHashMap[AnyRef, AnyRef]): Unit =
    datum match {
      case bytes: ByteBuffer =>
        val copy = new Array[Byte](bytes.remaining())
        bytes.duplicate().get(copy)
        buffer.append(AlrelinGenericData.asJsonString(copy))
      case fixed: GenericFixed => buffer.append(AlrelinGenericData.asJsonString(fixed.bytes()))
      case other               => super.toString(other, buffer, seen)
    }
}

object AlrelinGenericData {
  private def asJsonString(bytes: Array[Byte]): String = Json.fromString(new String(bytes, StandardCharsets.ISO_8859_1)).noSpaces
}
