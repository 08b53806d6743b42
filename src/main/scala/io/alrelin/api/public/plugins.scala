/*
 * Exposes the plugin deserializers as a GET endpoint whose JSON body is a sorted set. The ordering
 * on class and then on plugin name decides both uniqueness in the set and the order of the JSON
 * array.
 */
package io.alrelin.api.public

import io.alrelin.admin.api.common.ErrorInfo
import io.alrelin.core.domain.plugins.plugins.{CustomDeserializerClass, PluginName}
import io.circe.{Codec, Decoder, Encoder}
import sttp.tapir.*
import sttp.tapir.json.circe.*

import scala.collection.immutable.TreeSet

/** The deserializers found in the plugin jars. */
object plugins {
  final case class CustomDeserializerResponse(clazz: CustomDeserializerClass, name: PluginName) derives Codec.AsObject, Schema

  object CustomDeserializerResponse {
    /**
     * Compares the class first and then the plugin name, both as strings; two responses that are
     * equal on both collapse into one TreeSet element.
     */
    given Ordering[CustomDeserializerResponse] = Ordering.by(response => (response.clazz: String, response.name: String))
  }

  /**
   * Writes the set as a JSON array in the sorted order of the TreeSet.
   */
  private given Encoder[TreeSet[CustomDeserializerResponse]] = Encoder.encodeIterable[CustomDeserializerResponse, TreeSet]
  /**
   * Decodes any array and sorts it again; entries that are equal under the ordering collapse into
   * one.
   */
  private given Decoder[TreeSet[CustomDeserializerResponse]] = Decoder.decodeList[CustomDeserializerResponse].map(TreeSet.from)

  val listCustomDeserializersEndpoint: PublicEndpoint[Unit, ErrorInfo, TreeSet[CustomDeserializerResponse], Any] =
    endpoint.get.errorOut(ErrorInfo.output).in("plugins" / "deserializers").out(jsonBody[TreeSet[CustomDeserializerResponse]])
}
