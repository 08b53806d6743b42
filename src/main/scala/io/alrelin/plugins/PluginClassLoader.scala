package io.alrelin.plugins

import com.linkedin.cytodynamics.exception.OriginValidationException
import com.linkedin.cytodynamics.nucleus.DelegateRelationshipBuilder
import com.linkedin.cytodynamics.nucleus.IsolationLevel
import com.linkedin.cytodynamics.nucleus.LoaderBuilder
import com.linkedin.cytodynamics.nucleus.OriginRestriction
import io.alrelin.PluginNoClassDefFoundError
import io.alrelin.core.domain.plugins.plugins.JarFile
import io.alrelin.core.domain.plugins.plugins.JarFile.toPluginName
import io.alrelin.core.domain.plugins.plugins.PluginName
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import java.io.IOException
import java.net.URL
import java.net.URLClassLoader
import java.util.Objects
import scala.jdk.CollectionConverters._
import scala.util.Try

/**
 * The plugins classloader:
 *
 * - Will first try to load plugins classes from their own dedicated `isolatedClassLoader`.
 * - Then will delegate to the app classloader.
 *
 * @param pluginName plugins name inferred from its jar name
 * @param isolatedClassLoader isolated URL classloader containing plugins classes
 */
private[plugins] final class PluginClassLoader(
    val pluginName: PluginName,
    val isolatedClassLoader: ClassLoader
) extends URLClassLoader(s"console-plugin-$pluginName-CL", Array.empty[URL], ClassLoader.getSystemClassLoader) {

  private val logger: Logger = LoggerFactory.getLogger(getClass)

  ClassLoader.registerAsParallelCapable()

  @volatile
  private var closed: Boolean = false

  private[plugins] def isClosed: Boolean = closed

  @throws[Throwable]
  override def close(): Unit = {
    // The flag is set before closing, so isClosed reports true even when closing fails.
    closed = true
    safeClose(isolatedClassLoader)
      .flatMap(_ => Try(super.close()).map(_ => ()))
      .fold(
        { e =>
          logger.warn(s"Failed to close the PluginsClassLoader $getName", e)
          throw e
        },
        identity
      )
  }

  /**
   * Any failure here is logged and swallowed, including a failed cast, so super.close still runs.
   * Only a failure of super.close is rethrown.
   */
  private def safeClose(cl: ClassLoader): Try[Unit] = Try(cl.asInstanceOf[URLClassLoader].close()).recover { e =>
    logger.warn(s"Failed to close the isolated class loader of the plugin $pluginName", e)
    ()
  }

  @throws[ClassNotFoundException]
  @throws[NoClassDefFoundError]
  @throws[PluginNoClassDefFoundError]
  override protected def loadClass(name: String, resolve: Boolean): Class[_] =
    // This is a per-name lock, so loads of different classes can run at the same time while a
    // single name is only defined once.
    getClassLoadingLock(name).synchronized { // scalafix:ok DisableSyntax.noSynchronized
      var c: Class[_] = findLoadedClass(name)
      if (c == null) {
        // Classes under these prefixes always come from the system loader, so the plugin and the
        // app share one Class object for them. Loading a second copy from the jar would make casts
        // between plugin and app types fail.
        if (PluginClassLoader.shortCircuitedClasses(name)) c = super.loadClass(name, resolve)
        else {
          c =
            try isolatedClassLoader.loadClass(name)
            catch {
              // A failure in the isolated loader is treated as "not found" so the parent still
              // gets a chance to load the class.
              case _: ClassNotFoundException | _: NoClassDefFoundError => null
            }
          if (c == null) {
            // This class doesn't exist in the plugins classloader, try to load it from the parent classloader.
            if (logger.isDebugEnabled) logger.debug(s"Class not found in plugins classloaders: $name")
            try c = super.loadClass(name, resolve)
            catch {
              case e: NoClassDefFoundError =>
                // Both failures are rethrown as PluginNoClassDefFoundError, carrying the class
                // name and this loader.
                throw PluginNoClassDefFoundError(Some(name), this, e)
              case e: ClassNotFoundException =>
                throw PluginNoClassDefFoundError(Some(name), this, e)
            }
          }
        }
      }
      // The isolated loader is called without resolve, so resolution is applied here for whichever
      // loader supplied the class.
      if (resolve) resolveClass(c)
      c
    }

  /**
   * If the call is assigned to this classloader, the internal implementation will explore the resource in the
   * plugins classloader. Then delegate to the parent.
   * @param name The resource name
   * @return an enumeration of resources
   */
  override def getResources(name: String): java.util.Enumeration[URL] = {
    Objects.requireNonNull(name)
    var urls: java.util.Enumeration[URL] = null
    if (PluginClassLoader.shortCircuitedResources(name)) urls = super.getResources(name)
    else {
      urls = isolatedClassLoader.getResources(name)
      if (urls == null) {
        urls = super.getResources(name)
      }
    }
    urls
  }

  /**
   * Finds a resource with the given name. Will first explore resources in the plugins classloader. Then delegate
   * to the parent.
   *
   * @param name
   *   name of the desired resource
   * @return
   *   A {@link java.net.URL} object or {@code null} if no resource with this name is found
   */
  override def getResource(name: String): URL = {
    Objects.requireNonNull(name)
    val resources =
      try getResources(name)
      catch {
        // An IOException becomes null, which getResource's contract reports as "not found".
        case _: IOException =>
          null
      }
    if (resources != null && resources.hasMoreElements) resources.nextElement
    else null
  }

}

