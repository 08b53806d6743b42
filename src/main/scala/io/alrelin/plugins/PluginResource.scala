/*
 * Loads a plugin jar into its own class loader, finds the concrete public Kafka Deserializer
 * classes in it, and creates instances of them on request. PluginResource.apply builds the
 * PluginClassLoader and runs a ClassGraph scan, narrowed by classGraphFilter, through
 * searchDeserializer. The classes it finds are handed to a PluginResourceInstance. The instance
 * runs code with the plugin loader as the thread context class loader, either directly through
 * executeWithPlugins or for a ZIO effect through lockWithPlugin. lockWithPlugin moves the effect
 * onto a wrapped executor that sets the plugin loader around each submitted task. A ThreadLocal
 * shared by that executor and restoreContextClassLoader remembers which loader to put back.
 */
package io.alrelin.plugins

import io.alrelin.PluginClassloaderError
import io.alrelin.PluginError
import io.alrelin.PluginJarScanError
import io.alrelin.PluginNoClassDefFoundError
import io.alrelin.core.domain.plugins.plugins._
import io.github.classgraph.ClassGraph
import org.apache.kafka.common.serialization.Deserializer
import zio.Executor
import zio.IO
import zio.Scope
import zio.UIO
import zio.Unsafe
import zio.ZIO

import scala.jdk.CollectionConverters.ListHasAsScala

/** A plugin is a jar file containing Kafka deserializer classes.
  */
trait PluginResource {

  def name: PluginName

  def sourceJar: JarFile

  def pluginClassLoader: PluginClassLoader

  /** List all the Deserializer classes packaged in the plugin.
    */
  def listDeserializerClasses: UIO[Set[CustomDeserializerClass]]

  /** Create a new instance of the Deserializer identified by its class name.
    */
  def createDeserializerInstance(deserializerClass: CustomDeserializerClass): IO[PluginError, Deserializer[_]]

  /** Allow the exectution of the provided IO using resources (classes...) loaded within the plugin.
    *
    * It will insert the plugin classloader as the current thread context classloader, and restore the previous one
    * after the io completion.
    */
  def lockWithPlugin[R, E, A](io: ZIO[R, E, A]): ZIO[R, E, A]

  def executeWithPlugins[A](f: => A): A

}

object PluginResource {

  def apply(sourceJar: JarFile): ZIO[Any, PluginError, PluginResource] =
    // ZIO.scoped supplies the Scope that searchDeserializer needs, so the ClassGraph scan result
    // is closed once the classes have been collected.
    ZIO.scoped {
      for {
        _ <- ZIO.logInfo(s"Loading plugin ${JarFile.toPluginName(sourceJar)} from jar: ${sourceJar.toString}")
        name = JarFile.toPluginName(sourceJar)
        // A failure to build the class loader becomes a PluginClassloaderError tagged with the
        // plugin name.
        pluginClassLoader <- ZIO.fromEither(PluginClassLoader(sourceJar))
          .mapError(PluginClassloaderError(name, _))
        foundDeserializers <- searchDeserializer(name, pluginClassLoader.isolatedClassLoader)
          .tapErrorCause(e => ZIO.logErrorCause(s"Failed scan plugin jar $sourceJar for deserializer", e))
        _ <- ZIO.foreachDiscard(foundDeserializers)(deserializer => ZIO.logInfo(s"Register custom Kafka Deserializer: $deserializer"))
      } yield new PluginResourceInstance(
        name,
        sourceJar,
        pluginClassLoader,
        foundDeserializers
      )
    }

  // Excludes the packages shared with the host application from the scan
  private[plugins] def classGraphFilter: ClassGraph = new ClassGraph()
    .rejectPackages(kafkaSerdePackages: _*)
    .rejectPackages(loggingPackages: _*)
    .rejectPackages(javaPackages: _*)
    .rejectPackages(scalaPackages: _*)
    .rejectPackages(alrelinPackages: _*)
    .enableClassInfo()

  /**
   * The scan result is opened as a scoped resource, and any throwable from either blocking step
   * becomes a PluginJarScanError for this plugin.
   */
  private def searchDeserializer(name: PluginName, classLoader: ClassLoader): ZIO[Scope, PluginError, List[Class[Deserializer[_]]]] =
    (for {
      scanResult <- ZIO.fromAutoCloseable(ZIO.attemptBlocking {
        classGraphFilter.addClassLoader(classLoader)
          .scan()
      })
      deserializers <- ZIO.attemptBlocking {
        // Only non-abstract, non-interface public implementations are kept; the final cast is
        // unchecked because of type erasure.
        scanResult
          .getClassesImplementing(classOf[Deserializer[_]])
          .filter(c => !c.isAbstract && !c.isInterface && c.isPublic)
          .loadClasses(true) // classes that fail to load are skipped
          .asScala
          .toList
          .asInstanceOf[List[Class[Deserializer[_]]]]
      }
    } yield deserializers)
      .mapError(PluginJarScanError(name, _))
}

