/*
 * Loads the api_versions.json classpath resource into a KafkaVersionReference and exposes it as a
 * ZLayer. The JSON is read, parsed, then decoded as Kafka version string to API key label to
 * VersionRange. Version strings and labels are turned into typed keys, and the versions are
 * ordered by PreciseKafkaVersion.ord. Any failure becomes a defect, so the effects are typed UIO.
 */
package io.alrelin.devtools.api.core.adapters.apiversion

import io.circe.Decoder
import io.circe.Json
import io.circe.parser
import io.alrelin.devtools.api.core.adapters.apiversion.ApiKeysId.fromLabel
import zio.UIO
import zio.ZIO
import zio.ZLayer
import zio.prelude.ForEachOps
import zio.stream.ZStream

import java.nio.charset.StandardCharsets
import scala.collection.immutable.TreeMap

object KafkaVersionReferenceLive {

  implicit private val versionRangeDecoder: Decoder[VersionRange] = Decoder.derived

  private[apiversion] def getVersionDatabaseAsJson: UIO[Json] = {
    // The whole resource is collected into memory first, because the parser needs the complete
    // text.
    ZStream
      .fromResource("api_versions.json")
      .runCollect
      .orDieWith(t => new RuntimeException("Could not load api_versions.json resources", t))
      .flatMap(bytes =>
        parser
          .parse(new String(bytes.toArray, StandardCharsets.UTF_8))
          .fold(
            e => ZIO.die(new RuntimeException("Could not parse api_versions.json", e)),
            json => ZIO.succeed(json)
          )
      )
  }

  private[apiversion] def loadVersionDatabase: UIO[KafkaVersionReference] = {
    getVersionDatabaseAsJson.flatMap(json => computeVersionDatabase(json))
  }

  private[apiversion] def computeVersionDatabase(json: Json): UIO[KafkaVersionReference] = {
    json
      .as[Map[String, Map[String, VersionRange]]]
      .fold(
        e => ZIO.die(new RuntimeException("api_versions.json is not correct", e)),
        versionsMap => ZIO.succeed(versionsMap)
      )
      .flatMap(versionsMap =>
        versionsMap.toList.forEach { case (strKafkaVersion, apiVersionsMap) =>
          // A version string that PreciseKafkaVersion.parse rejects kills the fiber instead of
          // skipping the entry.
          val kafkaVersion = ZIO.fromTry(PreciseKafkaVersion.parse(strKafkaVersion)).orDie
          val apiVersions  = unsafeWrapApiVersions(apiVersionsMap)
          // If two strings parse to the same version, TreeMap.from keeps the later pair.
          kafkaVersion <*> apiVersions
        }
      )
      .map(data => KafkaVersionReference(TreeMap.from(data)(PreciseKafkaVersion.ord)))
  }

  @inline private def unsafeWrapApiVersions(map: Map[String, VersionRange]): UIO[ApiVersions] =
    map.toList
      .forEach { case (s, range) =>
        // The ALTER_ISR label is read as ALTER_PARTITION
        val apiKeyLabel = if (s == "ALTER_ISR") "ALTER_PARTITION" else s
        // If a map holds both ALTER_ISR and ALTER_PARTITION, both map to one id, and toMap keeps
        // the later range.
        ZIO.fromTry(fromLabel(apiKeyLabel)).orDie.map(id => (id, range))
      }
      .map(data => ApiVersions(data.toMap))

  /**
   * A bad resource fails layer construction with a defect.
   */
  val layer: ZLayer[Any, Nothing, KafkaVersionReference] = ZLayer.fromZIO(loadVersionDatabase)
}