object PluginClassLoader {
  private[plugins] val isolatingClassLoaderParentPreferred: String => Boolean =
    className => preferredParentsPackages.exists(className.startsWith)

  private[plugins] val isolatingClassLoaderParentBlackList: String => Boolean =
    className => blacklistParentsPackages.exists(className.startsWith)

  /**
   * This classloader will delegate by default on these packages to load the classes
   */
  private val (shortCircuitedClasses, shortCircuitedResources) = {
    val packages: Vector[String] = javaPackages ++ alrelinPackages ++ scalaPackages ++ loggingPackages
    // Resource names use '/' separators, for example "scala.collection" becomes
    // "scala/collection".
    val resources: Vector[String] = packages.map(_.replace('.', '/'))
    (
      (className: String) => packages.exists(className.startsWith),
      (resourceName: String) => resources.exists(resourceName.startsWith)
    )
  }

  /**
   * The plugins specific urlClassLoader
   */
  private def isolatedPluginClassLoader(jarFile: JarFile): Either[OriginValidationException, ClassLoader] = {
    val parentRelationship = DelegateRelationshipBuilder
      .builder()
      .withIsolationLevel(IsolationLevel.FULL)
      .addBlacklistedClassPredicate(isolatingClassLoaderParentBlackList(_))
      .addDelegatePreferredClassPredicate(isolatingClassLoaderParentPreferred(_))
      .withDelegateClassLoader(ClassLoader.getSystemClassLoader)
      .build

    val originRestriction: OriginRestriction =
      OriginRestriction
        .denyByDefault()
        .allowingDirectory(jarFile.getParent.toFile.getAbsoluteFile, true)

    try
      Right(
        LoaderBuilder
          .anIsolatingLoader()
          .withClasspath(List(jarFile.toUri).asJava)
          .withParentRelationship(parentRelationship)
          .withOriginRestriction(originRestriction)
          .build()
      )
    catch {
      case e: OriginValidationException => Left(e)
    }
  }

  def apply(jarFile: JarFile): Either[Throwable, PluginClassLoader] =
    for {
      // Try turns any other non-fatal throwable from building the loader into a Left, and flatten
      // merges it with the OriginValidationException case.
      cl <- Try(isolatedPluginClassLoader(jarFile)).toEither.flatten
    } yield new PluginClassLoader(toPluginName(jarFile), cl)
}
