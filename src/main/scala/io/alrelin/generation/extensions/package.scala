/*
 * Adds coerce, an unchecked cast of a Gen's element type.
 */
package io.alrelin.generation

import nyaya.gen.Gen

package object extensions {

  extension [A](self: Gen[A]) def coerce[Out]: Gen[Out] = self.asInstanceOf[Gen[Out]]
}
