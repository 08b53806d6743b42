/*
 * Runs Caliban's compile-time client generation for Server.api as a standalone entry point,
 * passing the command-line arguments through unchanged with fixed settings: a target package, a
 * client name and a list of type-name pairs.
 */
package caliban.generator

import caliban.tools.compiletime
import io.alrelin.devtools.api.Server
import caliban.tools.compiletime.Config
import zio.{Runtime, Unsafe}

private[generator] object CalibanClientGenerator_0 {
  def main(args: Array[String]): Unit = {
    Unsafe.unsafe { implicit unsafe: Unsafe =>
      // The effect runs on the default ZIO runtime, and getOrThrow rethrows any failure, so a
      // failed generation ends main with an exception.
      Runtime.default.unsafe.run(
        compiletime.CompileTime.generateClient(
          args.toList,
          Server.api,
          Config.ClientGenerationSettings(
            "io.alrelin.devtools.api.client.generated",
            "CalibanClient",
            None,
            true,
            List(
              ("Natural", "Int"),
              ("PosInt", "Int"),
              ("PosLong", "Long"),
              ("LongNatural", "Long"),
              ("TopicConfigKey", "String"),
              ("TimerDuration", "Long"),
              ("SchemaVersion", "Int"),
              ("SubjectId", "Int"),
              ("Seconds", "Long")
            ),
            List.empty,
            false,
            true,
            false,
            true,
            false
          )
        )
      ).getOrThrow()
    }
  }
}
