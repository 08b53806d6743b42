/*
 * Defines the fixed set of failures a deserializer service can report, each a DevtoolsError whose
 * public message pairs a short title with a description. Cases built from a Throwable pass it on
 * as the cause, and the other cases leave the cause at its null default. Being sealed, the cases
 * can be matched exhaustively.
 */
package io.alrelin.devtools.api.core.service

import io.alrelin.devtools.api.core.model.{DevtoolsError, PublicErrorMessage}

sealed abstract class DeserializerServiceError(title: String, description: String, cause: Throwable = null)
    extends DevtoolsError(PublicErrorMessage(title, description), cause)

object DeserializerServiceError {
  final case class SchemaRegistryError(cause: Throwable)
      extends DeserializerServiceError("Schema registry error", "The schema registry could not be used to deserialize", cause)
  case object GluSchemaRegistryNotSupported
      extends DeserializerServiceError("Glue schema registry not supported", "This deserializer does not support a Glue schema registry")
  case object SchemaRegistryNotFound
      extends DeserializerServiceError("Schema registry not found", "The cluster has no schema registry")
  /**
   * The plugin name is put into the public description. For example, PluginNotFound("x") reads
   * "Plugin 'x' not found".
   */
  final case class PluginNotFound(pluginName: String)
      extends DeserializerServiceError("Plugin not found", s"Plugin '$pluginName' not found")
  final case class PluginDeserializerNotFound(pluginName: String, deserializerName: String)
      extends DeserializerServiceError("Plugin deserializer not found", s"Deserializer '$deserializerName' not found in plugin '$pluginName'")
  final case class PluginDeserializerError(pluginName: String, cause: Throwable)
      extends DeserializerServiceError("Plugin deserializer error", s"Deserializer of plugin '$pluginName' failed", cause)
}
