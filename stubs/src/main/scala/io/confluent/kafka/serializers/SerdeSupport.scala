// Stand-in support for the Confluent serializers: serde settings and the registry wire format (magic byte 0, 4-byte schema id).
package io.confluent.kafka.serializers

import io.confluent.kafka.schemaregistry.ParsedSchema
import io.confluent.kafka.schemaregistry.client.SchemaRegistryClient
import io.confluent.kafka.serializers.subject.TopicNameStrategy
import io.confluent.kafka.serializers.subject.strategy.SubjectNameStrategy
import org.apache.kafka.common.errors.SerializationException

import java.io.{ByteArrayOutputStream, DataOutputStream}
import java.nio.ByteBuffer

private[serializers] final case class SerdeSettings(
    isKey: Boolean,
    autoRegister: Boolean,
    useSchemaId: Int,
    failInvalidSchema: Boolean,
    strategy: SubjectNameStrategy
)

private[serializers] object SerdeSettings {
  val default: SerdeSettings = SerdeSettings(false, true, -1, false, new TopicNameStrategy)

  def apply(configs: java.util.Map[String, ?], isKey: Boolean): SerdeSettings = {
    def value(key: String): Option[Any] = Option(configs).flatMap(c => Option(c.get(key)))
    def bool(key: String, default: Boolean) = value(key).map(_.toString.trim.toBoolean).getOrElse(default)
    val strategy = value(if (isKey) "key.subject.name.strategy" else "value.subject.name.strategy") match {
      case Some(s: SubjectNameStrategy) => s
      case Some(c: Class[?])            => c.getDeclaredConstructor().newInstance().asInstanceOf[SubjectNameStrategy]
      case Some(name)                   => Class.forName(name.toString.trim).getDeclaredConstructor().newInstance().asInstanceOf[SubjectNameStrategy]
      case None                         => new TopicNameStrategy
    }
    SerdeSettings(
      isKey = isKey,
      autoRegister = bool("auto.register.schemas", true),
      useSchemaId = value("use.schema.id").map(_.toString.trim.toInt).getOrElse(-1),
      failInvalidSchema = bool("json.fail.invalid.schema", false),
      strategy = strategy
    )
  }
}

private[serializers] object Wire {
  val MagicByte: Byte = 0

  def write(schemaId: Int)(payload: DataOutputStream => Unit): Array[Byte] = {
    val bytes = new ByteArrayOutputStream()
    val out   = new DataOutputStream(bytes)
    out.writeByte(MagicByte)
    out.writeInt(schemaId)
    payload(out)
    out.flush()
    bytes.toByteArray
  }

  // The schema id and a buffer positioned on what follows it.
  def read(bytes: Array[Byte]): (Int, ByteBuffer) = {
    val buffer = ByteBuffer.wrap(bytes)
    if (bytes.length < 5 || buffer.get() != MagicByte) throw new SerializationException("Unknown magic byte!")
    buffer.getInt() -> buffer
  }

  def remaining(buffer: ByteBuffer): Array[Byte] = {
    val out = new Array[Byte](buffer.remaining())
    buffer.get(out)
    out
  }

  // The schema id to write and the registry schema behind it: the pinned use.schema.id, else registered or looked up
  // under the strategy's subject.
  def schemaFor(client: SchemaRegistryClient, settings: SerdeSettings, topic: String, dataSchema: => ParsedSchema): (Int, ParsedSchema) =
    try {
      // A pinned use.schema.id is taken without building the data's schema or checking it against
      // the registered one, whereas the Confluent serializers by default reject data whose schema
      // is not compatible with that id.
      if (settings.useSchemaId >= 0) settings.useSchemaId -> client.getSchemaById(settings.useSchemaId)
      else {
        val schema  = dataSchema
        val subject = settings.strategy.subjectName(topic, settings.isKey, schema)
        val id =
          if (settings.autoRegister) client.register(subject, schema)
          else client.getId(subject, schema)
        id -> schema
      }
    } catch {
      case e: SerializationException => throw e
      case e: Exception              => throw new SerializationException(s"Error retrieving schema for topic $topic: ${e.getMessage}", e)
    }
}
