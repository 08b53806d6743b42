/*
 * Builds AWS Glue Schema Registry Kafka serializers and deserializers for a given registry
 * configuration. Deserializers come from a monitored scoped cache keyed by that configuration.
 * Each entry is opened with its own credentials provider and closed when the entry leaves the
 * cache. makeDeserializer fetches the cached deserializer, asks it whether the payload is
 * Glue-encoded, and wraps it as a key or value Deserializer, falling back to None instead of
 * failing. Serializers are not cached: every call opens a fresh one bound to the caller's Scope.
 */
package io.alrelin.devtools.api.core.service

import com.amazonaws.services.schemaregistry.deserializers.GlueSchemaRegistryKafkaDeserializer
import com.amazonaws.services.schemaregistry.serializers.GlueSchemaRegistryKafkaSerializer
import com.amazonaws.services.schemaregistry.utils.AvroRecordType
import eu.timepit.refined.api.Refined
import io.alrelin.consumer.kafka.Domain.{Deserializer, ZioDeserializer}
import io.alrelin.core.domain.cluster.SchemaRegistry
import io.alrelin.devtools.api.common.types.amazon.SchemaName
import io.alrelin.devtools.api.ziocache.extension.MonitoredScopedCache
import io.alrelin.glue.CredentialsProvider
import io.alrelin.metrics.MetricName
import io.alrelin.serde.deserializers.GlueDeserializer
import software.amazon.awssdk.services.glue.model.DataFormat
import zio._
import zio.cache.{ScopedCache, ScopedLookup}

import java.util
import scala.jdk.CollectionConverters._

trait GlueSerdeFactory {
  def makeDeserializer(glue: SchemaRegistry.Glue, payload: Array[Byte], isForKey: Boolean): URIO[Scope, Option[Deserializer]]
  def makeSerializer(glue: SchemaRegistry.Glue, dataFormat: DataFormat, schemaName: SchemaName): RIO[Scope, GlueSchemaRegistryKafkaSerializer]
}

object GlueSerdeFactoryLive {
  /**
   * Deserializer settings: records are decoded as generic Avro records with logical-type
   * conversion on, and registry.name is added only when the registry config defines one.
   */
  private def buildConfig(glue: SchemaRegistry.Glue): util.Map[String, AnyRef] = {
    val configs = new util.HashMap[String, AnyRef]
    configs.put("region", Refined.value(glue.region))
    configs.put("avroRecordType", AvroRecordType.GENERIC_RECORD.getName)
    configs.put(
      "logicalTypesConversionEnabled",
      true: java.lang.Boolean
    )

    glue.registryName.foreach { registryName =>
      configs.put("registry.name", Refined.value(registryName))
    }
    configs
  }

  val layer: ZLayer[Any, Nothing, GlueSerdeFactory] = ZLayer.scoped {
    for {
      // Equal Glue configs share one cached deserializer; the cache holds at most 100 entries.
      cache <- MonitoredScopedCache
        .makeWith[SchemaRegistry.Glue, Any, Throwable, GlueSchemaRegistryKafkaDeserializer](
          MetricName("glue_deserializer"),
          100,
          ScopedLookup { glue =>
            CredentialsProvider
              .create(glue.security.toDomain)
              .flatMap { provider =>
                // acquireRelease ties close to the cache entry's scope, so eviction or layer
                // shutdown closes the deserializer; a failing close becomes a defect.
                ZIO.acquireRelease(
                  ZIO.attemptBlocking(
                    new GlueSchemaRegistryKafkaDeserializer(provider, buildConfig(glue))
                  )
                ) { deserializer =>
                  ZIO.attemptBlocking(deserializer.close()).orDie
                }
              }
              .tapError(e => ZIO.logErrorCause("Failed to create Glue deserializer", Cause.fail(e)))
          },
          // successful lookups live for a minute, failed ones are retried after a few seconds
          {
            case Exit.Success(_) => 1.minutes
            case Exit.Failure(_) => 5.second
          }
        )
    } yield new GlueSerdeFactoryLive(cache)
  }
}

final class GlueSerdeFactoryLive(
    cache: ScopedCache[SchemaRegistry.Glue, Throwable, GlueSchemaRegistryKafkaDeserializer]
) extends GlueSerdeFactory {

  override def makeDeserializer(glue: SchemaRegistry.Glue, payload: Array[Byte], isForKey: Boolean): URIO[Scope, Option[Deserializer]] =
    // Every failure path yields None: a failed cache lookup logs a warning, a throwing
    // canDeserialize logs an error, and an unrecognised payload is simply None.
    this.cache
      .get(glue)
      .foldZIO(
        e => ZIO.logWarningCause("Failed to get a Glue deserializer", Cause.fail(e)).as(None),
        deserializer =>
          ZIO
            .attempt {
              deserializer.getGlueSchemaRegistryDeserializationFacade.canDeserialize(payload) match {
                case true  => Some(makeDeserializer(deserializer, isForKey))
                case false => None
              }
            }
            .catchAll(e => ZIO.logErrorCause("Call to Glue deserializer 'canDeserialize' failed", Cause.fail(e)).as(None))
      )

  /**
   * Both branches wrap the same cached deserializer; isForKey only selects key or value handling.
   */
  private def makeDeserializer(deserializers: GlueSchemaRegistryKafkaDeserializer, isForKey: Boolean): Deserializer =
    isForKey match {
      case true  => ZioDeserializer.forKey(GlueDeserializer.make(deserializers))
      case false => ZioDeserializer.forValue(GlueDeserializer.make(deserializers))
    }

  override def makeSerializer(
      glue: SchemaRegistry.Glue,
      dataFormat: DataFormat,
      schemaName: SchemaName
  ): RIO[Scope, GlueSchemaRegistryKafkaSerializer] = {
    // Unlike buildConfig, this sets dataFormat from the enum's name and schemaName, and leaves
    // avroRecordType unset.
    val configs = Map(
      "region"                        -> Refined.value(glue.region),
      "dataFormat"                    -> dataFormat.toString,
      "schemaName"                    -> schemaName,
      "logicalTypesConversionEnabled" -> true
    ) ++ glue.registryName.fold(Map.empty[String, AnyRef])(registryName => Map("registry.name" -> Refined.value(registryName)))
    // A new serializer is created on each call and closed when the caller's Scope closes; unlike
    // makeDeserializer, errors propagate to the caller.
    CredentialsProvider
      .create(glue.security.toDomain)
      .flatMap { provider =>
        ZIO.acquireRelease(ZIO.attemptBlocking(new GlueSchemaRegistryKafkaSerializer(provider, configs.asJava))) { r =>
          ZIO.attemptBlocking(r.close()).orDie
        }
      }
  }
}