final class PluginResourceInstance(
    val name: PluginName,
    val sourceJar: JarFile,
    val pluginClassLoader: PluginClassLoader,
    foundDeserializers: List[Class[Deserializer[_]]]
) extends PluginResource {

  /**
   * Holds, per worker thread, the context loader that thread had before a wrapped task set the
   * plugin loader.
   */
  private val initialContextClassLoader = new ThreadLocal[ClassLoader]()

  /**
   * Used as a finalizer in lockWithPlugin: it puts the saved loader back as the context loader and
   * clears the ThreadLocal.
   */
  private val restoreContextClassLoader =
    ZIO.succeed {
      Thread.currentThread().setContextClassLoader(initialContextClassLoader.get())
      initialContextClassLoader.remove()
    }

  /**
   * The caller's loader is put back in finally, whether f returns or throws; only missing-class
   * errors are wrapped, and other exceptions propagate unchanged.
   */
  override def executeWithPlugins[A](f: => A): A = {
    val currentThread           = Thread.currentThread()
    val previousClassLoader     = currentThread.getContextClassLoader
    try {
      currentThread.setContextClassLoader(pluginClassLoader)
      f
    } catch {
      case e: NoClassDefFoundError  => throw PluginNoClassDefFoundError(Some(e.getMessage), pluginClassLoader, e)
      case e: ClassNotFoundException => throw PluginNoClassDefFoundError(Some(e.getMessage), pluginClassLoader, e)
    } finally {
      currentThread.setContextClassLoader(previousClassLoader)
    }
  }

  /**
   * Built from the classes found at load time; the jar is not scanned again, and duplicate names
   * collapse in the Set.
   */
  override def listDeserializerClasses: UIO[Set[CustomDeserializerClass]] = ZIO.succeed {
    foundDeserializers.map(c => CustomDeserializerClass(c.getName)).toSet
  }

  /**
   * The class is loaded by name from the isolated loader and needs a no-argument constructor;
   * setAccessible lets a non-public one be used. Any throwable is reported as
   * PluginNoClassDefFoundError carrying the requested class name.
   */
  override def createDeserializerInstance(deserializerClass: CustomDeserializerClass): IO[PluginError, Deserializer[_]] =
    ZIO.attemptBlocking(executeWithPlugins {
      val clazz       = pluginClassLoader.isolatedClassLoader.loadClass(deserializerClass)
      val constructor = clazz.getDeclaredConstructor()
      constructor.setAccessible(true)
      constructor.newInstance().asInstanceOf[Deserializer[_]]
    })
      .mapError(PluginNoClassDefFoundError(Some(deserializerClass), pluginClassLoader, _))

  /**
   * The current executor is wrapped so that every task of io runs under the plugin loader.
   * catchSome sees only typed failures that are missing-class errors and turns them into defects.
   */
  override def lockWithPlugin[R, E, A](io: ZIO[R, E, A]): ZIO[R, E, A] =
    ZIO.descriptorWith(descriptor =>
      io.ensuring(restoreContextClassLoader)
        .onExecutor(wrapExecutor(descriptor.executor))
    )
      .catchSome {
        case e: NoClassDefFoundError  => ZIO.die(PluginNoClassDefFoundError(Some(e.getMessage), pluginClassLoader, e))
        case e: ClassNotFoundException => ZIO.die(PluginNoClassDefFoundError(Some(e.getMessage), pluginClassLoader, e))
      }

  private def wrapExecutor(underlying: Executor): Executor = new Executor {
    override def submit(runnable: Runnable)(implicit unsafe: Unsafe): Boolean = {
      val current            = Thread.currentThread().getContextClassLoader
      val initialClassLoader = initialContextClassLoader.get()
      // When submit is called from inside a wrapped task, the submitting thread briefly gets its
      // saved loader back for the call and is reset to current afterwards.
      if (initialClassLoader != null) {
        Thread.currentThread().setContextClassLoader(initialClassLoader)
      }
      val res                = underlying.submit(() => {
        // Records the worker's own context loader before executeWithPlugins replaces it, so
        // restoreContextClassLoader can restore it.
        initialContextClassLoader.set(Thread.currentThread().getContextClassLoader)
        try {
          executeWithPlugins(runnable.run())
        } finally {
          initialContextClassLoader.remove()
        }
      })
      Thread.currentThread().setContextClassLoader(current)
      res
    }

    override def metrics(implicit unsafe: Unsafe) = underlying.metrics
  }

}
