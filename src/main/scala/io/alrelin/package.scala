/*
 * Exception types for plugin loading failures, each keeping the underlying cause and naming the
 * plugin or class.
 */
package io.alrelin

import io.alrelin.core.domain.plugins.plugins.PluginName

/**
 * Sealed, so a match over plugin failures need only cover the subclasses in this file.
 */
sealed abstract class PluginError(message: String, cause: Throwable = null) extends Exception(message, cause)

/**
 * A None name is left out of the message rather than failing.
 */
final case class PluginNoClassDefFoundError(name: Option[String], classLoader: ClassLoader, cause: Throwable)
    extends PluginError(
      s"Plugin class ${name.getOrElse("")} not found in classloader ${classLoader.getName}",
      cause
    )

final case class PluginClassloaderError(pluginName: PluginName, cause: Throwable)
    extends PluginError(s"Error while creating classloader from plugin jar $pluginName", cause)

final case class PluginJarScanError(pluginName: PluginName, cause: Throwable)
    extends PluginError(s"Error while scanning classpath of plugin jar $pluginName", cause)
