/*
 * Builds zio-kafka deserializers that turn key or value bytes into DeserializedData: a format tag,
 * a text rendering and, for registry formats, the schema id. Every one goes through `of`, which
 * maps a null payload to None and decodes on the blocking pool, so a thrown exception becomes a
 * failed effect. Fixed formats are plain vals. `customAvro` and `customProtobuf` parse their
 * schema once and return Left if it is invalid. The ConfluentSchemaRegistry builders wrap the
 * registry library's deserializers. Avro output is rendered through AlrelinGenericData, Protobuf
 * through JsonFormat.
 */
package io.alrelin.serde.deserializers

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}
import com.google.protobuf.{Descriptors, DynamicMessage, Message}
import com.google.protobuf.util.JsonFormat
import io.alrelin.serde.{AvroSchema, ProtobufSchema}
import io.alrelin.serde.domain.{DeserializedData, DeserializedFormat}
import io.alrelin.serde.domain.DeserializedFormat.*
import io.circe.parser
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient
import io.confluent.kafka.serializers.KafkaAvroDeserializer
import io.confluent.kafka.serializers.json.KafkaJsonSchemaDeserializer
import io.confluent.kafka.serializers.protobuf.KafkaProtobufDeserializer
import org.apache.avro.file.DataFileStream
import org.apache.avro.generic.{GenericContainer, GenericDatumReader}
import org.apache.avro.io.DecoderFactory
import org.apache.kafka.common.header.Headers
import org.apache.kafka.common.utils.ByteUtils
import org.msgpack.core.MessagePack
import zio.kafka.serde.Deserializer
import zio.{RIO, ZIO}

import java.io.ByteArrayInputStream
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.util.Base64
import scala.jdk.CollectionConverters.*
import scala.util.Try

/** Deserializers of keys and values into DeserializedData, one per format. */
object Deserializers {
  type DataDeserializer = Deserializer[Any, Option[DeserializedData]]

  /**
   * One shared renderer, used for every Avro datum.
   */
  val genericData: AlrelinGenericData = new AlrelinGenericData

  private val mapper = new ObjectMapper()

  private[deserializers] def protobufToJson(message: Message): String = JsonFormat.printer().print(message)

  /** Avro datum (record, primitive or bytes) as JSON text. */
  private def avroToJson(datum: Any): String = datum match {
    // Raw byte arrays are wrapped so they take AlrelinGenericData's ByteBuffer branch and render
    // as a JSON string.
    case bytes: Array[Byte] => genericData.toString(ByteBuffer.wrap(bytes))
    case other              => genericData.toString(other)
  }

  /**
   * Records and other containers give their full schema name and null gives "null". Any other
   * value gives its JVM class name, for example "Long" for a java.lang.Long.
   */
  private def avroName(datum: Any): String = datum match {
    case c: GenericContainer => c.getSchema.getFullName
    case null                => "null"
    case other               => other.getClass.getSimpleName
  }

  /** A null payload gives None; anything else goes through `f`, on the blocking pool. */
  private def of(f: (String, Headers, Array[Byte]) => DeserializedData): DataDeserializer =
    new Deserializer[Any, Option[DeserializedData]] {
      override def deserialize(topic: String, headers: Headers, data: Array[Byte]): RIO[Any, Option[DeserializedData]] =
        // `attemptBlocking` turns any exception thrown by `f` into a failure of the effect.
        if (data == null) ZIO.none else ZIO.attemptBlocking(Some(f(topic, headers, data)))
    }

  /** The schema id of the registry wire format (magic byte 0, then a 4-byte id). */
  private def registryId(data: Array[Byte]): Option[String] =
    // At least 5 bytes starting with 0 are required. The id is read big-endian, so bytes 00 00 00
    // 00 2A give "42". Otherwise the result is None.
    Option.when(data.length >= 5 && data(0) == 0)(ByteBuffer.wrap(data, 1, 4).getInt.toString)

  /**
   * Malformed UTF-8 sequences are replaced rather than rejected, by the String constructor.
   */
  val string: DataDeserializer = of((_, _, data) => DeserializedData(DeserializedString, new String(data, StandardCharsets.UTF_8)))

  /** Fails on text that is not JSON. */
  val json: DataDeserializer = of { (_, _, data) =>
    val text = new String(data, StandardCharsets.UTF_8)
    // The parse only checks the text is JSON; the original text is kept unchanged.
    parser.parse(text).fold(throw _, _ => DeserializedData(DeserializedJson, text))
  }

  val bytes: DataDeserializer = of((_, _, data) => DeserializedData(DeserializedBytes, Base64.getEncoder.encodeToString(data)))

  /**
   * The length must match exactly and numbers are read big-endian. For example, 7 bytes fail with
   * "Expected 8 bytes, got 7".
   */
  val long: DataDeserializer   = of((_, _, data) => DeserializedData(DeserializedLong, fixedSize(data, 8).getLong.toString))
  val float: DataDeserializer  = of((_, _, data) => DeserializedData(DeserializedFloat, fixedSize(data, 4).getFloat.toString))
  val double: DataDeserializer = of((_, _, data) => DeserializedData(DeserializedDouble, fixedSize(data, 8).getDouble.toString))

  private def fixedSize(data: Array[Byte], size: Int): ByteBuffer =
    if (data.length == size) ByteBuffer.wrap(data)
    else throw new IllegalArgumentException(s"Expected $size bytes, got ${data.length}")

