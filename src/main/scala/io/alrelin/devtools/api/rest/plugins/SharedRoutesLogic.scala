/*
 * Fetches the Kafka deserializer plugins from PluginsService and returns them as a sorted set of
 * response objects.
 */
package io.alrelin.devtools.api.rest.plugins

import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.api.public.plugins.CustomDeserializerResponse
import io.alrelin.plugins.PluginsService
import zio.ZIO

import scala.collection.immutable.TreeSet

object SharedRoutesLogic {
  def listDeserializers(): ZIO[PluginsService, ErrorInfo, TreeSet[CustomDeserializerResponse]] =
    ZIO
      .serviceWithZIO[PluginsService](_.getKafkaDeserializerPlugins)
      .map(deserializers =>
        TreeSet.from(deserializers.map { case (clazz, name) => CustomDeserializerResponse(clazz, name) })
      )
}
