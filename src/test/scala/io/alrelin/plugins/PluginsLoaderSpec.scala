/*
 * Compiles a one-class Kafka deserializer from Java source during the test and packs it into a jar
 * in a temporary plugins folder, next to a file that is not a jar. It then checks that
 * PluginsLoader finds the jar by name, lists the class and runs it. A second case checks that a
 * missing folder fails the load. The folder lives in a Scope and is deleted when the scoped test
 * ends.
 */
package io.alrelin.plugins

import io.alrelin.core.domain.plugins.plugins.CustomDeserializerClass
import org.apache.kafka.common.serialization.Deserializer
import zio.*
import zio.test.*
import zio.test.junit.JUnitRunnableSpec

import java.nio.file.{Files, Path}
import java.util.jar.{JarEntry, JarOutputStream}
import javax.tools.ToolProvider

class PluginsLoaderSpec extends JUnitRunnableSpec {
  private val source =
    """package acme;
      |public class Upper implements org.apache.kafka.common.serialization.Deserializer<String> {
      |  public String deserialize(String topic, byte[] data) { return new String(data).toUpperCase(); }
      |}""".stripMargin

  /** A plugins folder holding acme-plugin.jar with the class above, compiled now. */
  private val pluginsDir: RIO[Scope, Path] =
    // Release deletes the files first and then the folder, since File.delete does not remove a
    // non-empty directory. Its boolean results are ignored.
    ZIO.acquireRelease(ZIO.attemptBlocking(Files.createTempDirectory("plugins")))(d => ZIO.succeed(d.toFile.listFiles.foreach(_.delete())) *> ZIO.succeed(d.toFile.delete())).tap { dir =>
      ZIO.attemptBlocking {
        val src = Files.createTempDirectory("src"); val java = src.resolve("Upper.java"); Files.writeString(java, source)
        // The location of the Deserializer interface's jar or folder goes on javac's class path so
        // that the source compiles.
        val kafka = Path.of(classOf[Deserializer[?]].getProtectionDomain.getCodeSource.getLocation.toURI).toString
        // Any nonzero javac status aborts the setup.
        Predef.assert(ToolProvider.getSystemJavaCompiler.run(null, null, null, "-cp", kafka, "-d", src.toString, java.toString) == 0)
        val jar = new JarOutputStream(Files.newOutputStream(dir.resolve("acme-plugin.jar")))
        jar.putNextEntry(new JarEntry("acme/Upper.class")); jar.write(Files.readAllBytes(src.resolve("acme/Upper.class"))); jar.close()
        // Removes the scratch files children before parents. The empty path resolves to the src
        // folder itself, so it is deleted last.
        List("acme/Upper.class", "acme", "Upper.java", "").foreach(f => Files.delete(src.resolve(f)))
        // A file that is not a plugin; the loader must skip it, since only acme-plugin is
        // expected.
        Files.writeString(dir.resolve("notes.txt"), "not a plugin")
      }
    }

  def spec = suite("plugins loader")(
    test("finds the deserializer of a jar in the plugins folder and runs it") {
      ZIO.scoped {
        for {
          plugins <- pluginsDir.flatMap(PluginsLoader.loadPlugins)
          classes <- plugins.head.listDeserializerClasses
          d       <- plugins.head.createDeserializerInstance(CustomDeserializerClass("acme.Upper"))
        } yield assertTrue(
          plugins.map(_.name.toString) == List("acme-plugin"),
          classes == Set(CustomDeserializerClass("acme.Upper")),
          d.deserialize("t", "hi".getBytes) == "HI"
        )
      }
    },
    test("a missing plugins folder fails the load") {
      assertZIO(ZIO.scoped(PluginsLoader.loadPlugins(Path.of("/nonexistent-plugins-dir"))).exit)(Assertion.fails(Assertion.anything))
    }
  )
}
