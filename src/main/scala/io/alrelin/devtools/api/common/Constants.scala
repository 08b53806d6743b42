/*
 * Holds the application name strings, a default and a commercial variant.
 */
package io.alrelin.devtools.api.common

object Constants {
  val APP_NAME             = "alrelin-devtools"
  val COMMERCIAL_APP_NAME  = "alrelin-console"
}
