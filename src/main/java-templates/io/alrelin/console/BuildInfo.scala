package io.alrelin.console

/** The build's facts, written by Maven from the pom at build time. */
object BuildInfo {
  val version: String = "${project.version}"
}
