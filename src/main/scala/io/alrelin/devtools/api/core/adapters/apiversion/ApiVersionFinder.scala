/*
 * Infers a Kafka version from a broker's ApiVersions response by comparing its API version ranges
 * with a reference table of known versions. An entry whose APIs all match exactly wins. Otherwise
 * the last entry the broker matches or exceeds is reported through toGreaterKafkaVersion.
 */
package io.alrelin.devtools.api.core.adapters.apiversion

import io.alrelin.devtools.api.common.types.cluster.KafkaVersion
import org.apache.kafka.common.message.ApiVersionsResponseData.ApiVersionCollection
import org.apache.kafka.common.protocol.ApiKeys
import org.apache.kafka.common.requests.ApiVersionsResponse

private[adapters] object ApiVersionFinder {
  final case class HasApiRequest(apiKey: ApiKeys, minGreaterOrEqualThan: Short, maxGreaterOrEqualThan: Short)

  def hasAPI(api: HasApiRequest, apiKeys: ApiVersionCollection): Boolean = {
    val found = apiKeys.find(api.apiKey.id)

    // find returns null for an absent key; otherwise both the broker's min and max must reach the
    // required values, so a (0, 0) requirement passes for any listed key.
    found != null && found.minVersion() >= api.minGreaterOrEqualThan && found.maxVersion() >= api.maxGreaterOrEqualThan
  }

  val INCREMENTAL_ALTER_CONFIG_REQUIRED_APIS = HasApiRequest(ApiKeys.INCREMENTAL_ALTER_CONFIGS, 0, 0)

  def findVersion(apiVersions: ApiVersionsResponse, kafkaVersionReference: KafkaVersionReference): Option[KafkaVersion] =
    findVersion(ApiVersions(apiVersions), kafkaVersionReference)

  private[adapters] def findVersion(
      apiVersions: ApiVersions,
      versionDatabase: KafkaVersionReference
  ): Option[KafkaVersion] = {
    // The greater-or-equal search runs only when no entry matches exactly.
    findExactVersion(apiVersions, versionDatabase).orElse(findGreaterVersions(apiVersions, versionDatabase))
  }

  private def findExactVersion(apiVersions: ApiVersions, kafkaVersionReference: KafkaVersionReference): Option[KafkaVersion] = {
    kafkaVersionReference.value.toList
      .findLast { case (_, versionReference) =>
        apiVersions.areAllApisEqual(versionReference)
      }
      .map(_._1.toKafkaVersion)
  }

  private def findGreaterVersions(apiVersions: ApiVersions, kafkaVersionReference: KafkaVersionReference): Option[KafkaVersion] = {
    kafkaVersionReference.value.toList
      .findLast { case (_, versionReference) =>
        apiVersions.areAllApisEqualOrGreater(versionReference)
      }
      .map(_._1.toGreaterKafkaVersion)
  }
}
