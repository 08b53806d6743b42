package io.alrelin.core.domain.plugins

import io.alrelin.devtools.api.common.types.extensions.ExtendedSub
import zio.prelude.Subtype

import java.nio.file.Path

object plugins {
  object PluginName extends Subtype[String] with ExtendedSub[String]
  type PluginName = PluginName.Type

  /** A plugin jar; its file name without `.jar` names the plugin. */
  object JarFile extends Subtype[Path] with ExtendedSub[Path] {
    def toPluginName(jar: JarFile): PluginName = PluginName.wrap(jar.getFileName.toString.stripSuffix(".jar"))
  }
  type JarFile = JarFile.Type

  /** The fully qualified name of a deserializer class in a plugin. */
  object CustomDeserializerClass extends Subtype[String] with ExtendedSub[String]
  type CustomDeserializerClass = CustomDeserializerClass.Type
}
