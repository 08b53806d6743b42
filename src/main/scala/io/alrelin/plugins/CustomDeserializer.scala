/*
 * Loads a Kafka deserializer class supplied by a plugin and adapts it to the consumer's
 * Domain.Deserializer interface. make works inside pluginResource.lockWithPlugin: it creates the
 * class through the context class loader within executeWithPlugins, configures it as a value
 * deserializer when properties are given, and wraps it in a zio-kafka Deserializer. deserialize
 * runs that wrapper under lockWithPlugin again and writes the decoded object as JSON with the
 * shared mapper, or as its toString text if that write fails.
 */
package io.alrelin.plugins

import com.fasterxml.jackson.databind.{ObjectMapper, SerializationFeature}
import com.fasterxml.jackson.datatype.guava.GuavaModule
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import io.alrelin.consumer.kafka.{AlrelinConsumer, Domain}
import io.alrelin.core.domain.plugins.plugins.*
import io.alrelin.core.domain.clusters.values.Properties
import io.alrelin.serde
import io.alrelin.serde.domain.{DeserializedData, DeserializedFormat}
import org.apache.kafka.common.header.Headers
import zio.kafka.serde.Deserializer
import zio.{IO, Task, ZIO}

import scala.jdk.CollectionConverters.*

final class CustomDeserializer(className: CustomDeserializerClass, pluginResource: PluginResource, zioDeserializer: Deserializer[Any, Any])
    extends Domain.Deserializer {
  /**
   * Decoder failures become DeserializationException carrying the record, while a successful
   * decode always yields Some, never None.
   */
  override def deserialize(record: Domain.Message): IO[AlrelinConsumer.DeserializationException, Option[serde.domain.DeserializedData]] =
    pluginResource.lockWithPlugin {
      zioDeserializer
        .deserialize(record.topic(), record.headers(), record.value())
        .mapError(err => AlrelinConsumer.DeserializationException(record, err))
        .flatMap { rawData =>
          for {
            _ <- ZIO.logTrace(s"Custom deserializer ${pluginResource.name}:$className deserialized raw data: $rawData")
            deserializedData <-
              ZIO
                .attemptBlocking(CustomDeserializer.mapper.writeValueAsString(rawData))
                .tapError(e => ZIO.logTrace(s"Custom deserializer ${pluginResource.name}:${className} raw data mapping error ${e.getMessage}: "))
                .map(DeserializedData(DeserializedFormat.DeserializedJson, _))
                // falls back to the plain string form when the value can't be written as JSON
                .orElse(ZIO.succeed(DeserializedData(DeserializedFormat.DeserializedString, rawData.toString)))

            _ <- ZIO.logTrace(s"Custom deserializer ${pluginResource.name}:$className deserialized parsed data: $deserializedData")
          } yield Some(deserializedData)
        }
    }
}

object CustomDeserializer {
  /**
   * Built once on first use and shared by every instance, it handles Scala, Java 8 Optional, Guava
   * and java.time values.
   */
  lazy val mapper = {
    val mapper = new ObjectMapper()

    mapper.registerModule(DefaultScalaModule)
    mapper.registerModule(new JavaTimeModule)
    mapper.registerModule(new Jdk8Module)
    mapper.registerModule(new GuavaModule)
    // Dates are written as ISO strings rather than numeric timestamps.
    mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
    mapper
  }
  def make(className: CustomDeserializerClass, pluginResource: PluginResource, config: Option[Properties]): Task[CustomDeserializer] =
    pluginResource.lockWithPlugin {
      for {
        kafkaDeserializer <-
          ZIO.attemptBlocking {
            pluginResource.executeWithPlugins {
              // A missing class, or one without a no-arg constructor, throws here, and
              // attemptBlocking turns that into a failed Task.
              val serializerClass = Thread.currentThread().getContextClassLoader.loadClass(className)
              val constructor = serializerClass.getDeclaredConstructor()
              // Allows a non-public no-arg constructor to be used.
              constructor.setAccessible(true)
              constructor.newInstance().asInstanceOf[org.apache.kafka.common.serialization.Deserializer[Object]]
            }
          }
        configuredKafkaDeserializer <-
          ZIO.attemptBlocking(
            config.fold(kafkaDeserializer) { config =>
              // The false flag configures it for record values rather than keys, and None skips
              // configure.
              kafkaDeserializer.configure(config.asJava, false)
              kafkaDeserializer
            }
          )

        zioDeserializer: Deserializer[Any, Any] = new Deserializer[Any, Any] {
          override def deserialize(topic: String, headers: Headers, data: Array[Byte]): Task[Any] =
            // Any exception thrown by the plugin's deserialize becomes a Task failure, which
            // deserialize maps to DeserializationException.
            ZIO.attempt(configuredKafkaDeserializer.deserialize(topic, headers, data))
        }

      } yield new CustomDeserializer(className, pluginResource, zioDeserializer)
    }
}
