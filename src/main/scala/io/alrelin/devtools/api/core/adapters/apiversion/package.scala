/*
 * Defines an ApiKeysId Short subtype and a version-sorted map from precise Kafka versions to their
 * ApiVersions.
 */
package io.alrelin.devtools.api.core.adapters

import zio.prelude.Subtype

import scala.collection.immutable.TreeMap

package object apiversion {

  private[apiversion] object ApiKeysId extends Subtype[Short] {
    import scala.util.Try

    /**
     * Unknown names make ApiKeys.valueOf throw, which Try turns into a Failure.
     */
    def fromLabel(name: String): Try[ApiKeysId] = wrapAll(Try(org.apache.kafka.common.protocol.ApiKeys.valueOf(name).id))
  }

  private[apiversion] type ApiKeysId = ApiKeysId.Type

  final case class KafkaVersionReference(value: TreeMap[PreciseKafkaVersion, ApiVersions])

}