  val messagePack: DataDeserializer = of { (_, _, data) =>
    val unpacker = MessagePack.newDefaultUnpacker(data)
    // Only the first MessagePack value is unpacked and rendered as JSON.
    try DeserializedData(DeserializedMessagePack, unpacker.unpackValue().toJson)
    finally unpacker.close()
  }

  /** An Avro container file: its records as a JSON array, or the record alone when there is one. */
  val embeddedAvro: DataDeserializer = of { (_, _, data) =>
    // With no reader schema given, the reader uses the writer schema from the file header.
    val stream = new DataFileStream[Any](new ByteArrayInputStream(data), new GenericDatumReader[Any]())
    try {
      val records = stream.iterator().asScala.map(avroToJson).toList
      // One record is returned as is, zero records give "[]", and several are joined into a JSON
      // array.
      DeserializedData(DeserializedEmbeddedAvro, records match {
        case single :: Nil => single
        case many          => many.mkString("[", ",", "]")
      })
    } finally stream.close()
  }

  /** Avro binary data of a given schema; with confluentEncoding the magic byte and schema id are skipped. */
  def customAvro(schema: String, confluentEncoding: Boolean): Either[Throwable, DataDeserializer] =
    // The schema and reader are built once and reused on every call.
    AvroSchema.parseSchema(schema).map { parsed =>
      val avroSchema = parsed.schema
      val reader     = new GenericDatumReader[Any](avroSchema)
      of { (_, _, data) =>
        // The 5 skipped bytes are not checked for the magic byte or the id.
        val offset  = if (confluentEncoding) 5 else 0
        val decoder = DecoderFactory.get().binaryDecoder(data, offset, data.length - offset, null)
        DeserializedData(DeserializedAvro(avroSchema.getFullName), avroToJson(reader.read(null, decoder)))
      }
    }

  /**
   * Protobuf data of a given schema, read as its first message type. With confluentEncoding the magic byte and
   * schema id are skipped and the message indexes that follow choose the message type.
   */
  def customProtobuf(schema: String, confluentEncoding: Boolean): Either[Throwable, DataDeserializer] =
    ProtobufSchema.parseSchema(schema).map { parsed =>
      of { (_, _, data) =>
        val (descriptor, payload) =
          // Without the registry framing, the descriptor is the schema's first message type.
          if (!confluentEncoding) parsed.descriptor -> data
          else {
            val buffer  = ByteBuffer.wrap(data, 5, data.length - 5)
            // After the 5-byte header comes a varint count, then that many varint indexes. A count
            // of 0 stands for [0], the first top-level message.
            val count   = ByteUtils.readVarint(buffer)
            val indexes = if (count == 0) List(0) else List.fill(count)(ByteUtils.readVarint(buffer))
            // The payload is whatever follows the indexes.
            descriptorAt(parsed.descriptor.getFile, indexes) -> data.slice(buffer.position(), data.length)
          }
        val message = DynamicMessage.parseFrom(descriptor, payload)
        DeserializedData(DeserializedProtobuf(descriptor.getFullName), protobufToJson(message))
      }
    }

  private def descriptorAt(file: Descriptors.FileDescriptor, indexes: List[Int]): Descriptors.Descriptor =
    // The first index picks a top-level message, and each later index picks a nested type. So [1,
    // 0] means the first nested type of the second message.
    indexes.tail.foldLeft(file.getMessageTypes.get(indexes.head))((d, i) => d.getNestedTypes.get(i))

  object ConfluentSchemaRegistry {

    def makeRawAvro(client: SchemaRegistryClient, isKey: Boolean): Try[KafkaAvroDeserializer] =
      Try(new KafkaAvroDeserializer(client))

    def makeRawJson(client: SchemaRegistryClient, isKey: Boolean): Try[KafkaJsonSchemaDeserializer[JsonNode]] =
      Try {
        val deserializer = new KafkaJsonSchemaDeserializer[JsonNode](client)
        // Configured with an empty map; `isKey` tells the deserializer whether it reads keys or
        // values.
        deserializer.configure(java.util.Map.of[String, AnyRef](), isKey)
        deserializer
      }

    def makeAvro(client: SchemaRegistryClient, isKey: Boolean): Try[DataDeserializer] =
      makeRawAvro(client, isKey).map { avro =>
        of { (topic, headers, data) =>
          // The registry library resolves the writer schema from the id in the bytes.
          val datum = avro.deserialize(topic, headers, data)
          DeserializedData(DeserializedAvroSR(avroName(datum)), avroToJson(datum), registryId(data))
        }
      }

    def makeProtobuf(client: SchemaRegistryClient, isKey: Boolean): Try[DataDeserializer] =
      Try(new KafkaProtobufDeserializer[Message](client)).map { protobuf =>
        of { (topic, headers, data) =>
          val message = protobuf.deserialize(topic, headers, data)
          DeserializedData(DeserializedProtobufSR(message.getDescriptorForType.getFullName), protobufToJson(message), registryId(data))
        }
      }

    def makeJson(client: SchemaRegistryClient, isKey: Boolean): Try[DataDeserializer] =
      makeRawJson(client, isKey).map { jsonSchema =>
        of { (topic, headers, data) =>
          val node  = jsonSchema.deserialize(topic, headers, data)
          // The tag carries the schema's name, fetched by id from the client. It is None when the
          // id can't be read or the schema has no name.
          val title = registryId(data).flatMap(id => Option(client.getSchemaById(id.toInt).name()))
          // The decoded node is written as compact JSON by the shared Jackson mapper.
          DeserializedData(DeserializedJsonSR(title), mapper.writeValueAsString(node), registryId(data))
        }
      }
  }
}
