/*
 * Builds a scoped layer that reads the plugins directory from the console config, lists the
 * entries whose names end in ".jar" and turns each one, in listing order, into a PluginResource.
 * Listing runs in its own inner scope, so the directory stream is closed before any jar is loaded.
 * If any single load fails, the whole layer fails.
 */
package io.alrelin.plugins

import io.alrelin.config.input.ConsoleConfig
import io.alrelin.core.domain.plugins.plugins.JarFile
import zio.{RIO, Scope, Task, ZIO, ZLayer}

import java.nio.file.{Files, NoSuchFileException, NotDirectoryException, Path}
import scala.jdk.CollectionConverters.ListHasAsScala

/*
Plugin Loader scan the configured directory to detect and load plugins
 */
object PluginsLoader {

  val live: ZLayer[ConsoleConfig, Throwable, List[PluginResource]] =
    ZLayer.scoped(ZIO.serviceWithZIO[ConsoleConfig](config => loadPlugins(config.pluginsDir)))

  private[plugins] def loadPlugins(pluginsPath: Path): ZIO[Scope, Throwable, List[PluginResource]] = {
    for {
      jars    <- ZIO.scoped(listJars(pluginsPath))
      plugins <- ZIO.foreach(jars)(jar => loadJarPlugin(jar))
    } yield plugins
  }

  private[plugins] def listJars(pluginsPath: Path): RIO[Scope, List[JarFile]] =
    ZIO
      .fromAutoCloseable {
        ZIO
          .attemptBlocking(Files.list(pluginsPath))
          .tapError {
            case _: NotDirectoryException =>
              ZIO.logWarning(s"Plugins configured path ${pluginsPath} is not a directory")
            case _: NoSuchFileException =>
              ZIO.logWarning(s"Plugins directory ${pluginsPath} does not exist")
            case e =>
              ZIO.logWarning(s"Can't read plugins in ${pluginsPath} path. Cause: ${e.getMessage}")
          }
      }
      .map { pathStream =>
        // The entries are copied into a list while the stream is still open, because
        // fromAutoCloseable closes it when the inner scope ends.
        pathStream
          .toList()
          .asScala
          .filter(path => path.toString.endsWith(".jar")) // TODO consider isRegularFile or maybe try accessing content, to filter out folders with .jar extension ?
          .map(path => JarFile(path))
          .toList
      }

  private[plugins] def loadJarPlugin(jar: JarFile): Task[PluginResource] = PluginResource.apply(jar)

}
