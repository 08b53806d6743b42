/*
 * Turns a Kafka ApiVersionsResponse into a map from API key to supported version range, and
 * compares two such maps, either by exact match of a reference's entries or by each reference key
 * being present with a range that isEqualOrGreater.
 */
package io.alrelin.devtools.api.core.adapters.apiversion

import org.apache.kafka.common.protocol.ApiKeys
import org.apache.kafka.common.requests.ApiVersionsResponse

final private[apiversion] case class ApiVersions(data: Map[ApiKeysId, VersionRange]) {
  /**
   * Each (key, range) pair of the reference must appear here unchanged; extra keys here are
   * ignored, and an empty reference yields true.
   */
  def areAllApisEqual(reference: ApiVersions): Boolean = reference
    .data
    .toSet
    .subsetOf(data.toSet)

  def areAllApisEqualOrGreater(reference: ApiVersions): Boolean =
    reference
      .data
      .forall { case (apiKey, referenceVersionRange) =>
        // A key the reference has but this map lacks makes the whole check false.
        data.get(apiKey).exists(_.isEqualOrGreater(referenceVersionRange))
      }
}

private[apiversion] object ApiVersions {
  /**
   * Only keys in the client library's ApiKeys enumeration are queried, so broker keys outside it
   * never enter the map.
   */
  def apply(apiVersionsResponse: ApiVersionsResponse): ApiVersions = {
    ApiVersions(
      ApiKeys
        .values()
        .flatMap { apiKeys =>
          // Keys the broker doesn't report are skipped
          Option(apiVersionsResponse.apiVersion(apiKeys.id))
            .map(apiVersion => ApiKeysId(apiVersion.apiKey) -> VersionRange(apiVersion.minVersion, apiVersion.maxVersion))
        }
        .toMap
    )
  }
}
