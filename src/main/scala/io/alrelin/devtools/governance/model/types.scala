/*
 * Defines a String subtype for governance host names that rejects the empty string.
 */
package io.alrelin.devtools.governance.model

import io.alrelin.devtools.api.common.types.extensions.Extended
import zio.prelude.{Assertion, Subtype}

object types {

  object GovernanceHostName extends Subtype[String] with Extended[String] {
    /**
     * Literal values are checked at compile time.
     */
    override inline def assertion = Assertion.notEqualTo("")
  }
  type GovernanceHostName = GovernanceHostName.Type
}
