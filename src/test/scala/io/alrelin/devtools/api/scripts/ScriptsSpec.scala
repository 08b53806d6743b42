/*
 * Runs the command-line mains in child JVMs on the test class path and checks their exit statuses
 * and output. The cases cover schema generation, comparison against the generated schema and
 * against a reference with an extra field, and client generation. Each main's combined output goes
 * to a log named after it in one temp directory. The comparison log therefore holds only its last
 * run, the refused one.
 */
package io.alrelin.devtools.api.scripts

import zio.test.*
import zio.test.junit.JUnitRunnableSpec

import java.nio.file.{Files, Path}

class ScriptsSpec extends JUnitRunnableSpec {
  private val dir = Files.createTempDirectory("scripts")

  /** Runs a main class as a user does from the command line: its exit status. */
  private def run(main: String, arg: Path): Int =
    // The child inherits the class path, and stdout and stderr share one file that each run of the
    // same main overwrites. waitFor blocks until the child exits.
    new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), main, arg.toString)
      .redirectErrorStream(true).redirectOutput(dir.resolve(s"$main.log").toFile).start().waitFor()

  def spec = suite("the command-line scripts on the real API")(
    test("the schema script writes the schema; the comparison script accepts it and refuses a reference with a field the current API lacks") {
      val schema    = dir.resolve("schema.graphql")
      val generated = run("io.alrelin.devtools.api.scripts.GenerateGraphQLSchema", schema)
      val text      = Files.readString(schema)
      // The extra field exists only in the reference, so the current API lacks it and the
      // comparison must fail.
      val reference = Files.writeString(dir.resolve("reference.graphql"),
        text.replace("type Subscriptions {", "type Subscriptions {\n  removedField: String"))
      val compare   = "io.alrelin.devtools.api.scripts.CompareGraphQLSchema"
      val accepted  = run(compare, schema)
      val refused   = run(compare, reference)
      val log       = Files.readString(dir.resolve(s"$compare.log"))
      assertTrue(
        generated == 0,
        text.contains("type Subscriptions {"),
        text.contains("consume("),
        accepted == 0,
        refused != 0,
        log.contains("Current GraphQL API is breaking reference API")
      )
    },
    test("the client generator writes a client for the API") {
      val out    = dir.resolve("client")
      val status = run("caliban.generator.CalibanClientGenerator_0", out)
      val client = out.resolve("src/main/scala/io/alrelin/devtools/api/client/generated/CalibanClient.scala")
      // A missing client file becomes empty text, so the contains checks fail instead of throwing.
      val text   = if (Files.exists(client)) Files.readString(client) else ""
      assertTrue(status == 0, text.contains("object CalibanClient"), text.contains("topicList"))
    }
  )
}
