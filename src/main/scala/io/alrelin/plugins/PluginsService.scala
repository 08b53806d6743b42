/*
 * Serves a fixed list of plugin resources as a ZIO service: the live layer reads the list from the
 * environment, while the no-op layer uses an empty one. Deserializer lookup asks each resource for
 * its classes and tags each class with that resource's name.
 */
package io.alrelin.plugins

import io.alrelin.core.domain.plugins.plugins.{CustomDeserializerClass, PluginName}
import zio._

trait PluginsService {
  def getKafkaDeserializerPlugins: UIO[Set[(CustomDeserializerClass, PluginName)]]

  def getPluginByName(pluginName: PluginName): UIO[Option[PluginResource]]
}

//noinspection ConvertExpressionToSAM
object PluginsService {
  val live = ZLayer {
    ZIO.serviceWith[List[PluginResource]](plugins => new PluginsServiceLive(plugins))
  }
  val noOp = ZLayer {
    ZIO.succeed {
      new PluginsServiceLive(List.empty[PluginResource])
    }
  }
}

final class PluginsServiceLive(pluginResources: List[PluginResource]) extends PluginsService {
  /**
   * Each resource is queried in list order; repeated class and name pairs merge into one set
   * entry, and with no resources the set is empty.
   */
  override def getKafkaDeserializerPlugins: UIO[Set[(CustomDeserializerClass, PluginName)]] = for {
    res <- ZIO.foreach(pluginResources) { pluginResource =>
      pluginResource.listDeserializerClasses.flatMap { classes =>
        ZIO.foreach(classes)(d => ZIO.succeed((d, pluginResource.name)))
      }
    }
  } yield res.toSet.flatten

  override def getPluginByName(pluginName: PluginName): UIO[Option[PluginResource]] =
    // find takes the first match, so a later resource sharing a name is never returned.
    pluginResources.find(_.name == pluginName) match {
      case Some(plugin) => ZIO.succeed(Some(plugin))
      case None         => ZIO.succeed(None)
    }
}
