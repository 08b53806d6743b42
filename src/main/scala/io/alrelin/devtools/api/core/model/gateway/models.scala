/*
 * Circe codecs and Tapir schemas for the gateway's interceptor and plugin payloads. An
 * interceptor's config stays raw JSON, which the imported schemaForCirceJson lets Tapir describe.
 * PluginWithReadme is a plugin plus its readme, and toPlugin turns it back into a Plugin without
 * the readme.
 */
package io.alrelin.devtools.api.core.model.gateway

import io.circe.{Codec, Json}
import sttp.tapir.Schema
import sttp.tapir.json.circe.schemaForCirceJson

/** An interceptor of a gateway virtual cluster. */
final case class Interceptor(name: String, pluginClass: String, priority: Int, config: Json)

object Interceptor {
  implicit val codec: Codec.AsObject[Interceptor] = Codec.AsObject.derived
  implicit val schema: Schema[Interceptor]        = Schema.derived
}

/** The fields of an interceptor to change; the ones left out keep their value. */
final case class UpdateInterceptor(pluginClass: Option[String], priority: Option[Int], config: Option[Json])

object UpdateInterceptor {
  implicit val codec: Codec.AsObject[UpdateInterceptor] =
    // Decoding uses the plain derived codec. Encoding drops every field whose value is null, so
    // UpdateInterceptor(None, Some(5), None) is written as {"priority":5} rather than with nulls.
    // A config of Some(Json.Null) is dropped in the same way.
    Codec.AsObject.from(Codec.AsObject.derived[UpdateInterceptor], Codec.AsObject.derived[UpdateInterceptor].mapJsonObject(_.filter(!_._2.isNull)))
  implicit val schema: Schema[UpdateInterceptor] = Schema.derived
}

/** A plugin of the gateway's catalogue. */
final case class Plugin(
    pluginId: String,
    title: String,
    description: String,
    version: String,
    parent: String,
    tags: List[String]
)

object Plugin {
  implicit val codec: Codec.AsObject[Plugin] = Codec.AsObject.derived
  implicit val schema: Schema[Plugin]        = Schema.derived
}

final case class PluginWithReadme(
    pluginId: String,
    title: String,
    description: String,
    version: String,
    parent: String,
    tags: List[String],
    readme: String
) {
  def toPlugin: Plugin = Plugin(pluginId, title, description, version, parent, tags)
}

object PluginWithReadme {
  implicit val codec: Codec.AsObject[PluginWithReadme] = Codec.AsObject.derived
  implicit val schema: Schema[PluginWithReadme]        = Schema.derived
}
